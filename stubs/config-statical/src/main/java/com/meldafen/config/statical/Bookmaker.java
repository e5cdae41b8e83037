/*
 * Stand-in for the maker's catalogue library (com.meldafen.config.statical), which no registry
 * serves: a few bookmakers with ids of its own; the sample rows of stubs/sql use the same ids.
 */
package com.meldafen.config.statical;

public enum Bookmaker {
    Sbobet(1),
    Pinnacle(2),
    Betfair(3);

    public final short id;

    Bookmaker(int id) {
        this.id = (short) id;
    }
}
