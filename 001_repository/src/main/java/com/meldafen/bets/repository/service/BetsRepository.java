/*
 * Keeps an in-memory store of bookmaker events and their bets, built from batched event updates
 * and queried by id, by event id, by freshness or by full scan. Each batch replaces one event's
 * bet set inside a ConcurrentHashMap compute. The same step keeps a secondary index from event id
 * to bookmaker event ids and records the update time in a cyclic log, which lets fresh-data
 * queries skip a full scan. Expired events (activeTill passed) are dropped lazily when looked up
 * by id, and in bulk by a scheduled sweep that also pushes gauges to MetricsExportService.
 */
package com.meldafen.bets.repository.service;

import com.meldafen.bets.repository.api.StatsDto;
import com.meldafen.bets.repository.config.ConfigService;
import com.meldafen.bets.repository.config.MarketAndBetTypeConfiguration;
import com.meldafen.bets.repository.core.BetSpecCachedBuilder;
import com.meldafen.bets.repository.core.CyclicBuffer;
import com.meldafen.bets.repository.core.Time;
import com.meldafen.bets.repository.domain.Bet;
import com.meldafen.bets.repository.domain.BetData;
import com.meldafen.bets.repository.domain.BetId;
import com.meldafen.bets.repository.domain.BetSpec;
import com.meldafen.bets.repository.domain.BookmakerEvent;
import com.meldafen.bets.repository.messaging.dto.BetDataDto;
import com.meldafen.bets.repository.messaging.dto.BetUpdateDto;
import com.meldafen.bets.repository.messaging.dto.EventUpdateDto;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Repository;

@Repository
public class BetsRepository {
    private static final Logger log = LoggerFactory.getLogger(BetsRepository.class);

    /**
     * Primary store keyed by bookmaker event id; every write goes through compute or remove, so
     * one event's update runs atomically against other writers of that key.
     */
    final Map<Long, BookmakerEvent> bookmakerEventsData = new ConcurrentHashMap<>();
    /**
     * Secondary index from event id to the bookmaker event ids mapped to it. The sets are plain
     * HashSets, so each one is read or changed only while synchronized on the set itself. An empty
     * set is dropped by returning null from compute.
     */
    final Map<Long, Set<Long>> eventsMappingToBookmakerEvents = new ConcurrentHashMap<>();
    /**
     * Records bookmaker event ids by broker timestamp so getFreshData can walk only recently
     * updated events instead of every stored one.
     */
    final CyclicBuffer<Long> updatesCyclicLog;
    private final ConfigService configService;
    private final BetSpecCachedBuilder betSpecCachedBuilder;
    private final MetricsExportService metricsExportService;
    /**
     * Used only to dump grouped updates into the rate-limited mismatch log.
     */
    private final ObjectWriter objectWriter = new ObjectMapper().writerWithDefaultPrettyPrinter();

    /**
     * Time of the last mismatch log, shared across updating threads, so that log appears at most
     * about once per 60,000 Time.now() units.
     */
    private volatile long lastReportedErrorTime;

    public BetsRepository(ConfigService configService,
                          BetSpecCachedBuilder betSpecCachedBuilder,
                          MeterRegistry meterRegistry,
                          MetricsExportService metricsExportService,
                          @Value("${application.last-updates-memory-buffer-size-ms}") int updatesRotatingLogLength) {
        // The buffer length comes from a property whose name is in milliseconds, matching the
        // broker timestamps passed to putValue.
        this.updatesCyclicLog = new CyclicBuffer<>(updatesRotatingLogLength);
        this.configService = configService;
        this.betSpecCachedBuilder = betSpecCachedBuilder;
        this.metricsExportService = metricsExportService;
    }

    /**
     * Applies one bet DTO to the event being built; it runs inside the outer compute, so the event
     * is not touched concurrently by another update.
     */
    private void processBetUpdate(BetUpdateDto betUpdateDto, long lastUpdateKafkaMessageOffset,
                                  Set<BetSpec> missingBetsSpecs,
                                  BookmakerEvent bookmakerEvent) {
        BetSpec betSpec = betSpecCachedBuilder.getOrCreateBetSpec(betUpdateDto.spec);

        // Taking the spec out of the set keeps this bet from being pruned after the batch;
        // whatever stays in the set is removed by the caller.
        missingBetsSpecs.remove(betSpec);

        BetDataDto betDataDto = betUpdateDto.betData;

        // An existing BetData is updated in place and a new one is created only for a spec not
        // seen before. A spec repeated in the batch updates the same BetData once per occurrence,
        // in list order.
        bookmakerEvent.bets.compute(betSpec, (k, existingBetData) -> {
            BetData res = existingBetData;

            if(res == null)
                res = new BetData();

            res.update(betDataDto.koef, lastUpdateKafkaMessageOffset, betDataDto.directLink,
                    betDataDto.diff, betDataDto.commission, betDataDto.koefLay, betDataDto.marketDepth,
                    betDataDto.betCombinationId, betDataDto.isOriginal, betDataDto.koefLastModifiedAt);

            return res;
        });
    }

    /**
     * Must receive the event as it was before this batch: its old eventId decides which index
     * entry to leave. It is called before res.update stores the new eventId. Nothing changes when
     * the event id is unchanged; an id of 0 means no event, so it is neither unindexed nor
     * indexed.
     */
    private void updateEventsIndex(EventUpdateDto updateDto, Long bookmakerEventId, BookmakerEvent bookmakerEvent) {
        if(bookmakerEvent == null || bookmakerEvent.eventId != updateDto.eventId) {
            if(bookmakerEvent != null && bookmakerEvent.eventId != 0) {
                // Removes this bookmaker event from its previous event's set. Returning null from
                // compute deletes the key once the set is empty, so the index holds no empty sets.
                eventsMappingToBookmakerEvents.compute(bookmakerEvent.eventId, (eventId, bookmakerEventIds) -> {
                    if(bookmakerEventIds != null) {
                        synchronized (bookmakerEventIds) {
                            bookmakerEventIds.remove(bookmakerEventId);
                        }

                        if(bookmakerEventIds.isEmpty())
                            return null;
                    }

                    return bookmakerEventIds;
                });
            }

            if(updateDto.eventId != 0) {
                // Adds the bookmaker event under its new event id, creating the set on first use.
                eventsMappingToBookmakerEvents.compute(updateDto.eventId, (eventId, bookmakerEventIds) -> {
                    Set<Long> resultBookmakerEventIds = bookmakerEventIds;

                    if(resultBookmakerEventIds == null)
                        resultBookmakerEventIds = new HashSet<>();

                    synchronized (resultBookmakerEventIds) {
                        resultBookmakerEventIds.add(bookmakerEventId);
                    }

                    return resultBookmakerEventIds;
                });
            }
        }
    }

    /**
     * Keeps only ids whose events are still live. As a side effect, any expired event met here is
     * removed from both maps.
     */
    public Set<Long> getActiveBookmakerEventIds(Set<Long> bookmakerEventIds) {
        Set<Long> result = new HashSet<>();

        for(Long bookmakerEventId : bookmakerEventIds)
            if(getActiveBookmakerEvent(bookmakerEventId) != null)
                result.add(bookmakerEventId);

        return result;
    }

    /**
     * Lazy expiry: an event whose activeTill is before now is deleted on lookup and reported as
     * absent. An event with activeTill exactly equal to now is still returned.
     */
    private BookmakerEvent getActiveBookmakerEvent(long bookmakerEventId) {
        BookmakerEvent bookmakerEvent = bookmakerEventsData.get(bookmakerEventId);

        if(bookmakerEvent != null && bookmakerEvent.activeTill < Time.now()) {
            removeBookmakerEvent(bookmakerEventId);
            return null;
        }

        return bookmakerEvent;
    }

    /**
     * The receive time defaults to the current time when no broker timestamp is known.
     */
    public void processBookmakerEventBatchUpdate(long lastUpdateKafkaMessageOffset, EventUpdateDto eventUpdateDto) {
        processBookmakerEventBatchUpdate(lastUpdateKafkaMessageOffset, Time.now(), eventUpdateDto);
    }

    /**
     * Treats each batch as the full current bet set of one bookmaker event. Bets missing from the
     * batch are deleted, new ones are added and the event's metadata is overwritten. An inactive
     * event or an empty bet list removes the event entirely.
     */
    public void processBookmakerEventBatchUpdate(long kafkaMessageOffset, long brokerTimestamp, EventUpdateDto eventUpdateDto) {
        final long bookmakerEventId = eventUpdateDto.bookmakerEventId;

        if(!eventUpdateDto.active || eventUpdateDto.betUpdateList.isEmpty()) {
            // bookmaker events with 0 koefs can be ignored at all
            metricsExportService.counterUpdatesFail.increment();
            removeBookmakerEvent(bookmakerEventId);
            return;
        }

        bookmakerEventsData.compute(eventUpdateDto.bookmakerEventId, (bkEventId, bookmakerEvent) -> {
            BookmakerEvent res = bookmakerEvent;

            // A first update creates the event under the batch's bookmaker. A later one records
            // how long it has been since the previous broker receive time.
            if(res == null) {
                res = new BookmakerEvent(eventUpdateDto.bookmakerId);
                metricsExportService.incrementEventsCreated(eventUpdateDto.bookmakerId);
            }
            else {
                // Refused before anything changes, so the stored event keeps its own bookmaker's
                // data.
                if(eventUpdateDto.bookmakerId != res.bookmakerId)
                    throw new IllegalArgumentException("BookmakerId modified at bookmakerEvent.id=" + bookmakerEventId + ": old bookmakerId=" + res.bookmakerId + "; new bookmakerId=" + eventUpdateDto.bookmakerId);

                metricsExportService.registerUpdatePeriod(eventUpdateDto.bookmakerId, brokerTimestamp - res.lastProcessedMessageBrokerReceiveTime);
                metricsExportService.incrementEventsUpdated(eventUpdateDto.bookmakerId);
            }

            updateEventsIndex(eventUpdateDto, bkEventId, bookmakerEvent);

            // Snapshot of the specs held before this batch. Example: stored {A,B,C}, batch
            // {A,C,D}; processBetUpdate removes A and C, B is left and deleted below, and the
            // event ends with {A,C,D}.
            Set<BetSpec> missingBetsSpecs = new HashSet<>(res.bets.keySet());
            metricsExportService.incrementOutcomesUpdated(eventUpdateDto.bookmakerId, eventUpdateDto.betUpdateList.size());

            // Groups DTOs by spec only for diagnostics. dupCount counts each occurrence beyond the
            // first, so a spec sent three times adds 2.
            Map<BetSpec, List<BetUpdateDto>> betUpdateDtosBySpec = new HashMap<>();
            int dupCount = 0;

            for(BetUpdateDto betUpdateDto : eventUpdateDto.betUpdateList) {
                BetSpec betSpec = betSpecCachedBuilder.getOrCreateBetSpec(betUpdateDto.spec);

                betUpdateDtosBySpec.computeIfAbsent(betSpec, spec -> new ArrayList<>()).add(betUpdateDto);

                if (betUpdateDtosBySpec.get(betSpec).size() > 1)
                    dupCount++;
            }

            for(BetUpdateDto betUpdateDto : eventUpdateDto.betUpdateList)
                processBetUpdate(betUpdateDto, kafkaMessageOffset, missingBetsSpecs, res);

            for(BetSpec missingBetsSpec : missingBetsSpecs)
                res.bets.remove(missingBetsSpec);

            // Runs after updateEventsIndex has read the old eventId. It then stores the new
            // eventId, offset and broker time that later fresh-data filters compare against.
            res.update(eventUpdateDto.eventId, eventUpdateDto.activeTill, kafkaMessageOffset, brokerTimestamp, eventUpdateDto.scanStartedTime, eventUpdateDto.scanFinishedTime,
                    eventUpdateDto.sportId, eventUpdateDto.currentScore, eventUpdateDto.homeScore, eventUpdateDto.awayScore, eventUpdateDto.swapTeams,
                    eventUpdateDto.isLive);

            // Logged under the broker timestamp so a minMessageTime query can start iterating from
            // that time.
            updatesCyclicLog.putValue(brokerTimestamp, bookmakerEventId);

            // Duplicate specs collapse into one bet, so the sizes differ. Example: 5 DTOs with one
            // spec repeated give 4 bets and dupCount 1. The report is throttled to one per 60,000
            // Time.now() units.
            if(res.bets.size() != eventUpdateDto.betUpdateList.size() && lastReportedErrorTime + 1000*60 < Time.now()) {
                lastReportedErrorTime = Time.now();
                String dupStr = "";

                try {
                    dupStr = objectWriter.writeValueAsString(betUpdateDtosBySpec);
                } catch (JsonProcessingException e) {
                    log.error("Failed to serialize object", e);
                }

                log.error("Different outcomes count after update. result.bets.size()=" + res.bets.size()
                        + "; eventUpdateDto.betUpdateList.size()=" + eventUpdateDto.betUpdateList.size() + "; bookmakerEventId=" + bookmakerEventId
                        + "; bkId=" + res.bookmakerId + "; dupCount=" + dupCount + "; dupStr=" + dupStr);
            }

            return res;
        });
    }

    /**
     * Removes the event from the store, then from its event id's set in the index. Only a positive
     * eventId is looked up there.
     */
    private void removeBookmakerEvent(long bookmakerEventId) {
        BookmakerEvent bookmakerEvent = bookmakerEventsData.remove(bookmakerEventId);

        if(bookmakerEvent != null) {
            metricsExportService.incrementEventsRemoved(bookmakerEvent.bookmakerId);

            if(bookmakerEvent.eventId > 0) {
                eventsMappingToBookmakerEvents.compute(bookmakerEvent.eventId, (eventId, bookmakerEventIds) -> {
                    if (bookmakerEventIds != null) {
                        synchronized (bookmakerEventIds) {
                            bookmakerEventIds.remove(bookmakerEventId);
                        }

                        if (bookmakerEventIds.isEmpty())
                            return null;
                    }

                    return bookmakerEventIds;
                });
            }
        }
    }

    public List<Bet> getBetsByBookmakerEventIds(Collection<Long> bookmakerEventIds, Predicate<BookmakerEvent> bookmakerEventPredicate, Predicate<Map.Entry<BetSpec, BetData>> betPredicate) {
        return getBetsByBookmakerEventIds(bookmakerEventIds.iterator(), bookmakerEventPredicate, betPredicate);
    }

    /**
     * For each id, skips events that are absent or expired (removing expired ones) and events
     * rejected by the event predicate. It then emits one Bet per accepted spec, keyed by bookmaker
     * event id and spec. A null predicate accepts everything.
     */
    public List<Bet> getBetsByBookmakerEventIds(Iterator<Long> bookmakerEventIdsIterator, Predicate<BookmakerEvent> bookmakerEventPredicate, Predicate<Map.Entry<BetSpec, BetData>> betPredicate) {
        ArrayList<Bet> result = new ArrayList<>();

        while(bookmakerEventIdsIterator.hasNext()) {
            long bookmakerEventId = bookmakerEventIdsIterator.next();
            BookmakerEvent bkEvent = getActiveBookmakerEvent(bookmakerEventId);

            if(bkEvent != null && (bookmakerEventPredicate == null || bookmakerEventPredicate.test(bkEvent))) {
                Map<BetSpec, BetData> bets = bkEvent.bets;

                for(Map.Entry<BetSpec, BetData> betSpecBetDataEntry : bets.entrySet()) {
                    if(betPredicate == null || betPredicate.test(betSpecBetDataEntry))
                        result.add(new Bet(new BetId(bookmakerEventId, betSpecBetDataEntry.getKey()), betSpecBetDataEntry.getValue(), bkEvent));
                }
            }
        }

        return result;
    }

    /**
     * Streams live events and their bet entries to consumers without building a list. The event
     * consumer runs even when no bet consumer is given, and there is no filtering.
     */
    public void processBetsByBookmakerEventIds(Iterator<Long> bookmakerEventIdsIterator, Consumer<BookmakerEvent> bookmakerEventConsumer, Consumer<Map.Entry<BetSpec, BetData>> betConsumer) {
        while(bookmakerEventIdsIterator.hasNext()) {
            long bookmakerEventId = bookmakerEventIdsIterator.next();
            BookmakerEvent bkEvent = getActiveBookmakerEvent(bookmakerEventId);

            if(bkEvent != null) {
                if(bookmakerEventConsumer != null)
                    bookmakerEventConsumer.accept(bkEvent);

                if(betConsumer != null) {
                    Map<BetSpec, BetData> bets = bkEvent.bets;

                    for(Map.Entry<BetSpec, BetData> betSpecBetDataEntry : bets.entrySet()) {
                        betConsumer.accept(betSpecBetDataEntry);
                    }
                }
            }
        }
    }

    /**
     * Walks every stored event. Events with activeTill at or before now are skipped here but not
     * removed, which leaves that to lazy lookups and the scheduled sweep. The event predicate
     * receives the map entry, so it can see the id.
     */
    public List<Bet> scanAllBets(Predicate<Map.Entry<Long, BookmakerEvent>> bookmakerEventPredicate, Predicate<Map.Entry<BetSpec, BetData>> betPredicate) {
        ArrayList<Bet> result = new ArrayList<>();
        long now = Time.now();

        for(Map.Entry<Long, BookmakerEvent> bookmakerEventEntry : bookmakerEventsData.entrySet()) {
            long bookmakerEventId = bookmakerEventEntry.getKey();
            BookmakerEvent bkEvent = bookmakerEventEntry.getValue();

            if(bkEvent.activeTill <= now)
                continue;

            if(bookmakerEventPredicate == null || bookmakerEventPredicate.test(bookmakerEventEntry)) {
                Map<BetSpec, BetData> bets = bkEvent.bets;

                for(Map.Entry<BetSpec, BetData> betSpecBetDataEntry : bets.entrySet()) {
                    if(betPredicate == null || betPredicate.test(betSpecBetDataEntry))
                        result.add(new Bet(new BetId(bookmakerEventId, betSpecBetDataEntry.getKey()), betSpecBetDataEntry.getValue(), bkEvent));
                }
            }
        }

        return result;
    }

    /**
     * Without a bet predicate every bet of each matching event is returned.
     */
    public List<Bet> getBetsByEventIds(Collection<Long> eventIds, Predicate<BookmakerEvent> bookmakerEventPredicate) {
        return getBetsByEventIds(eventIds, bookmakerEventPredicate, null);
    }

    /**
     * Ids are collected into a set first, so a bookmaker event reachable from several requested
     * event ids is read once.
     */
    public List<Bet> getBetsByEventIds(Collection<Long> eventIds, Predicate<BookmakerEvent> bookmakerEventPredicate, Predicate<Map.Entry<BetSpec, BetData>> betPredicate) {
        Set<Long> supersetBookmakerEventIds = getBookmakerEventIdsByEventIds(eventIds);

        return getBetsByBookmakerEventIds(supersetBookmakerEventIds, bookmakerEventPredicate, betPredicate);
    }

    /**
     * Copies each index set while holding its lock, so later iteration does not race with updates
     * of that set.
     */
    private Set<Long> getBookmakerEventIdsByEventIds(Collection<Long> eventIds) {
        Set<Long> supersetBookmakerEventIds = new HashSet<>();

        for(Long eventId : eventIds) {
            Set<Long> bookmakerEventIds = eventsMappingToBookmakerEvents.get(eventId);

            if(bookmakerEventIds != null) {
                synchronized (bookmakerEventIds) {
                    supersetBookmakerEventIds.addAll(bookmakerEventIds);
                }
            }
        }

        return supersetBookmakerEventIds;
    }

    /**
     * Finds bets on one event whose period equals periodId and whose betCombinationId is in
     * betCombinationIds. A null bookmakerIds accepts every bookmaker. betCombinationIds is
     * dereferenced for each bet, so it must be non-null whenever a matching event has bets.
     */
    public List<Bet> getSameBets(long eventId, Set<Short> bookmakerIds, Set<Integer> betCombinationIds, short periodId) {
        Set<Long> rawBookmakerEventIds = getBookmakerEventIdsByEventIds(Collections.singleton(eventId));

        return getBetsByBookmakerEventIds(rawBookmakerEventIds,
                bookmakerIds == null ? null : bookmakerEvent -> bookmakerIds.contains(bookmakerEvent.bookmakerId),
                betSpecBetDataEntry -> betSpecBetDataEntry.getKey().period == periodId && betCombinationIds.contains(betSpecBetDataEntry.getValue().betCombinationId));
    }

    /**
     * The id string is parsed into a bookmaker event id and spec. The result is empty if the event
     * is absent or expired (which removes it), or if the event holds no bet for that spec.
     */
    public Optional<Bet> getBet(String id) {
        BetId betId = BetId.createFromString(id);

        BookmakerEvent bookmakerEvent = getActiveBookmakerEvent(betId.bookmakerEventId);

        if(bookmakerEvent == null)
            return Optional.empty();

        BetData betData = bookmakerEvent.bets.get(betId.betSpec);

        if(betData == null)
            return Optional.empty();

        return Optional.of(new Bet(betId, betData, bookmakerEvent));
    }

    /**
     * Returns bets from events updated since a Kafka offset or a broker time, narrowed by optional
     * bookmaker, sports, recent koef change and bet kinds. A null Boolean flag acts like false.
     */
    public List<Bet> getFreshData(
            Long minKafkaOffset,
            Long minMessageTime,
            Long minKoefLastModifiedTime,
            Short bookmakerId,
            Set<Short> sportIds,
            Boolean onlyBack,
            Boolean onlyMain,
            Set<Long> bookmakerEventIds,
            Boolean onlyOriginal) {
        // Exactly one bound must be set: both null gives true == true and throws, and both set
        // does too.
        if((minKafkaOffset == null) == (minMessageTime == null))
            throw new IllegalArgumentException("Exactly one of minKafkaOffset and minMessageTime parameters must be specified");

        // onlyBack drops lay specs, onlyMain keeps only bets with marketDepth -1, and onlyOriginal
        // keeps only bets flagged original.
        Predicate<Map.Entry<BetSpec, BetData>> betPredicate = betSpecBetDataEntry -> {
            BetSpec betSpec = betSpecBetDataEntry.getKey();
            BetData betData = betSpecBetDataEntry.getValue();

            return (onlyBack == null || !onlyBack || !betSpec.isLay) &&
                   (onlyMain == null || !onlyMain || betData.marketDepth == -1) &&
                   (onlyOriginal == null || !onlyOriginal || betData.isOriginal);
        };

        List<Bet> bets;

        // Explicit ids take precedence. Otherwise the cyclic log is used only when it still covers
        // minMessageTime. A Kafka-offset query, or a time older than the log, falls back to a full
        // scan.
        if(bookmakerEventIds != null || (minMessageTime != null && updatesCyclicLog.isInBuffer(minMessageTime))) {
            // recent updates are read through the in-memory updates log instead of a full scan
            Iterator<Long> iterator = bookmakerEventIds != null ? bookmakerEventIds.iterator() : updatesCyclicLog.new Iterator(minMessageTime);

            // This event filter is repeated in the scan branch below, so a change to one must be
            // made in both.
            bets = getBetsByBookmakerEventIds(iterator,
                    bookmakerEvent -> (minKafkaOffset == null || bookmakerEvent.lastProcessedKafkaMessageOffset >= minKafkaOffset) &&
                                      (minMessageTime == null || bookmakerEvent.lastProcessedMessageBrokerReceiveTime >= minMessageTime) &&
                                      (bookmakerId == null || bookmakerEvent.bookmakerId == bookmakerId) &&
                                      (sportIds == null || sportIds.contains(bookmakerEvent.sportId)) &&
                                      (minKoefLastModifiedTime == null || hasFreshKoef(minKoefLastModifiedTime, bookmakerEvent.bets)),
                    betPredicate);
        }
        else {
            bets = scanAllBets(
                    bookmakerEventKeyValue -> {
                        BookmakerEvent bookmakerEvent = bookmakerEventKeyValue.getValue();

                        return (minKafkaOffset == null || bookmakerEvent.lastProcessedKafkaMessageOffset >= minKafkaOffset) &&
                               (minMessageTime == null  || bookmakerEvent.lastProcessedMessageBrokerReceiveTime >= minMessageTime) &&
                               (bookmakerId == null     || bookmakerEvent.bookmakerId == bookmakerId) &&
                               (sportIds == null        || sportIds.contains(bookmakerEvent.sportId)) &&
                               (minKoefLastModifiedTime == null || hasFreshKoef(minKoefLastModifiedTime, bookmakerEvent.bets));
                    },
                    betPredicate);
        }

        return bets;
    }

    /**
     * True as soon as any bet changed at or after the bound. An event with no bets gives false and
     * is excluded whenever this filter is requested.
     */
    private static boolean hasFreshKoef(long minKoefLastModifiedTime, Map<BetSpec, BetData> bets) {
        for(BetData betData : bets.values()) {
            if(betData.koefLastModifiedAt >= minKoefLastModifiedTime)
                return true;
        }

        return false;
    }

    /**
     * Empties the store, the index and the updates log together, so none refers to events the
     * others no longer hold.
     */
    public void clear() {
        bookmakerEventsData.clear();
        eventsMappingToBookmakerEvents.clear();
        updatesCyclicLog.clear();
    }

    /**
     * Counts every stored event, including expired ones not yet removed. inactiveBookmakers is the
     * configured bookmakers minus those with at least one stored event.
     */
    public StatsDto getStats() {
        StatsDto result = new StatsDto();

        result.totalActiveBookmakerEvents = this.bookmakerEventsData.size();

        for(Map.Entry<Long, BookmakerEvent> bookmakerEventEntry : this.bookmakerEventsData.entrySet()) {
            BookmakerEvent bookmakerEvent = bookmakerEventEntry.getValue();

            result.activeBookmakers.add(bookmakerEvent.bookmakerId);
            result.totalActiveBets += bookmakerEvent.bets.size();
        }

        result.inactiveBookmakers.addAll(configService.i().bookmakers.keySet());
        result.inactiveBookmakers.removeAll(result.activeBookmakers);

        return result;
    }

    /**
     * Spring runs this every 60,000 ms. Expired events are only collected during the scan, and
     * stats, sports and markets are gathered from the live ones. The markets are looked up from
     * each bet's marketAndBetType in configuration.
     */
    @Scheduled(fixedRate = 60*1000)
    public void cleanGarbageAndRecalcStats() {
        long now = Time.now();
        List<Long> removeList = new ArrayList<>();
        Set<Short> activeBookmakers = new HashSet<>();
        int totalActiveBets = 0;
        Map<Short, Set<Short>> scannedSportsByBookmakerId = new HashMap<>();
        Map<Short, Set<Short>> scannedMarketsByBookmakerId = new HashMap<>();

        for (Map.Entry<Long, BookmakerEvent> bookmakerEventEntry : bookmakerEventsData.entrySet()) {
            BookmakerEvent bookmakerEvent = bookmakerEventEntry.getValue();

            if(bookmakerEvent.activeTill < now) {
                removeList.add(bookmakerEventEntry.getKey());
                continue;
            }

            activeBookmakers.add(bookmakerEvent.bookmakerId);
            totalActiveBets += bookmakerEvent.bets.size();
            short bookmakerId = bookmakerEvent.bookmakerId;
            short sportId = bookmakerEvent.sportId;

            scannedSportsByBookmakerId.computeIfAbsent(bookmakerId, s -> new HashSet<>())
                    .add(sportId);

            for(BetSpec betSpec : bookmakerEvent.bets.keySet()) {
                MarketAndBetTypeConfiguration marketAndBetType = configService.i().marketAndBetTypes.get(betSpec.marketAndBetType);

                scannedMarketsByBookmakerId.computeIfAbsent(bookmakerId, s -> new HashSet<>())
                        .add(marketAndBetType.marketId);
            }
        }

        metricsExportService.setTotalActiveBets(totalActiveBets);
        metricsExportService.setAliveBookmakers(activeBookmakers.size());
        // The map size still includes the expired events collected above, because they are removed
        // only after the gauges are set.
        metricsExportService.setBookmakerEventsCount(this.bookmakerEventsData.size());
        metricsExportService.updateExpectedScanPeriodGauges();
        metricsExportService.updateActualScanPeriodDiffGauges();

        metricsExportService.updateHealthyScanTime(scannedSportsByBookmakerId, scannedMarketsByBookmakerId);

        // getActiveBookmakerEvent removes an event only if it is still expired, so one that got a
        // fresh update since the scan above stays.
        removeList.forEach(this::getActiveBookmakerEvent);
    }

    /**
     * Returns every stored id with no activeTill check, so expired events not yet removed are
     * included.
     */
    public List<Long> getActiveBookmakerEventIds() {
        return new ArrayList<>(bookmakerEventsData.keySet());
    }

    /**
     * Filters by bookmaker with the same absence of an expiry check as the overload above.
     */
    public List<Long> getActiveBookmakerEventIds(short bookmakerId) {
        List<Long> result = new ArrayList<>();

        bookmakerEventsData.forEach((bookmakerEventId, bookmakerEvent) -> {
            if(bookmakerEvent.bookmakerId == bookmakerId)
                result.add(bookmakerEventId);
        });

        return result;
    }
}
