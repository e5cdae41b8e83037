/*
 * Stand-in for the maker's catalogue library (com.meldafen.config.statical), which no registry
 * serves: the market-and-bet-type pairs that this project names, one for each market of
 * MetricsExportService.TOP_MARKETS, with ids of its own. The sample market_variations rows of
 * stubs/sql use the same ids.
 */
package com.meldafen.config.statical;

import java.util.HashMap;
import java.util.Map;

public enum MarketAndBetType {
    _1X2$P1(1, "1X2: 1", Market._1X2, BetType.P1, null),
    _DC$_1X(2, "Double chance: 1X", Market._DC, BetType._1X, null),
    _F$F1(3, "Handicap: 1", Market._F, BetType.F1, 4),
    _F$F2(4, "Handicap: 2", Market._F, BetType.F2, 3),
    _DNB$ML1(5, "Draw no bet: 1", Market._DNB, BetType.ML1, null),
    _ML$ML1(6, "Moneyline: 1", Market._ML, BetType.ML1, null),
    _OU$TU(7, "Total: under", Market._OU, BetType.TU, null),
    _OU1$TU(8, "Team 1 total: under", Market._OU1, BetType.TU, 9),
    _OU2$TU(9, "Team 2 total: under", Market._OU2, BetType.TU, 8),
    _BTS$YES(10, "Both teams to score: yes", Market._BTS, BetType.YES, null),
    _CNR_1X2$P1(11, "Corners 1X2: 1", Market._CNR_1X2, BetType.P1, null),
    _CNR_F$F1(12, "Corners handicap: 1", Market._CNR_F, BetType.F1, null),
    _CNR_DC$_1X(13, "Corners double chance: 1X", Market._CNR_DC, BetType._1X, null),
    _CNR_OU$TU(14, "Corners total: under", Market._CNR_OU, BetType.TU, null),
    _CNR_OU1$TU(15, "Corners team 1 total: under", Market._CNR_OU1, BetType.TU, 16),
    _CNR_OU2$TU(16, "Corners team 2 total: under", Market._CNR_OU2, BetType.TU, 15),
    _1SUBS$ML1(17, "First substitution: 1", Market._1SUBS, BetType.ML1, 18),
    _1SUBS$ML2(18, "First substitution: 2", Market._1SUBS, BetType.ML2, 17),
    _KILL_OU2$TU(19, "Team 2 kills total: under", Market._KILL_OU2, BetType.TU, null);

    private static final Map<Short, MarketAndBetType> BY_ID = new HashMap<>();

    static {
        for (MarketAndBetType value : values()) {
            BY_ID.put(value.id, value);
        }
    }

    public final short id;
    public final String title;
    public final Market market;
    public final BetType betType;
    /**
     * Id of the pair that this one becomes when the teams are swapped, or null.
     */
    public final Integer swapId;

    MarketAndBetType(int id, String title, Market market, BetType betType, Integer swapId) {
        this.id = (short) id;
        this.title = title;
        this.market = market;
        this.betType = betType;
        this.swapId = swapId;
    }

    /**
     * @return the constant with this id, or null when there is none
     */
    public static MarketAndBetType getMarketAndBetTypeById(short id) {
        return BY_ID.get(id);
    }
}
