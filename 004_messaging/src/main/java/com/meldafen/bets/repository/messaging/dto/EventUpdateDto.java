/*
 * Carries one event's scanned state as a message payload: its ids, score, live and active flags,
 * active-until and scan timing, and the bet updates found in that scan. Instances come from the
 * 14-argument constructor, which keeps dtoVersion at its initial 1, or from the builder, which
 * gathers bet updates into its own list and copies them into a new list in build. All data fields
 * are public and mutable, so any holder of a DTO can change it after construction.
 */
package com.meldafen.bets.repository.messaging.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Lombok derives equals, hashCode and toString from every field, betUpdateList included, and adds
 * a public constructor taking all 15 fields in declaration order, dtoVersion first, which the
 * builder's build method calls.
 */
@EqualsAndHashCode
@ToString
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor
public class EventUpdateDto implements AbstractDto {

    /**
     * Only this field gets a generated getter; the others are read and written directly.
     */
    @Getter
    public byte dtoVersion = 1;

    public long bookmakerEventId;
    public long eventId;
    public short bookmakerId;
    public short sportId;
    public String currentScore;
    public Integer homeScore;
    public Integer awayScore;
    public boolean swapTeams;
    public boolean isLive;
    public boolean active;
    public long activeTill;
    public long scanStartedTime;
    public long scanFinishedTime;
    /**
     * May be null when set through a constructor, but never null in a DTO made by build.
     */
    public List<BetUpdateDto> betUpdateList;

    /**
     * Sets every field but dtoVersion, which keeps its initial value of 1, and stores the given
     * list reference without copying, so later changes to that list show in this DTO.
     */
    public EventUpdateDto(long bookmakerEventId, long eventId, short bookmakerId, short sportId, String currentScore,
            Integer homeScore, Integer awayScore, boolean swapTeams, boolean isLive, boolean active, long activeTill,
            long scanStartedTime, long scanFinishedTime, List<BetUpdateDto> betUpdateList) {
        this.bookmakerEventId = bookmakerEventId;
        this.eventId = eventId;
        this.bookmakerId = bookmakerId;
        this.sportId = sportId;
        this.currentScore = currentScore;
        this.homeScore = homeScore;
        this.awayScore = awayScore;
        this.swapTeams = swapTeams;
        this.isLive = isLive;
        this.active = active;
        this.activeTill = activeTill;
        this.scanStartedTime = scanStartedTime;
        this.scanFinishedTime = scanFinishedTime;
        this.betUpdateList = betUpdateList;
    }

    /**
     * Each call returns a new builder with no shared state, so builders can be used side by side.
     */
    public static EventUpdateDtoBuilder builder() {
        return new EventUpdateDtoBuilder();
    }

    /**
     * Holds a value for each field until build; setters return the same builder so calls can be
     * chained.
     */
    public static class EventUpdateDtoBuilder {

        private byte dtoVersion;

        private long bookmakerEventId;
        private long eventId;
        private short bookmakerId;
        private short sportId;
        private String currentScore;
        private Integer homeScore;
        private Integer awayScore;
        private boolean swapTeams;
        private boolean isLive;
        private boolean active;
        private long activeTill;
        private long scanStartedTime;
        private long scanFinishedTime;
        /**
         * Declared as ArrayList so the adders can append in place; it stays null until betUpdate
         * or betUpdateList is first called.
         */
        private ArrayList<BetUpdateDto> betUpdateList;

        /**
         * Package-private, so code outside this package gets a builder only through
         * EventUpdateDto.builder().
         */
        EventUpdateDtoBuilder() {
        }

        public EventUpdateDtoBuilder dtoVersion(final byte dtoVersion) {
            this.dtoVersion = dtoVersion;
            return this;
        }

        public EventUpdateDtoBuilder bookmakerEventId(final long bookmakerEventId) {
            this.bookmakerEventId = bookmakerEventId;
            return this;
        }

        public EventUpdateDtoBuilder eventId(final long eventId) {
            this.eventId = eventId;
            return this;
        }

        public EventUpdateDtoBuilder bookmakerId(final short bookmakerId) {
            this.bookmakerId = bookmakerId;
            return this;
        }

        public EventUpdateDtoBuilder sportId(final short sportId) {
            this.sportId = sportId;
            return this;
        }

        public EventUpdateDtoBuilder currentScore(final String currentScore) {
            this.currentScore = currentScore;
            return this;
        }

        public EventUpdateDtoBuilder homeScore(final Integer homeScore) {
            this.homeScore = homeScore;
            return this;
        }

        public EventUpdateDtoBuilder awayScore(final Integer awayScore) {
            this.awayScore = awayScore;
            return this;
        }

        public EventUpdateDtoBuilder swapTeams(final boolean swapTeams) {
            this.swapTeams = swapTeams;
            return this;
        }

        public EventUpdateDtoBuilder isLive(final boolean isLive) {
            this.isLive = isLive;
            return this;
        }

        public EventUpdateDtoBuilder active(final boolean active) {
            this.active = active;
            return this;
        }

        public EventUpdateDtoBuilder activeTill(final long activeTill) {
            this.activeTill = activeTill;
            return this;
        }

        public EventUpdateDtoBuilder scanStartedTime(final long scanStartedTime) {
            this.scanStartedTime = scanStartedTime;
            return this;
        }

        public EventUpdateDtoBuilder scanFinishedTime(final long scanFinishedTime) {
            this.scanFinishedTime = scanFinishedTime;
            return this;
        }

        /**
         * Appends rather than replaces: betUpdate(a) then betUpdateList(List.of(b, c)) yields [a,
         * b, c]. A null argument is stored as an element.
         */
        public EventUpdateDtoBuilder betUpdate(final BetUpdateDto betUpdate) {
            if (this.betUpdateList == null)
                this.betUpdateList = new ArrayList<>();
            this.betUpdateList.add(betUpdate);
            return this;
        }

        /**
         * Appends all elements of the given collection in its iteration order; a null collection
         * makes addAll throw NullPointerException.
         */
        public EventUpdateDtoBuilder betUpdateList(final Collection<? extends BetUpdateDto> betUpdateList) {
            if (this.betUpdateList == null)
                this.betUpdateList = new ArrayList<>();
            this.betUpdateList.addAll(betUpdateList);
            return this;
        }

        /**
         * Empties the list in place and does nothing if no update was ever added; DTOs already
         * built keep their own lists.
         */
        public EventUpdateDtoBuilder clearBetUpdateList() {
            if (this.betUpdateList != null) {
                this.betUpdateList.clear();
            }

            return this;
        }

        public EventUpdateDto build() {
            List<BetUpdateDto> betUpdateList;
            // A null or empty list becomes a new empty ArrayList, one element a singleton, and more
            // a copied ArrayList: list types that MessagingSerializer registers, so the DTO can be
            // sent over Kafka. The built DTO never shares the builder's list, so later builder
            // calls do not change it.
            switch (this.betUpdateList == null ? 0 : this.betUpdateList.size()) {
                case 0:
                    betUpdateList = new ArrayList<>();
                    break;
                case 1:
                    // The singleton list cannot be changed, so calling add on the built DTO's
                    // betUpdateList throws UnsupportedOperationException when it holds one update,
                    // while with zero or two and more it is a mutable ArrayList.
                    betUpdateList = Collections.singletonList(this.betUpdateList.get(0));
                    break;
                default:
                    betUpdateList = new ArrayList<>(this.betUpdateList);
            }

            return new EventUpdateDto(dtoVersion, bookmakerEventId, eventId, bookmakerId, sportId, currentScore, homeScore, awayScore, swapTeams, isLive, active, activeTill, scanStartedTime, scanFinishedTime, betUpdateList);
        }

        @Override
        public String toString() {
            // Lists each builder field by name in declaration order, printing betUpdateList as
            // null when nothing was added.
            return "EventUpdateDto.EventUpdateDtoBuilder(dtoVersion=" + this.dtoVersion + ", bookmakerEventId=" + this.bookmakerEventId + ", eventId=" + this.eventId + ", bookmakerId=" + this.bookmakerId + ", sportId=" + this.sportId + ", currentScore=" + this.currentScore + ", homeScore=" + this.homeScore + ", awayScore=" + this.awayScore + ", swapTeams=" + this.swapTeams + ", isLive=" + this.isLive + ", active=" + this.active + ", activeTill=" + this.activeTill + ", scanStartedTime=" + this.scanStartedTime + ", scanFinishedTime=" + this.scanFinishedTime + ", betUpdateList=" + this.betUpdateList + ")";
        }
    }
}
