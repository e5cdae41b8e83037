/*
 * Tests BetId's text form: a full round trip, and refusal of decoded text that does not split into
 * exactly two parts.
 */
package com.meldafen.bets.repository.domain;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class BetIdTest {

    @Test
    void toStringAndCreateFromStringRoundTrip() {
        // A negative fractional parameter, a lay bet and two non-zero players, so every spec field
        // has to survive the round trip.
        BetId betId = new BetId(123456789L, new BetSpec((short) 7, -2.25f, (short) 3, true, 11, 12));

        Assertions.assertEquals(betId, BetId.createFromString(betId.toString()));
    }

    /**
     * The decoded text must be exactly an id and a spec joined by one '|'.
     */
    @Test
    void textWithoutExactlyTwoPartsIsRefused() {
        for (String text : new String[]{"123", "1|2|3"}) {
            // The bad text is encoded the way BetId's text is read, as UTF-8 bytes in unpadded
            // Base64, so only the split into parts fails.
            String encoded = Base64.getEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
            Assertions.assertThrows(IllegalArgumentException.class, () -> BetId.createFromString(encoded));
        }
    }
}
