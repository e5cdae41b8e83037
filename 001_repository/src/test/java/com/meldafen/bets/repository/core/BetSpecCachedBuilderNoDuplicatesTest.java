/*
 * Checks that getOrCreateBetSpec hands out a distinct object for each differing argument set.
 * Every result is compared by identity with all results from earlier calls, so a wrongly shared
 * cached instance fails the test.
 */
package com.meldafen.bets.repository.core;

import com.meldafen.bets.repository.domain.BetSpec;
import com.meldafen.config.statical.MarketAndBetType;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class BetSpecCachedBuilderNoDuplicatesTest {
    /**
     * Builder and list are shared by all checkDuplicate calls in the test, so each call is checked
     * against the whole history.
     */
    BetSpecCachedBuilder builder = new BetSpecCachedBuilder();
    List<BetSpec> duplicatesCheckList = new ArrayList<>();

    @Test
    public void noDuplicateBetSpecReturnedFromCache() {
        checkDuplicate(MarketAndBetType._KILL_OU2$TU, 99f, (short) 99, true);
        // 99f and 99.01f must not collide even though all other arguments match.
        checkDuplicate(MarketAndBetType._KILL_OU2$TU, 99.01f, (short) 99, true);
        checkDuplicate(MarketAndBetType._F$F1, -1.5f, (short) 4, false);
        // Differs from the line above only in the market and bet type.
        checkDuplicate(MarketAndBetType._F$F2, -1.5f, (short) 4, false);
        checkDuplicate(MarketAndBetType._F$F1, -99.9f, (short) 4, false);
        checkDuplicate(MarketAndBetType._F$F1, 99.9f, (short) 4, false);
        checkDuplicate(MarketAndBetType._F$F1, -99.8f, (short) 4, false);
        checkDuplicate(MarketAndBetType._F$F1, 99.8f, (short) 4, false);
        checkDuplicate(MarketAndBetType._F$F1, 99.8f, (short) -4, false);
        // Same as the line above except isLay, so the flag alone must separate the specs.
        checkDuplicate(MarketAndBetType._F$F1, 99.8f, (short) -4, true);
    }

    private void checkDuplicate(MarketAndBetType marketAndBetType, float marketAndBetTypeParam, short period, boolean isLay) {

        BetSpec betSpec1 = builder.getOrCreateBetSpec(marketAndBetType.id, marketAndBetTypeParam, period, isLay, 0, 0);
        // assertNotSame compares references, so equal but separate objects still pass.
        for (BetSpec betSpec : duplicatesCheckList)
            Assertions.assertNotSame(betSpec, betSpec1);
        duplicatesCheckList.add(betSpec1);
    }
}
