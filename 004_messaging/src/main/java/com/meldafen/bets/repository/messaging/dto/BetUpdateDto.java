/*
 * Pairs a BetSpecDto with its BetDataDto as one message and carries a private version byte,
 * readable through getDtoVersion.
 */
package com.meldafen.bets.repository.messaging.dto;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@EqualsAndHashCode
@Builder
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor
public class BetUpdateDto implements AbstractDto {
    private byte dtoVersion = 1;

    public BetSpecDto spec;
    public BetDataDto betData;

    public byte getDtoVersion() {
        return dtoVersion;
    }

    /**
     * This constructor leaves dtoVersion at its initial 1. The all-args constructor, which the
     * builder calls, sets it from its argument.
     */
    public BetUpdateDto(BetSpecDto spec, BetDataDto betData) {
        this.spec = spec;
        this.betData = betData;
    }
}
