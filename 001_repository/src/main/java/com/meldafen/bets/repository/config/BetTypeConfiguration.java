/*
 * Holds one bet type with final fields, which ConfigService loads into MainConfiguration.betTypes
 * keyed by id; reverseId and changeSign are Integer objects, so they can be null.
 */
package com.meldafen.bets.repository.config;

public class BetTypeConfiguration {
    public final short id;
    public final String name;
    public final String description;
    public final Integer reverseId;
    public final Integer changeSign;

    public BetTypeConfiguration(final short id, final String name, final String description, final Integer reverseId, final Integer changeSign) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.reverseId = reverseId;
        this.changeSign = changeSign;
    }
}
