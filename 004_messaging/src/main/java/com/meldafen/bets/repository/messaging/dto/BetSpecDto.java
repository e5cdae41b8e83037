/*
 * Holds the fields that identify a bet: market type, its parameter, period, lay flag and two
 * player ids, with value equality over all of them.
 */
package com.meldafen.bets.repository.messaging.dto;

import com.meldafen.config.statical.MarketAndBetType;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@EqualsAndHashCode
@Builder
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor
public class BetSpecDto implements AbstractDto {
    /**
     * Sent on the wire as a short id by MarketAndBetTypeSerializer.
     */
    public MarketAndBetType marketAndBetType;
    public float marketAndBetTypeParam;
    public short period;

    public boolean isLay;
    public int playerId1;
    public int playerId2;
}
