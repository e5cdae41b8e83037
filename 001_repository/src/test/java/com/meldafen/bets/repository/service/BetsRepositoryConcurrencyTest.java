/*
 * Stress-tests one shared BetsRepository by running two writer threads and six reader threads
 * against it for one second. The writers feed generated event updates and run garbage cleanup
 * after each one. The readers call every query method in a loop. The four test cases differ only
 * in the supplier's ttl and in how many bookmaker event ids the writes are spread over. Nothing is
 * asserted: any exception in a worker prints its trace and ends the JVM with status 1, and a clean
 * run only prints the update and select counts.
 */
package com.meldafen.bets.repository.service;

import com.meldafen.bets.repository.TestData;
import com.meldafen.bets.repository.TestUtils;
import com.meldafen.bets.repository.core.BetSpecCachedBuilder;
import com.meldafen.bets.repository.core.Time;
import com.meldafen.bets.repository.messaging.dto.BetDataDto;
import com.meldafen.bets.repository.messaging.dto.BetSpecDto;
import com.meldafen.bets.repository.messaging.dto.BetUpdateDto;
import com.meldafen.bets.repository.messaging.dto.EventUpdateDto;
import com.meldafen.config.statical.MarketAndBetType;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

class BetsRepositoryConcurrencyTest {

    /**
     * Shared by both writer threads through the supplier; java.util.Random instances are
     * thread-safe.
     */
    Random r = new Random();
    /**
     * A single instance shared by all eight workers, with a real meter registry and a mocked
     * exporter.
     */
    BetsRepository betsRepository = new BetsRepository(TestUtils.buildTestConfigService(), new BetSpecCachedBuilder()
            , new SimpleMeterRegistry(), Mockito.mock(MetricsExportService.class), 1000);

    /**
     * Milliseconds, because it is added to System.currentTimeMillis().
     */
    final long TEST_DURATION = 1000;

    @Test
    void applyUpdatesAndReadConcurrentlyWithFixedBookmakerEventId() throws InterruptedException {
        // A count of 0 makes every update target DEFAULT_BOOKMAKER_EVENT_ID, so both writers
        // overwrite the same entry.
        applyUpdatesAndReadConcurrently(
                new EventUpdateSupplier(10000, 0)
        );
    }
    @Test
    void applyUpdatesAndReadConcurrentlyWithFixedBookmakerEventIdAndFastExpiring() throws InterruptedException {
        // activeTill is only 1 past Time.now(), so the entry the readers hit goes stale almost as
        // soon as it is written.
        applyUpdatesAndReadConcurrently(
                new EventUpdateSupplier(1, 0)
        );
    }
    @Test
    void applyUpdatesAndReadConcurrentlyWithRandomBookmakerEventId() throws InterruptedException {
        // Ids are spread over DEFAULT_BOOKMAKER_EVENT_ID + 0 to 9999, so the number of stored
        // entries grows during the run.
        applyUpdatesAndReadConcurrently(
                new EventUpdateSupplier(10000L, 10000)
        );
    }
    @Test
    void applyUpdatesAndReadConcurrentlyWithRandomBookmakerEventIdAndFastExpiring() throws InterruptedException {
        applyUpdatesAndReadConcurrently(
                new EventUpdateSupplier(1, 10000)
        );
    }

    private void applyUpdatesAndReadConcurrently(Supplier<EventUpdateDto> eventUpdateDtoSupplier) throws InterruptedException {
        AtomicLong updatesCount = new AtomicLong();
        AtomicLong selectsCount = new AtomicLong();
        // Computed once, so all eight workers stop at the same wall-clock moment.
        long testTill = System.currentTimeMillis() + TEST_DURATION;

        Runnable updatesRunnable = () -> {
            try {
                // Local to each writer, so the two writers send the same offsets 0, 1, 2, …
                // concurrently.
                long kafkaOffset = 0;
                while (System.currentTimeMillis() < testTill) {
                    betsRepository.processBookmakerEventBatchUpdate(kafkaOffset++, eventUpdateDtoSupplier.get());
                    // Cleanup runs after every update, so entry removal races with the readers as
                    // well as with the other writer.
                    betsRepository.cleanGarbageAndRecalcStats();
                    updatesCount.addAndGet(1);
                }
            } catch (Exception t) {
                t.printStackTrace();
                // An exception thrown in an executor thread never reaches JUnit, so the process is
                // ended instead to make the failure visible.
                System.exit(1);
            }
        };

        Runnable selectsRunnable = () -> {
            try {
                while (System.currentTimeMillis() < testTill) {
                    // Event id 1 falls within the supplier's random event ids 0 to 199, so this
                    // read can find data.
                    betsRepository.getBetsByEventIds(List.of(1L), null);
                    // DEFAULT_BOOKMAKER_EVENT_ID is the base id the supplier writes, so this read hits
                    // data that is being changed.
                    betsRepository.getBetsByBookmakerEventIds(List.of(TestData.DEFAULT_BOOKMAKER_EVENT_ID), null, null);
                    betsRepository.getFreshData(1L, null, null, TestData.DEFAULT_BOOKMAKER_ID, Collections.emptySet(), null, null, null, null);
                    betsRepository.getActiveBookmakerEventIds();
                    // The supplier only writes betCombinationId 1, so this predicate matches no
                    // generated bet and the call only exercises the full scan.
                    betsRepository.scanAllBets(null, kv -> kv.getValue().betCombinationId == 2);

                    selectsCount.addAndGet(1);
                }
            } catch (Exception t) {
                t.printStackTrace();
                System.exit(1);
            }
        };

        // Eight threads is exactly two writers plus six readers, so all of them run at the same
        // time.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        pool.execute(updatesRunnable);
        pool.execute(updatesRunnable);

        pool.execute(selectsRunnable);
        pool.execute(selectsRunnable);
        pool.execute(selectsRunnable);
        pool.execute(selectsRunnable);
        pool.execute(selectsRunnable);
        pool.execute(selectsRunnable);

        pool.shutdown();
        // shutdown() lets the running tasks finish; polling every 100 ms waits until all have
        // passed the deadline.
        while (!pool.isTerminated()) {
            Thread.sleep(100);
        }
        System.out.println("Finished all concurrency threads. Updates count: " + updatesCount.get() + "; Selects count: " + selectsCount.get());
    }

    /**
     * Non-static so it can use the outer Random.
     */
    private class EventUpdateSupplier implements Supplier<EventUpdateDto> {

        final long ttl;
        final int bookmakerEventsCount;

        @Override
        public EventUpdateDto get() {
            // Each update carries one bet whose param is 0 to 9, so a bookmaker event holds up to
            // 10 distinct specs. The event id is random per call, so the event-to-bookmaker-event
            // mapping keeps changing.
            return EventUpdateDto.builder()
                    .scanStartedTime(System.currentTimeMillis() - 100)
                    .scanFinishedTime(System.currentTimeMillis())
                    .bookmakerEventId(TestData.DEFAULT_BOOKMAKER_EVENT_ID + (bookmakerEventsCount > 0 ? r.nextInt(bookmakerEventsCount) : 0))
                    .bookmakerId(TestData.DEFAULT_BOOKMAKER_ID)
                    .eventId(r.nextInt(200))
                    .active(true)
                    .activeTill(Time.now() + ttl)
                    .sportId(TestData.DEFAULT_SPORT_ID)
                    .betUpdate(BetUpdateDto.builder()
                            .spec(BetSpecDto.builder()
                                    .marketAndBetType(MarketAndBetType._1SUBS$ML1)
                                    .marketAndBetTypeParam(r.nextInt(10)).build()
                            )
                            .betData(BetDataDto.builder()
                                    .betCombinationId(1).koef(2.2f).build())
                            .build()
                    )
                    .build();
        }

        public EventUpdateSupplier(final long ttl, final int bookmakerEventsCount) {
            this.ttl = ttl;
            this.bookmakerEventsCount = bookmakerEventsCount;
        }
    }
}
