/*
 * Publishes Micrometer metrics for the repository. Three gauges read volatile fields that callers
 * set, and batch-update and outcome counters are registered in the constructor. Per-bookmaker
 * counters and gauges are created lazily and remembered in maps or sets, so this class registers
 * each one only once. Scan-period tracking runs in cycles: registerUpdatePeriod adds how far each
 * scan interval fell above or below the configured one, then updateActualScanPeriodDiffGauges
 * turns those totals into averages in seconds and resets them. updateHealthyScanTime adds elapsed
 * time to a bookmaker's counter only when its scans cover every top sport and market.
 */
package com.meldafen.bets.repository.service;

import com.meldafen.bets.repository.config.BookmakerConfiguration;
import com.meldafen.bets.repository.config.ConfigService;
import com.meldafen.bets.repository.core.Time;
import com.meldafen.bets.repository.messaging.MessagingHealthIndicator;
import com.meldafen.config.statical.Market;
import com.meldafen.config.statical.Sport;
import com.google.common.collect.Sets;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MetricsExportService {

    private static final Logger log = LoggerFactory.getLogger(MetricsExportService.class);

    /**
     * A bookmaker counts as healthy only if its scanned sports include all seven of these ids.
     */
    static final Set<Short> TOP_SPORTS = Set.of(
            Sport.Soccer.id,
            Sport.Tennis.id,
            Sport.Basketball.id,
            Sport.Hockey.id,
            Sport.Volleyball.id,
            Sport.Handball.id,
            Sport.ESports.id
    );

    /**
     * All fifteen of these market ids must be scanned for a bookmaker to count as healthy.
     */
    static final Set<Short> TOP_MARKETS = Set.of(
            Market._1X2.id,
            Market._DC.id,
            Market._F.id,
            Market._DNB.id,
            Market._ML.id,
            Market._OU.id,
            Market._OU1.id,
            Market._OU2.id,
            Market._BTS.id,
            Market._CNR_1X2.id,
            Market._CNR_F.id,
            Market._CNR_DC.id,
            Market._CNR_OU.id,
            Market._CNR_OU1.id,
            Market._CNR_OU2.id
    );

    private final ConfigService configService;
    private final MeterRegistry meterRegistry;
    /**
     * Has the same metric name as counterUpdatesFail, and the result tag tells the two apart; both
     * event creation and event updates increment it.
     */
    private final Counter counterUpdatesSuccess;
    private final MessagingHealthIndicator messagingHealthIndicator;


    final Counter counterUpdatesFail;
    private final Counter counterOutcomeUpdates;

    /**
     * Record bookmaker ids whose gauges are already registered, so repeated update calls don't
     * register them again.
     */
    final Set<Short> expectedScanPeriodGaugesCreated = new HashSet<>();
    final Set<Short> scanPeriodDiffGaugesCreated = new HashSet<>();
    /**
     * Values behind the constructor's gauges; volatile so that a gauge read on another thread sees
     * the latest value a setter wrote.
     */
    private volatile int bookmakerEventsCount;
    private volatile int totalActiveBets;
    private volatile int aliveBookmakers;
    /**
     * Indexed directly by bookmaker id and sized maxBookmakerId + 1; they stay null until the
     * first updateActualScanPeriodDiffGauges call.
     */
    volatile long[] scanPeriodAboveExpectedSum;
    volatile long[] scanPeriodBelowExpectedSum;
    volatile int[] scanPeriodAboveExpectedCount;
    volatile int[] scanPeriodBelowExpectedCount;
    volatile float[] scanPeriodAboveExpectedAvg;
    volatile float[] scanPeriodBelowExpectedAvg;

    /**
     * Per-bookmaker counters keyed by id and created on first use.
     */
    final Map<Short, Counter> scannerHealthyTimeCounter = new ConcurrentHashMap<>();
    final Map<Short, Counter> eventsCreatedCounters = new ConcurrentHashMap<>();
    final Map<Short, Counter> eventsRemovedCounters = new ConcurrentHashMap<>();
    final Map<Short, Counter> eventUpdatesProcessedCounters = new ConcurrentHashMap<>();
    final Map<Short, Counter> outcomeUpdatesProcessedCounters = new ConcurrentHashMap<>();

    /**
     * Zero until the first updateHealthyScanTime call, which only records the time and adds
     * nothing.
     */
    private volatile long lastHealthyTimeCountersUpdate;

    public MetricsExportService(ConfigService configService,
                                MeterRegistry meterRegistry,
                                MessagingHealthIndicator messagingHealthIndicator) {
        this.configService = configService;
        this.meterRegistry = meterRegistry;
        this.messagingHealthIndicator = messagingHealthIndicator;

        // Each supplier re-reads its field whenever the registry samples the gauge.
        Gauge.builder("active_bookmaker_events", () -> bookmakerEventsCount)
                .description("Number of active bookmaker events")
                .register(this.meterRegistry);
        Gauge.builder("alive_bookmakers", () -> aliveBookmakers)
                .description("Scanners count that send data to kafka")
                .register(this.meterRegistry);
        Gauge.builder("active_bets", () -> totalActiveBets)
                .description("Number of active bets")
                .register(this.meterRegistry);

        counterUpdatesSuccess = Counter.builder("bets_repository_updates")
                .description("Batch updates processed")
                .tag("result", "success")
                .register(this.meterRegistry);
        counterUpdatesFail = Counter.builder("bets_repository_updates")
                .description("Batch updates processed")
                .tag("result", "skip")
                .register(this.meterRegistry);
        counterOutcomeUpdates = Counter.builder("bets_repository_outcome_updates")
                .description("Outcome updates")
                .register(this.meterRegistry);
    }

    public void incrementEventsCreated(short bookmakerId) {
        counterUpdatesSuccess.increment();
        // per-bookmaker creation counters are only updated once the application is ready
        if (messagingHealthIndicator.isApplicationReady()) {
            incrementByBookmakerCounter(bookmakerId, eventsCreatedCounters, "bookmaker_events_created", 1);
        }
    }

    /**
     * Unlike creation and update, removal does not touch the batch success counter.
     */
    public void incrementEventsRemoved(short bookmakerId) {
        incrementByBookmakerCounter(bookmakerId, eventsRemovedCounters, "bookmaker_events_removed", 1);
    }

    public void incrementEventsUpdated(short bookmakerId) {
        counterUpdatesSuccess.increment();
        incrementByBookmakerCounter(bookmakerId, eventUpdatesProcessedCounters, "bookmaker_events_updated", 1);
    }

    /**
     * The same amount goes to the global outcome counter and to the bookmaker's own counter.
     */
    public void incrementOutcomesUpdated(short bookmakerId, int inc) {
        counterOutcomeUpdates.increment(inc);
        incrementByBookmakerCounter(bookmakerId, outcomeUpdatesProcessedCounters, "outcomes_updated", inc);
    }

    /**
     * The bookmaker tag is fixed when the counter is first created, so a later name change in
     * config does not re-tag it; an id missing from config is tagged with its number, e.g. id 12
     * becomes "12".
     */
    private void incrementByBookmakerCounter(short bookmakerId, Map<Short, Counter> counters, String metricName, int incrementAmount) {
        BookmakerConfiguration bookmakerConfiguration = configService.i().bookmakers.get(bookmakerId);
        String bookmakerName = bookmakerConfiguration == null ? "" + bookmakerId : bookmakerConfiguration.name;
        counters.computeIfAbsent(bookmakerId, aShort ->
                        Counter.builder(metricName)
                                .tag("bookmaker", bookmakerName)
                                .register(this.meterRegistry))
                .increment(incrementAmount);
    }

    /**
     * Each gauge's supplier reads the scan interval from config on every sample, so later interval
     * changes appear without registering again.
     */
    public void updateExpectedScanPeriodGauges() {
        for (Map.Entry<Short, BookmakerConfiguration> shortBookmakerConfigurationEntry : configService.i().bookmakers.entrySet()) {
            short bookmakerId = shortBookmakerConfigurationEntry.getKey();
            if (!expectedScanPeriodGaugesCreated.contains(bookmakerId)) {
                expectedScanPeriodGaugesCreated.add(bookmakerId);
                BookmakerConfiguration bkConfig = shortBookmakerConfigurationEntry.getValue();
                Gauge.builder("expected_scan_period", () -> configService.i().getScanInterval(bookmakerId))
                        .tag("bookmaker", bkConfig.name)
                        .description("Requested (configured) scan period (sec)")
                        .register(this.meterRegistry);
            }
        }
    }

    public void updateActualScanPeriodDiffGauges() {
        // Reallocates all six arrays on the first call or when maxBookmakerId changes, which drops
        // any samples gathered so far.
        if (scanPeriodBelowExpectedAvg == null || scanPeriodBelowExpectedAvg.length != configService.i().maxBookmakerId + 1) {
            scanPeriodBelowExpectedAvg = new float[configService.i().maxBookmakerId + 1];
            scanPeriodAboveExpectedAvg = new float[configService.i().maxBookmakerId + 1];
            scanPeriodBelowExpectedCount = new int[configService.i().maxBookmakerId + 1];
            scanPeriodBelowExpectedSum = new long[configService.i().maxBookmakerId + 1];
            scanPeriodAboveExpectedCount = new int[configService.i().maxBookmakerId + 1];
            scanPeriodAboveExpectedSum = new long[configService.i().maxBookmakerId + 1];
        }

        for (Map.Entry<Short, BookmakerConfiguration> shortBookmakerConfigurationEntry : configService.i().bookmakers.entrySet()) {
            Short bookmakerId = shortBookmakerConfigurationEntry.getKey();
            // Converts the millisecond total to an average in seconds; e.g. sum 4500 over count 3
            // gives about 1.5, and the 1e-6 term keeps a zero count from dividing by zero, giving
            // 0.
            scanPeriodBelowExpectedAvg[bookmakerId] = 0.001f * scanPeriodBelowExpectedSum[bookmakerId] / (( 1e-6f) + scanPeriodBelowExpectedCount[bookmakerId]);
            scanPeriodAboveExpectedAvg[bookmakerId] = 0.001f * scanPeriodAboveExpectedSum[bookmakerId] / ((1e-6f) + scanPeriodAboveExpectedCount[bookmakerId]);

            // Gauges appear only once a bookmaker has at least one sample in this cycle, so a
            // bookmaker that never reports gets no diff gauges.
            if (!scanPeriodDiffGaugesCreated.contains(bookmakerId) &&
                    (scanPeriodBelowExpectedCount[bookmakerId] > 0 || scanPeriodAboveExpectedCount[bookmakerId] > 0)
            ) {
                scanPeriodDiffGaugesCreated.add(bookmakerId);
                BookmakerConfiguration bkConfig = shortBookmakerConfigurationEntry.getValue();

                // The lambda reads the field each time rather than capturing the array, so it
                // follows any reallocated array.
                Gauge.builder("below_expected_scan_period_diff", () -> scanPeriodBelowExpectedAvg[bookmakerId])
                        .tag("bookmaker", bkConfig.name)
                        .description("Avg diff below expected scan period (sec)")
                        .register(this.meterRegistry);
                Gauge.builder("above_expected_scan_period_diff", () -> scanPeriodAboveExpectedAvg[bookmakerId])
                        .tag("bookmaker", bkConfig.name)
                        .description("Avg diff above expected scan period (sec)")
                        .register(this.meterRegistry);
            }
        }

        // Sums and counts restart each cycle, so each average covers only samples since the
        // previous call; the average arrays are kept, so gauges hold their last value.
        scanPeriodAboveExpectedCount = new int[configService.i().maxBookmakerId + 1];
        scanPeriodBelowExpectedCount = new int[configService.i().maxBookmakerId + 1];
        scanPeriodAboveExpectedSum = new long[configService.i().maxBookmakerId + 1];
        scanPeriodBelowExpectedSum = new long[configService.i().maxBookmakerId + 1];
    }

    /**
     * Meant to be called periodically; each call credits the time since the previous call to every
     * bookmaker that is healthy now.
     */
    public void updateHealthyScanTime(Map<Short, Set<Short>> scannedSportsByBookmakerId, Map<Short, Set<Short>> scannedMarketsByBookmakerId) {
        long now = Time.now();
        if (lastHealthyTimeCountersUpdate > 0) {
            long healthyTimeIncrement = now - lastHealthyTimeCountersUpdate;

            for (Map.Entry<Short, BookmakerConfiguration> bookmakerConfigurationEntry : configService.i().bookmakers.entrySet()) {
                short bookmakerId = bookmakerConfigurationEntry.getKey();
                boolean healthy = true;

                // Extra non-top markets don't matter because only the intersection is counted;
                // e.g. 14 of 15 top markets gives brokenCount 1 and marks it unhealthy, and a
                // missing entry is unhealthy too.
                Set<Short> markets = scannedMarketsByBookmakerId.get(bookmakerId);
                if (markets != null) {
                    Sets.SetView<Short> bookmakerScannedTopMarkets = Sets.intersection(markets, TOP_MARKETS);
                    int brokenCount = TOP_MARKETS.size() - bookmakerScannedTopMarkets.size();
                    if (brokenCount != 0) {
                        healthy = false;
                    }
                } else {
                    healthy = false;
                }

                Set<Short> sports = scannedSportsByBookmakerId.get(bookmakerId);
                if (sports != null) {
                    Sets.SetView<Short> bookmakerScannedTopSports = Sets.intersection(sports, TOP_SPORTS);
                    int brokenCount = TOP_SPORTS.size() - bookmakerScannedTopSports.size();
                    if (brokenCount != 0) {
                        healthy = false;
                    }
                } else {
                    healthy = false;
                }

                // register counter
                if (!scannerHealthyTimeCounter.containsKey(bookmakerId)) {
                    Counter counter = Counter.builder("healthy_scan_duration")
                            .description("How many seconds scanner was sending healthy data (sec)")
                            .tag("bookmaker", configService.i().bookmakers.get(bookmakerId).name)
                            .register(this.meterRegistry);
                    scannerHealthyTimeCounter.put(bookmakerId, counter);
                }

                if (healthy) {
                    // Scaled by 0.001 to match the counter's seconds description; e.g. an
                    // increment of 60000 adds 60.
                    scannerHealthyTimeCounter.get(bookmakerId).increment(0.001 * healthyTimeIncrement);
                }
            }
        }
        // Updated even when every bookmaker was unhealthy, so an unhealthy interval is dropped and
        // never credited later.
        lastHealthyTimeCountersUpdate = now;
    }

    /**
     * Samples are dropped until the arrays exist and for ids beyond their length. With a
     * configured interval of 5, expected is 5000; 5300 adds 300 to the above sum, and 4800 adds
     * 200 to the below sum, since subtracting the negative diff makes it positive. A zero diff
     * counts as above.
     */
    public void registerUpdatePeriod(short bookmakerId, long intervalBetweenScans) {
        if (scanPeriodBelowExpectedCount != null && scanPeriodBelowExpectedCount.length > bookmakerId) {
            int expectedPeriod = 1000 * configService.i().getScanInterval(bookmakerId);
            long durationDiff = intervalBetweenScans - expectedPeriod;

            if (durationDiff >= 0) {
                scanPeriodAboveExpectedSum[bookmakerId] += durationDiff;
                scanPeriodAboveExpectedCount[bookmakerId]++;
            } else {
                scanPeriodBelowExpectedSum[bookmakerId] -= durationDiff;
                scanPeriodBelowExpectedCount[bookmakerId]++;
            }
        }
    }

    /**
     * These setters feed the gauges registered in the constructor; the gauges show these values
     * until the next call.
     */
    public void setBookmakerEventsCount(final int bookmakerEventsCount) {
        this.bookmakerEventsCount = bookmakerEventsCount;
    }

    public void setTotalActiveBets(final int totalActiveBets) {
        this.totalActiveBets = totalActiveBets;
    }

    public void setAliveBookmakers(final int aliveBookmakers) {
        this.aliveBookmakers = aliveBookmakers;
    }

}
