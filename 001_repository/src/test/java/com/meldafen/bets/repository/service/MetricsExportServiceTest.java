/*
 * Tests MetricsExportService's per-bookmaker scan-period counters and its healthy-scan-time
 * counter. Time.pause() in setup freezes the shared Time clock so that Time.jump moves it by exact
 * amounts. Time.play() after each test lets the clock run again for later tests in the same JVM.
 */
package com.meldafen.bets.repository.service;

import com.meldafen.bets.repository.TestData;
import com.meldafen.bets.repository.TestUtils;
import com.meldafen.bets.repository.core.Time;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MetricsExportServiceTest {

    MetricsExportService metricsExportService;

    @BeforeEach
    public void prepare() {
        // The third constructor argument is passed as null.
        metricsExportService = new MetricsExportService(TestUtils.buildTestConfigService(), new SimpleMeterRegistry(), null);
        Time.pause();
    }

    @Test
    public void registerUpdatePeriodTest() {
        // Called once before any period is registered; the assertion after the second call expects
        // exactly one gauge, for the default bookmaker.
        metricsExportService.updateActualScanPeriodDiffGauges();
        // A single 5000 period gives count 1 and sum 5000 for that bookmaker.
        metricsExportService.registerUpdatePeriod(TestData.DEFAULT_BOOKMAKER_ID, 5000);
        Assertions.assertEquals(1, metricsExportService.scanPeriodAboveExpectedCount[TestData.DEFAULT_BOOKMAKER_ID]);
        Assertions.assertEquals(5000, metricsExportService.scanPeriodAboveExpectedSum[TestData.DEFAULT_BOOKMAKER_ID]);

        metricsExportService.updateActualScanPeriodDiffGauges();

        Assertions.assertEquals(1, metricsExportService.scanPeriodDiffGaugesCreated.size());
        // The average is checked against 5 within 0.001, which is a thousandth of the sum 5000
        // over the count 1.
        Assertions.assertTrue(4.999F < metricsExportService.scanPeriodAboveExpectedAvg[TestData.DEFAULT_BOOKMAKER_ID]
                && 5.001F > metricsExportService.scanPeriodAboveExpectedAvg[TestData.DEFAULT_BOOKMAKER_ID]);
    }

    @Test
    void updateHealthyScanTime() {
        // The first call sets the starting point; after the 60000 jump the second call is expected
        // to add 60.0 to the counter.
        metricsExportService.updateHealthyScanTime(Map.of(TestData.DEFAULT_BOOKMAKER_ID, MetricsExportService.TOP_SPORTS),
                Map.of(TestData.DEFAULT_BOOKMAKER_ID, MetricsExportService.TOP_MARKETS));
        Time.jump(60000);
        metricsExportService.updateHealthyScanTime(Map.of(TestData.DEFAULT_BOOKMAKER_ID, MetricsExportService.TOP_SPORTS),
                Map.of(TestData.DEFAULT_BOOKMAKER_ID, MetricsExportService.TOP_MARKETS));
        Assertions.assertEquals(60.0, metricsExportService.scannerHealthyTimeCounter.get(TestData.DEFAULT_BOOKMAKER_ID).count());
    }

    @AfterEach
    public void afterTest() {
        Time.play();
    }
}
