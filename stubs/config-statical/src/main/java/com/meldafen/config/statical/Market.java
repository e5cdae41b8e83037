/*
 * Stand-in for the maker's catalogue library (com.meldafen.config.statical), which no registry
 * serves: the markets that this project names, with ids of its own.
 */
package com.meldafen.config.statical;

public enum Market {
    _1X2(1, "1X2"),
    _DC(2, "Double chance"),
    _F(3, "Handicap"),
    _DNB(4, "Draw no bet"),
    _ML(5, "Moneyline"),
    _OU(6, "Total"),
    _OU1(7, "Team 1 total"),
    _OU2(8, "Team 2 total"),
    _BTS(9, "Both teams to score"),
    _CNR_1X2(10, "Corners 1X2"),
    _CNR_F(11, "Corners handicap"),
    _CNR_DC(12, "Corners double chance"),
    _CNR_OU(13, "Corners total"),
    _CNR_OU1(14, "Corners team 1 total"),
    _CNR_OU2(15, "Corners team 2 total"),
    _1SUBS(16, "First substitution"),
    _KILL_OU2(17, "Team 2 kills total");

    public final short id;
    public final String title;

    Market(int id, String title) {
        this.id = (short) id;
        this.title = title;
    }
}
