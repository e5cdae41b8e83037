/*
 * Holds one market definition, which ConfigService stores in MainConfiguration.markets keyed by
 * id. It carries titles, area and arb type ids, a prefix string and two flags, all final and set
 * only in the constructor.
 */
package com.meldafen.bets.repository.config;

public class MarketConfiguration {
    public final short id;
    public final String title;
    public final String shortTitle;
    public final short marketAreaId;
    public final short arbTypeId;
    public final String bvPrefix;
    public final boolean needValue;
    /**
     * Kept as a byte, unlike needValue, which is a boolean.
     */
    public final byte is_additional;

    public MarketConfiguration(final short id, final String title, final String shortTitle, final short marketAreaId, final short arbTypeId, final String bvPrefix, final boolean needValue, final byte is_additional) {
        this.id = id;
        this.title = title;
        this.shortTitle = shortTitle;
        this.marketAreaId = marketAreaId;
        this.arbTypeId = arbTypeId;
        this.bvPrefix = bvPrefix;
        this.needValue = needValue;
        this.is_additional = is_additional;
    }
}
