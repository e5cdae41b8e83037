/*
 * Builds event-update fixtures from nested builders (event, then bet update, then spec and bet
 * data) and turns lists of such events into the ApiBetDto records that tests compare against. The
 * DEFAULT_ constants feed the sample fixture and are open to tests that check its fields.
 * Time.now() is read both when a fixture is built and again during conversion. An event's
 * activeTill must therefore still lie ahead when convertEventUpdateDtoToApiBetDto runs, or its
 * bets leave the expected list. Each converted bet takes its id from BetId over the bookmaker
 * event id and the bet spec, and takes all three timestamps from scanFinishedTime.
 */
package com.meldafen.bets.repository;

import com.meldafen.bets.repository.api.ApiBetDto;
import com.meldafen.bets.repository.core.BetSpecCachedBuilder;
import com.meldafen.bets.repository.core.Time;
import com.meldafen.bets.repository.domain.BetId;
import com.meldafen.bets.repository.messaging.dto.BetDataDto;
import com.meldafen.bets.repository.messaging.dto.BetSpecDto;
import com.meldafen.bets.repository.messaging.dto.BetUpdateDto;
import com.meldafen.bets.repository.messaging.dto.EventUpdateDto;
import com.meldafen.config.statical.Bookmaker;
import com.meldafen.config.statical.MarketAndBetType;
import com.meldafen.config.statical.Sport;

import java.util.ArrayList;
import java.util.List;

/**
 * Static fixtures for event-update tests, and a converter that builds the API bets such updates
 * are expected to yield.
 */
public class TestData {
    /**
     * The two event ids differ (99999 and 88888), so a test can tell bookmakerEventId apart from
     * eventId in the output. createSampleEventUpdateDto takes its eventId as a parameter and uses
     * only the bookmaker one of these two.
     */
    public static final long DEFAULT_BOOKMAKER_EVENT_ID = 99999;
    public static final long DEFAULT_EVENT_ID = 88888;
    /**
     * Bookmaker and sport ids are read from the static config enums rather than written as
     * numbers, so they follow whatever ids those enums define.
     */
    public static final short DEFAULT_BOOKMAKER_ID = Bookmaker.Sbobet.id;
    public static final short DEFAULT_SPORT_ID = Sport.Soccer.id;
    public static final int DEFAULT_BET_COMBINATION_ID = 99;

    /**
     * The class holds only static members, and the private constructor stops it from being
     * instantiated.
     */
    private TestData() {

    }


    /**
     * One active soccer event holding a single bet. activeTill is 100_000 past Time.now(), so
     * convertEventUpdateDtoToApiBetDto keeps the event. Time.now() is read for each field, so the
     * three times may differ slightly.
     */
    public static EventUpdateDto createSampleEventUpdateDto(long eventId) {
        // Unlike the other fixtures, this adds its bet through betUpdate rather than betUpdateList
        // with List.of. It also sets no period, so the spec keeps the builder's default period.
        return EventUpdateDto.builder()
                .scanStartedTime(Time.now() - 100L)
                .scanFinishedTime(Time.now())
                .bookmakerEventId(DEFAULT_BOOKMAKER_EVENT_ID)
                .bookmakerId(DEFAULT_BOOKMAKER_ID)
                .eventId(eventId)
                .active(true)
                .activeTill(Time.now() + 100_000L)
                .sportId(DEFAULT_SPORT_ID)
                .betUpdate(BetUpdateDto.builder()
                        .spec(BetSpecDto.builder()
                                .marketAndBetType(MarketAndBetType._1SUBS$ML1)
                                .build()
                        )
                        .betData(BetDataDto.builder()
                                .koef(2.2f)
                                .betCombinationId(DEFAULT_BET_COMBINATION_ID)
                                .build()
                        )
                        .build()
                )
                .build();
    }

    /**
     * Same as the overload below, with _1SUBS$ML2 as the market-and-bet type.
     */
    public static EventUpdateDto createSingleBetEvent(long bkEventId, long eventId, short bk_id, boolean isActive,
                                                      long activeTill, short sportId, short period, int betCombinationId) {
        // The period and betCombinationId still pass through unchanged, so only the market-and-bet
        // type is fixed here.
        return createSingleBetEvent(bkEventId, eventId, bk_id, isActive, activeTill, sportId, period, betCombinationId, MarketAndBetType._1SUBS$ML2);
    }

    /**
     * One bet whose spec carries the given period and whose data carries the given combination id.
     * The koef is always 2.2.
     */
    public static EventUpdateDto createSingleBetEvent(long bkEventId, long eventId, short bk_id, boolean isActive,
                                                      long activeTill, short sportId, short period, int betCombinationId, MarketAndBetType marketAndBetType) {
        // List.of gives an unmodifiable list, so code that adds to or removes from this fixture's
        // betUpdateList throws UnsupportedOperationException.
        return EventUpdateDto.builder()
                .scanStartedTime(Time.now() - 100L)
                .scanFinishedTime(Time.now())
                .bookmakerEventId(bkEventId)
                .bookmakerId(bk_id)
                .eventId(eventId)
                .active(isActive)
                .activeTill(activeTill)
                .sportId(sportId)
                .betUpdateList(List.of(
                        BetUpdateDto.builder()
                                .spec(BetSpecDto.builder()
                                        .marketAndBetType(marketAndBetType)
                                        .period(period)
                                        .build()
                                )
                                .betData(BetDataDto.builder()
                                        .koef(2.2f)
                                        .betCombinationId(betCombinationId)
                                        .build()
                                )
                                .build()))

                .build();
    }

    /**
     * Two bets (ML1 at 2.2 and ML2 at 1.1) on one event. Neither sets a period or
     * betCombinationId, so both keep the builder defaults.
     */
    public static EventUpdateDto createMultibetEventUpdateDto(long bkEventId, long eventId, short bk_id, boolean isActive, long activeTill, short sportId) {
        // For example, with isActive true and activeTill = Time.now() + 100_000, the converter
        // yields two API bets, ML1 at 2.2 and then ML2 at 1.1. With isActive false, or with
        // activeTill at or before now, it yields none.
        return EventUpdateDto.builder()
                .scanStartedTime(Time.now() - 100L)
                .scanFinishedTime(Time.now())
                .bookmakerEventId(bkEventId)
                .bookmakerId(bk_id)
                .eventId(eventId)
                .active(isActive)
                .activeTill(activeTill)
                .sportId(sportId)
                .betUpdateList(List.of(
                        BetUpdateDto.builder()
                                .spec(BetSpecDto.builder()
                                        .marketAndBetType(MarketAndBetType._1SUBS$ML1)
                                        .build()
                                )
                                .betData(BetDataDto.builder()
                                        .koef(2.2f)
                                        .build()
                                )
                                .build(),
                        BetUpdateDto.builder()
                                .spec(BetSpecDto.builder()
                                        .marketAndBetType(MarketAndBetType._1SUBS$ML2)
                                        .build()
                                )
                                .betData(BetDataDto.builder()
                                        .koef(1.1f)
                                        .build()
                                )
                                .build()
                ))
                .build();
    }

    /**
     * Expected API bets for the given events, one per bet update, in list order. Events that are
     * inactive, or whose activeTill is not strictly after Time.now(), are skipped. An empty input
     * gives an empty list. A kept event with a null betUpdateList throws NullPointerException.
     */
    public static List<ApiBetDto> convertEventUpdateDtoToApiBetDto(List<EventUpdateDto> eventList) {
        // The result is filled by side effects inside forEach. On this sequential stream, events
        // are handled in list order and bets in betUpdateList order.
        List<ApiBetDto> apiBetList = new ArrayList<>();
        // Time.now() is read again for each event, so an event built with activeTill = Time.now()
        // can already count as expired here. Each bet gets a new BetSpecCachedBuilder to make the
        // spec for its BetId. Version is always 1. periodId copies spec.period, so fixtures that
        // set no period expect the builder default there.
        eventList.stream()
                .filter(event -> event.active)
                .filter(event -> event.activeTill > Time.now())
                .forEach(filteredEvent -> filteredEvent.betUpdateList
                        .forEach(betUpdateDto -> apiBetList.add(ApiBetDto.builder()
                                .version((byte) 1)
                                .id(new BetId(filteredEvent.bookmakerEventId, new BetSpecCachedBuilder().getOrCreateBetSpec(betUpdateDto.spec)).toString())
                                .koef(betUpdateDto.betData.koef)
                                .bookmakerEventId(filteredEvent.bookmakerEventId)
                                .eventId(filteredEvent.eventId)
                                .periodId(betUpdateDto.spec.period)
                                .betCombinationId(betUpdateDto.betData.betCombinationId)
                                .marketAndBetType(betUpdateDto.spec.marketAndBetType.id)
                                .bookmakerId(filteredEvent.bookmakerId)
                                .scannedAt(filteredEvent.scanFinishedTime)
                                .recordedAt(filteredEvent.scanFinishedTime)
                                .koefLastModifiedAt(filteredEvent.scanFinishedTime)
                                .build())));
        // Callers compare this list by position, so it must follow the same event and bet order as
        // the input.
        return apiBetList;
    }
}
