/*
 * Stand-in for the maker's catalogue library (com.meldafen.config.statical), which no registry
 * serves: only the sports that this project names, with ids of its own.
 */
package com.meldafen.config.statical;

public enum Sport {
    Soccer(1),
    Tennis(2),
    Basketball(3),
    Hockey(4),
    Volleyball(5),
    Handball(6),
    ESports(7);

    public final short id;

    Sport(int id) {
        this.id = (short) id;
    }
}
