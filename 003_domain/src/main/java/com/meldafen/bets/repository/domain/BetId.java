/*
 * Identifies one bet offer by bookmaker event id and spec; toString joins them with '|' and
 * base64-encodes the result without padding, and createFromString decodes, splits and parses them
 * back.
 */
package com.meldafen.bets.repository.domain;

import java.util.Base64;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;

/**
 * Identifies one bet offer from Bookmaker.
 */
@AllArgsConstructor
@Builder
@EqualsAndHashCode
public class BetId {
    public final long bookmakerEventId;

    public final BetSpec betSpec;

    /**
     * @return base64 (without padding) of bookmakerEventId and betSpec joined by '|'
     */
    @Override
    public String toString() {
        return Base64.getEncoder().withoutPadding().encodeToString((bookmakerEventId + "|" + betSpec.toString()).getBytes());
    }

    public static BetId createFromString(String base64str) {
        String str = new String(Base64.getDecoder().decode(base64str));
        // Exactly two parts are required, so a spec whose string form contains '|' cannot be read
        // back.
        String[] arr = str.split("\\|");
        if (arr.length != 2) {
            throw new IllegalArgumentException("Expected 2 arguments in string: " + str);
        }
        return new BetId(Long.parseLong(arr[0]), BetSpec.createFromString(arr[1]));
    }
}
