/*
 * Holds one parameter/value row for a bookmaker; ConfigService groups these rows by bookmakerId
 * into MainConfiguration.bookmakerSettings.
 */
package com.meldafen.bets.repository.config;

public class BookmakerSetting {
    public final int id;
    public final short bookmakerId;
    public final String parameter;
    public final String value;

    public BookmakerSetting(final int id, final short bookmakerId, final String parameter, final String value) {
        this.id = id;
        this.bookmakerId = bookmakerId;
        this.parameter = parameter;
        this.value = value;
    }
}
