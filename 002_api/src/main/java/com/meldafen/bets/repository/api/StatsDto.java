/*
 * Plain holder with public mutable fields: two sets of bookmaker ids that start empty rather than
 * null, counts of active bookmaker events and bets, and offset, timestamps and time differences of
 * the last consumed message.
 */
package com.meldafen.bets.repository.api;

import java.util.HashSet;
import java.util.Set;

public class StatsDto {
    public Set<Short> activeBookmakers = new HashSet<>();
    public Set<Short> inactiveBookmakers = new HashSet<>();

    public int totalActiveBookmakerEvents;
    public int totalActiveBets;

    public long lastConsumedMessageOffset;
    public long lastConsumedMessageLocalTimestamp;
    public long lastConsumedMessageBrokerTimestamp;
    public long lastConsumedMessageBrokerTimestampDiffMillis;
    public long lastConsumedMessageLocalTimestampDiffMillis;
}
