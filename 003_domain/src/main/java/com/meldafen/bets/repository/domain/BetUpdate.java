/*
 * Pairs a bet id with its data, built through the builder or package code.
 */
package com.meldafen.bets.repository.domain;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public class BetUpdate {
    public BetId betId;
    public BetData betData;
}
