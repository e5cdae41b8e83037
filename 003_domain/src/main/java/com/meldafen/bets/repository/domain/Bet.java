package com.meldafen.bets.repository.domain;

import lombok.EqualsAndHashCode;

/**
 * POJO `Bet` class.
 *
 * Contains all info about bet coefficients offer made by Bookmaker for some event.
 */
@EqualsAndHashCode
public class Bet {

    /**
     * Equality covers all three fields, and BetData defines no equals, so two Bets match only when
     * they share the same BetData instance.
     */
    public final BetId betId;
    public final BetData betData;
    public final BookmakerEvent bookmakerEvent;

    public Bet(final BetId betId, final BetData betData, final BookmakerEvent bookmakerEvent) {
        this.betId = betId;
        this.betData = betData;
        this.bookmakerEvent = bookmakerEvent;
    }
}
