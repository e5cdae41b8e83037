package com.meldafen.bets.repository.core;

import com.meldafen.bets.repository.domain.BetSpec;
import com.meldafen.bets.repository.messaging.dto.BetSpecDto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Hands out one shared BetSpec instance per distinct spec, so the many bookmaker events that hold
 * the same spec keep one object. Specs with a param beyond ±100 or with players are too varied to
 * keep and are built anew each time. Safe for concurrent callers.
 */
@Component
public class BetSpecCachedBuilder {
    private static final float MAX_CACHED_PARAM = 100f;

    private final Map<BetSpec, BetSpec> cache = new ConcurrentHashMap<>();

    public BetSpec getOrCreateBetSpec(BetSpecDto dto) {
        return getOrCreateBetSpec(dto.marketAndBetType.id, dto.marketAndBetTypeParam, dto.period, dto.isLay, dto.playerId1, dto.playerId2);
    }

    public BetSpec getOrCreateBetSpec(short marketAndBetType, float marketAndBetTypeParam, short period, boolean isLay, int playerId1, int playerId2) {
        BetSpec betSpec = new BetSpec(marketAndBetType, marketAndBetTypeParam, period, isLay, playerId1, playerId2);
        if (Math.abs(marketAndBetTypeParam) > MAX_CACHED_PARAM || playerId1 != 0 || playerId2 != 0) {
            return betSpec;
        }
        BetSpec cached = cache.putIfAbsent(betSpec, betSpec);
        return cached == null ? betSpec : cached;
    }
}
