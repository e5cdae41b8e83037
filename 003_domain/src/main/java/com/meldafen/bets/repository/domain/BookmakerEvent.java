/*
 * Holds the state of one event at one bookmaker, together with its bets keyed by spec. Only
 * bookmakerId is fixed. The other scalar fields are volatile and are replaced together by update,
 * while the bets map is changed in place.
 */
package com.meldafen.bets.repository.domain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;

/**
 * POJO `Bet Event` class.
 *
 * Contains a bunch of Bets for the same Event on the same bookmaker.
 */
@AllArgsConstructor
@Builder
@EqualsAndHashCode
public class BookmakerEvent {
    public final short bookmakerId;
    public volatile long eventId;
    public volatile long activeTill;
    public volatile long lastProcessedKafkaMessageOffset;
    public volatile long lastProcessedMessageBrokerReceiveTime;
    public volatile long lastScanStartedEventTime;
    public volatile long lastScanFinishedEventTime;
    public volatile short sportId;
    public volatile String currentScore;
    public volatile Integer homeScore;
    public volatile Integer awayScore;
    public volatile boolean swapTeams;
    public volatile boolean isLive;
    /**
     * A concurrent map, so bets can be added or replaced while other threads read them; the map
     * itself is never reassigned.
     */
    public final Map<BetSpec, BetData> bets = new ConcurrentHashMap<>();

    /**
     * The other fields start at zero, false or null until update is called.
     */
    public BookmakerEvent(short bookmakerId) {
        this.bookmakerId = bookmakerId;
    }

    /**
     * Each write is volatile on its own, but the twelve writes are not atomic together, so a
     * reader may see a mix of old and new values.
     */
    public void update(long eventId, long activeTill, long lastProcessedKafkaMessageOffset, long lastProcessedMessageBrokerReceiveTime, long lastScanStartedEventTime, long lastScanFinishedEventTime, short sportId, String currentScore, Integer homeScore, Integer awayScore, boolean swapTeams, boolean isLive) {
        this.eventId = eventId;
        this.activeTill = activeTill;
        this.lastProcessedKafkaMessageOffset = lastProcessedKafkaMessageOffset;
        this.lastProcessedMessageBrokerReceiveTime = lastProcessedMessageBrokerReceiveTime;
        this.lastScanStartedEventTime = lastScanStartedEventTime;
        this.lastScanFinishedEventTime = lastScanFinishedEventTime;
        this.sportId = sportId;
        this.currentScore = currentScore;
        this.homeScore = homeScore;
        this.awayScore = awayScore;
        this.swapTeams = swapTeams;
        this.isLive = isLive;
    }
}
