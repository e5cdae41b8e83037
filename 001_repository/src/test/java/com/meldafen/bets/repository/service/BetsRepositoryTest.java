/*
 * Unit tests for BetsRepository covering four behaviours: removal of an expired bookmaker event
 * during a read, replacement of an event's bets by a later update, merging of bets that share a
 * spec, and the two filter arguments of getBetsByBookmakerEventIds. Each test builds a sample
 * EventUpdateDto from TestData and applies it with processBookmakerEventBatchUpdate. It then
 * checks the outcome through the query method or the repository's bookmakerEventsData and
 * eventsMappingToBookmakerEvents maps. The repository is emptied with clear() before every test.
 */
package com.meldafen.bets.repository.service;

import com.meldafen.bets.repository.TestData;
import com.meldafen.bets.repository.TestUtils;
import com.meldafen.bets.repository.core.BetSpecCachedBuilder;
import com.meldafen.bets.repository.core.Time;
import com.meldafen.bets.repository.domain.Bet;
import com.meldafen.bets.repository.messaging.dto.BetDataDto;
import com.meldafen.bets.repository.messaging.dto.BetSpecDto;
import com.meldafen.bets.repository.messaging.dto.BetUpdateDto;
import com.meldafen.bets.repository.messaging.dto.EventUpdateDto;
import com.meldafen.config.statical.MarketAndBetType;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

class BetsRepositoryTest {

    /**
     * The meter registry and the exporter are mocks, so no real metrics are kept here.
     */
    BetsRepository betsRepository = new BetsRepository(TestUtils.buildTestConfigService(), new BetSpecCachedBuilder()
            , Mockito.mock(MeterRegistry.class), Mockito.mock(MetricsExportService.class), 1000);

    @BeforeEach
    public void clean() {
        betsRepository.clear();
    }

    @Test
    public void expiredEventRemovalInGetByBookmakerEventId() {
        // The argument becomes the event id; the sample is keyed under DEFAULT_BOOKMAKER_EVENT_ID.
        EventUpdateDto event = TestData.createSampleEventUpdateDto(TestData.DEFAULT_EVENT_ID);
        // 10000 past now, so the 11000 jump below puts the event 1000 beyond its activeTill.
        event.activeTill = Time.now() + 10000;

        betsRepository.processBookmakerEventBatchUpdate(1L, event);
        Assertions.assertTrue(betsRepository.bookmakerEventsData.containsKey(TestData.DEFAULT_BOOKMAKER_EVENT_ID));
        Assertions.assertEquals(1, betsRepository.eventsMappingToBookmakerEvents.size());
        // The single event id maps to a set holding exactly the one bookmaker event.
        Assertions.assertTrue(betsRepository.eventsMappingToBookmakerEvents.get(TestData.DEFAULT_EVENT_ID).equals(Set.of(TestData.DEFAULT_BOOKMAKER_EVENT_ID)));

        Time.jump(11000);
        // No cleanup call is made, so this read alone is expected to drop the expired event, its
        // bets and its event mapping.
        List<Bet> bets = betsRepository.getBetsByBookmakerEventIds(List.of(TestData.DEFAULT_BOOKMAKER_EVENT_ID), null, null);
        Assertions.assertTrue(bets.isEmpty());
        Assertions.assertTrue(betsRepository.bookmakerEventsData.isEmpty());
        Assertions.assertTrue(betsRepository.eventsMappingToBookmakerEvents.isEmpty());
    }

    @Test
    public void twoBetsInOneUpdateThenOneBetInUpdate() {
        EventUpdateDto event = TestData.createSampleEventUpdateDto(TestData.DEFAULT_EVENT_ID);
        // The two bets differ only in market type (F1 versus F2), with the same param -1.5 and
        // period 4, so they count as separate bets.
        event.betUpdateList = List.of(
                new BetUpdateDto(
                        BetSpecDto.builder()
                                .marketAndBetType(MarketAndBetType._F$F1)
                                .marketAndBetTypeParam(-1.5f)
                                .period((short) 4)
                                .build(),
                        BetDataDto.builder()
                                .koef(3.25f)
                                .betCombinationId(1)
                                .build()
                ),
                new BetUpdateDto(
                        BetSpecDto.builder()
                                .marketAndBetType(MarketAndBetType._F$F2)
                                .marketAndBetTypeParam(-1.5f)
                                .period((short) 4)
                                .build(),
                        BetDataDto.builder()
                                .koef(3.45f)
                                .betCombinationId(1)
                                .build()
                )
        );
        event.activeTill = Time.now() + 10000;
        betsRepository.processBookmakerEventBatchUpdate(1L, event);
        Assertions.assertTrue(betsRepository.bookmakerEventsData.containsKey(TestData.DEFAULT_BOOKMAKER_EVENT_ID));
        List<Bet> bets = betsRepository.getBetsByBookmakerEventIds(List.of(TestData.DEFAULT_BOOKMAKER_EVENT_ID), null, null);
        Assertions.assertEquals(2, bets.size());

        // A fresh sample with its default bet list, sent to the same bookmaker event with the same
        // offset 1.
        event = TestData.createSampleEventUpdateDto(TestData.DEFAULT_EVENT_ID);
        betsRepository.processBookmakerEventBatchUpdate(1L, event);
        Assertions.assertTrue(betsRepository.bookmakerEventsData.containsKey(TestData.DEFAULT_BOOKMAKER_EVENT_ID));
        bets = betsRepository.getBetsByBookmakerEventIds(List.of(TestData.DEFAULT_BOOKMAKER_EVENT_ID), null, null);
        // The count falls from 2 to 1, so an update replaces the stored bet set rather than
        // merging into it.
        Assertions.assertEquals(1, bets.size());
    }

    @Test
    public void twoBetsWithSameBetSpecInOneUpdate() {
        EventUpdateDto event = TestData.createSampleEventUpdateDto(TestData.DEFAULT_EVENT_ID);
        // Identical specs with different koef values; the test checks only that one bet is kept,
        // not which koef.
        event.betUpdateList = List.of(
                new BetUpdateDto(
                        BetSpecDto.builder()
                                .marketAndBetType(MarketAndBetType._F$F1)
                                .marketAndBetTypeParam(-1.5f)
                                .period((short) 4)
                                .build(),
                        BetDataDto.builder()
                                .koef(3.25f)
                                .betCombinationId(1)
                                .build()
                ),
                new BetUpdateDto(
                        BetSpecDto.builder()
                                .marketAndBetType(MarketAndBetType._F$F1)
                                .marketAndBetTypeParam(-1.5f)
                                .period((short) 4)
                                .build(),
                        BetDataDto.builder()
                                .koef(1.45f)
                                .betCombinationId(1)
                                .build()
                )
        );
        event.activeTill = Time.now() + 10000;
        betsRepository.processBookmakerEventBatchUpdate(1L, event);
        Assertions.assertTrue(betsRepository.bookmakerEventsData.containsKey(TestData.DEFAULT_BOOKMAKER_EVENT_ID));
        List<Bet> bets = betsRepository.getBetsByBookmakerEventIds(List.of(TestData.DEFAULT_BOOKMAKER_EVENT_ID), null, null);
        Assertions.assertEquals(1, bets.size());
    }

    @Test
    public void filterByBookmakerId() {
        EventUpdateDto event = TestData.createSampleEventUpdateDto(TestData.DEFAULT_EVENT_ID);
        // No activeTill is set, so the sample's default is used.
        betsRepository.processBookmakerEventBatchUpdate(1L, event);

        List<Bet> bets = betsRepository.getBetsByBookmakerEventIds(List.of(TestData.DEFAULT_BOOKMAKER_EVENT_ID), it -> it.bookmakerId == 0, null);
        // An empty result with bookmaker id 0 shows that the sample's bookmaker id is not 0.
        Assertions.assertTrue(bets.isEmpty());

        bets = betsRepository.getBetsByBookmakerEventIds(List.of(TestData.DEFAULT_BOOKMAKER_EVENT_ID), it -> it.bookmakerId == TestData.DEFAULT_BOOKMAKER_ID, null);
        Assertions.assertFalse(bets.isEmpty());
    }

    @Test
    public void filterByPeriodId() {
        EventUpdateDto event = TestData.createSampleEventUpdateDto(TestData.DEFAULT_EVENT_ID);
        betsRepository.processBookmakerEventBatchUpdate(1L, event);

        // The third argument filters on the entry key; the sample's bets have period 0, so the
        // period != 0 filter returns nothing.
        List<Bet> bets = betsRepository.getBetsByBookmakerEventIds(List.of(TestData.DEFAULT_BOOKMAKER_EVENT_ID), null, it -> it.getKey().period != 0);
        Assertions.assertTrue(bets.isEmpty());

        bets = betsRepository.getBetsByBookmakerEventIds(List.of(TestData.DEFAULT_BOOKMAKER_EVENT_ID), null, it -> it.getKey().period == 0);
        Assertions.assertFalse(bets.isEmpty());
    }
}
