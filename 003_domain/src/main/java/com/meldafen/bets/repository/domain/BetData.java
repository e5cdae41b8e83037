package com.meldafen.bets.repository.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;

/**
 * Contains all the bet data as quotes, offer details, etc.
 */
@Builder
@AllArgsConstructor
public class BetData {
    public volatile float koef;
    public volatile long lastUpdateKafkaMessageOffset;
    public volatile String directLink;
    public volatile byte diff;
    public volatile float commission;
    public volatile float koefLay;
    public volatile float marketDepth;
    public volatile int betCombinationId;
    public volatile boolean isOriginal;
    public volatile long koefLastModifiedAt;

    /**
     * Fields start at zero, null or false until update is called.
     */
    public BetData() {
    }

    /**
     * Update all fields of bet data by one call.
     */
    public void update(float koef, long lastUpdateKafkaMessageOffset, String directLink, byte diff, float commission, float koefLay, float marketDepth, int betCombinationId, boolean isOriginal, long koefLastModifiedAt) {
        // Each field is volatile on its own, but these ten writes are not atomic together. A
        // concurrent reader may see some new values mixed with old ones.
        this.koef = koef;
        this.lastUpdateKafkaMessageOffset = lastUpdateKafkaMessageOffset;
        this.directLink = directLink;
        this.diff = diff;
        this.commission = commission;
        this.koefLay = koefLay;
        this.marketDepth = marketDepth;
        this.betCombinationId = betCombinationId;
        this.isOriginal = isOriginal;
        this.koefLastModifiedAt = koefLastModifiedAt;
    }
}
