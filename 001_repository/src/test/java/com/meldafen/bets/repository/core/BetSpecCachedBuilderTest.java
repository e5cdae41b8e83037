/*
 * Pins down when BetSpecCachedBuilder returns a shared cached BetSpec and when it builds a fresh
 * one. Identical ordinary arguments give the same instance. A very large parameter, a different
 * market and bet type, or a fifth argument of 1 gives separate instances. A randomized run checks
 * that builder results equal directly constructed specs.
 */
package com.meldafen.bets.repository.core;

import com.meldafen.bets.repository.domain.BetSpec;
import com.meldafen.config.statical.MarketAndBetType;

import java.util.Random;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class BetSpecCachedBuilderTest {


    @Test
    public void sameObjectReturned() {
        BetSpecCachedBuilder builder = new BetSpecCachedBuilder();
        BetSpec betSpec1 = builder.getOrCreateBetSpec(MarketAndBetType._KILL_OU2$TU.id, 99f, (short) 99, true, 0, 0);
        BetSpec betSpec2 = builder.getOrCreateBetSpec(MarketAndBetType._KILL_OU2$TU.id, 99f, (short) 99, true, 0, 0);
        // assertSame demands the very same reference, so only a cache hit passes.
        Assertions.assertSame(betSpec1, betSpec2);
    }

    @Test
    public void differentObjectReturnedIfMarketAndBetParamIsOver100() {
        BetSpecCachedBuilder builder = new BetSpecCachedBuilder();
        // 987654340f is far past 100, and even identical repeated calls must yield separate
        // objects.
        BetSpec betSpec1 = builder.getOrCreateBetSpec(MarketAndBetType._KILL_OU2$TU.id, 987654340f, (short) 99, true, 0, 0);
        BetSpec betSpec2 = builder.getOrCreateBetSpec(MarketAndBetType._KILL_OU2$TU.id, 987654340f, (short) 99, true, 0, 0);
        Assertions.assertNotSame(betSpec1, betSpec2);
    }

    @Test
    public void differentObjectReturnedFF2() {
        BetSpecCachedBuilder builder = new BetSpecCachedBuilder();
        BetSpec betSpec1 = builder.getOrCreateBetSpec(MarketAndBetType._F$F1.id, -1.5f, (short) 4, false, 0, 0);
        // Parameter, period and isLay match the line above; only the market and bet type differ.
        BetSpec betSpec2 = builder.getOrCreateBetSpec(MarketAndBetType._F$F2.id, -1.5f, (short) 4, false, 0, 0);

        Assertions.assertNotSame(betSpec1, betSpec2);
    }

    @Test
    public void differentObjectReturnedIfPlayerSpecified() {
        BetSpecCachedBuilder builder = new BetSpecCachedBuilder();
        // A fifth argument of 1 makes repeated identical calls still return separate objects.
        BetSpec betSpec1 = builder.getOrCreateBetSpec(MarketAndBetType._KILL_OU2$TU.id, 99f, (short) 99, true, 1, 0);
        BetSpec betSpec2 = builder.getOrCreateBetSpec(MarketAndBetType._KILL_OU2$TU.id, 99f, (short) 99, true, 1, 0);
        Assertions.assertNotSame(betSpec1, betSpec2);
    }


    @Test
    public void randomGeneratedBetSpecsCachedResult() {
        Random r = new Random();
        BetSpecCachedBuilder builder = new BetSpecCachedBuilder();

        int iterations = 100000;
        for (int i = 0; i < iterations; i++) {
            int m = r.nextInt(MarketAndBetType.values().length);
            var marketAndBetType = MarketAndBetType.values()[m];
            // nextInt(400) gives 0 to 399, so the value runs from -100.0 to 99.5 in half steps; a
            // draw of 3 gives (3 - 200) * 0.5 = -98.5.
            float marketAndBetTypeParam = (r.nextInt(400) - 200) * 0.5f;
            // Periods fall in 0 to 98, never negative.
            short period = (short) r.nextInt(99);
            boolean isLay = r.nextBoolean();

            BetSpec betSpecFromCache = builder.getOrCreateBetSpec(marketAndBetType.id, marketAndBetTypeParam, period, isLay, 0, 0);
            BetSpec betSpec2 = new BetSpec(marketAndBetType.id, marketAndBetTypeParam, period, isLay, 0, 0);
            // assertEquals uses equals, so this checks content, not identity; repeated random
            // inputs over 100000 draws also exercise cache hits.
            Assertions.assertEquals(betSpecFromCache, betSpec2);

        }
    }
}
