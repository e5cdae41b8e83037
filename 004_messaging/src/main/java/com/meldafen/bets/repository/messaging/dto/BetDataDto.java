/*
 * Carries one bet's price data as public fields and compares instances by value over all of them.
 * Instances are built through a Lombok builder or the all-args constructor.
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
public class BetDataDto implements AbstractDto {
    public float koef;
    public String directLink;
    public byte diff;
    public float commission;
    public float koefLay;
    public float marketDepth;

    public int betCombinationId;
    public boolean isOriginal;
    public long koefLastModifiedAt;
}
