/*
 * Stand-in for the maker's catalogue library (com.meldafen.config.statical), which no registry
 * serves: the bet types that the MarketAndBetType constants of this project need.
 */
package com.meldafen.config.statical;

public enum BetType {
    P1(1),
    _1X(2),
    ML1(3),
    ML2(4),
    F1(5),
    F2(6),
    TU(7),
    YES(8);

    public final short id;

    BetType(int id) {
        this.id = (short) id;
    }
}
