package com.meldafen.bets.repository.domain;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * What a bet is on within a bookmaker event: market and bet type, its parameter, the period,
 * back or lay, and the players it names (0 for none). Key of BookmakerEvent.bets.
 */
@AllArgsConstructor
@EqualsAndHashCode
public class BetSpec {
    private static final String SEPARATOR = ";";

    public final short marketAndBetType;
    public final float marketAndBetTypeParam;
    public final short period;
    public final boolean isLay;
    public final int playerId1;
    public final int playerId2;

    /**
     * @return the six fields joined by ';', the text that BetId carries and createFromString reads
     */
    @Override
    public String toString() {
        return String.join(SEPARATOR, String.valueOf(marketAndBetType), String.valueOf(marketAndBetTypeParam),
                String.valueOf(period), String.valueOf(isLay), String.valueOf(playerId1), String.valueOf(playerId2));
    }

    public static BetSpec createFromString(String str) {
        String[] arr = str.split(SEPARATOR);
        if (arr.length != 6) {
            throw new IllegalArgumentException("Expected 6 fields in bet spec: " + str);
        }
        return new BetSpec(Short.parseShort(arr[0]), Float.parseFloat(arr[1]), Short.parseShort(arr[2]),
                Boolean.parseBoolean(arr[3]), Integer.parseInt(arr[4]), Integer.parseInt(arr[5]));
    }
}
