/*
 * Pairs one market id with one bet type id under its own id; ConfigService stores these in
 * MainConfiguration.marketAndBetTypes keyed by id, and swapId may be null.
 */
package com.meldafen.bets.repository.config;

public class MarketAndBetTypeConfiguration {
    public final short id;
    public final String title;
    public final short marketId;
    public final short betTypeId;
    public final Integer swapId;

    public MarketAndBetTypeConfiguration(final short id, final String title, final short marketId, final short betTypeId, final Integer swapId) {
        this.id = id;
        this.title = title;
        this.marketId = marketId;
        this.betTypeId = betTypeId;
        this.swapId = swapId;
    }
}
