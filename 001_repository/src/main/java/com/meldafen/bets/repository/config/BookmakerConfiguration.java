/*
 * Holds one bookmaker, which ConfigService stores in MainConfiguration.bookmakers keyed by id;
 * validation rejects ids outside 1 to 999.
 */
package com.meldafen.bets.repository.config;

public class BookmakerConfiguration {
    /**
     * Single bits 6 and 7 (values 64 and 128) of bkSettingsBitMask.
     */
    public static final int ARBABLE_LIVE_BITMASK = 1 << 6;
    public static final int ARBABLE_PREMATCH_BITMASK = 1 << 7;

    public final short id;
    public final String name;
    public final int bkSettingsBitMask;

    public BookmakerConfiguration(final short id, final String name, final int bkSettingsBitMask) {
        this.id = id;
        this.name = name;
        this.bkSettingsBitMask = bkSettingsBitMask;
    }
}
