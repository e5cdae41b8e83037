/*
 * Runs the service end to end: each test publishes updates to the embedded broker or posts them to
 * the dev endpoint, then checks what the HTTP endpoints and actuator report. A fresh producer is
 * opened before each test and closed after it, while ServiceTestBase empties the store first.
 * Consumption is asynchronous, so sendUntil keeps publishing until an HTTP-observed condition
 * holds. Time is the service's shared clock: the health test moves it and puts it back in a
 * finally block, so later tests in the same context see real time again.
 */
package com.meldafen.bets.repository;

import com.meldafen.bets.repository.api.ApiBetDto;
import com.meldafen.bets.repository.api.BetDisplayDto;
import com.meldafen.bets.repository.api.StatsDto;
import com.meldafen.bets.repository.core.Time;
import com.meldafen.bets.repository.messaging.KafkaSerializer;
import com.meldafen.bets.repository.messaging.dto.EventUpdateDto;
import com.meldafen.bets.repository.service.BetsRepository;
import com.meldafen.config.statical.Bookmaker;
import com.meldafen.config.statical.MarketAndBetType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.IntegerSerializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * The service's jobs through the running application: updates sent to the topic with
 * KafkaSerializer, as a scanner does, and read back through the endpoints as JSON.
 */
class BetsRepositoryApplicationTest extends ServiceTestBase {
    /**
     * One event id for every update here, so bookmaker events 2001 and 2002 belong to the same
     * event, and event-level queries see both bookmakers.
     */
    static final long EVENT_ID = 7001;

    @Autowired
    EmbeddedKafkaBroker broker;

    /**
     * Used directly so that the cleanup runs at once rather than on its schedule.
     */
    @Autowired
    BetsRepository betsRepository;

    /**
     * The same property that names the embedded broker's topic, so the producer writes where the
     * service consumes.
     */
    @Value("${kafka.topicname-betupdate}")
    String topic;

    /**
     * Records are sent with no key, so only the byte[] value serializer does real work; values
     * come from KafkaSerializer or are raw bytes.
     */
    KafkaProducer<Integer, byte[]> producer;

    @BeforeEach
    void openProducer() {
        // Only the bootstrap servers are set; every other producer setting keeps its default.
        producer = new KafkaProducer<>(Map.of(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, broker.getBrokersAsString()),
                new IntegerSerializer(), new ByteArraySerializer());
    }

    @AfterEach
    void closeProducer() {
        // A new producer is built for every test, so each one is closed here to release its
        // threads and connections.
        producer.close();
    }

    @Test
    void startsWithConfigurationFromDatabase() {
        Assertions.assertEquals("alive", rest.getForObject("/alive", String.class));

        // The bookmakers come from the database configuration, and one with no data may be listed
        // as inactive, so both lists are merged before looking for Betfair.
        StatsDto stats = rest.getForObject("/bets/stats", StatsDto.class);
        Set<Short> bookmakers = new HashSet<>(stats.activeBookmakers);
        bookmakers.addAll(stats.inactiveBookmakers);
        Assertions.assertTrue(bookmakers.contains(Bookmaker.Betfair.id));
    }

    @Test
    void consumesUpdatesAndAnswersQueries() throws Exception {
        // One hour ahead on the service clock, so neither bookmaker event expires during the test.
        long activeTill = Time.now() + 3_600_000L;
        // An empty bookmaker path lists the bookmaker events of every bookmaker; the wait ends
        // only when both are listed.
        sendUntil(() -> activeBookmakerEventIds("").containsAll(Set.of("2001", "2002")),
                update(2001, EVENT_ID, Bookmaker.Sbobet, true, activeTill,
                        bet(MarketAndBetType._1X2$P1, 0f, 0, false, 11),
                        bet(MarketAndBetType._OU$TU, 2.5f, 1, false, 12),
                        bet(MarketAndBetType._F$F1, -1.5f, 1, false, 13)),
                update(2002, EVENT_ID, Bookmaker.Betfair, true, activeTill,
                        bet(MarketAndBetType._1X2$P1, 0f, 0, false, 11)));

        // Bookmaker event 2001 was sent with three bets, and all three come back.
        Assertions.assertEquals(3, rest.getForObject("/bets/find_by_bookmaker_event_id/2001", ApiBetDto[].class).length);
        Assertions.assertEquals(Set.of("1", "7", "3"), Set.of(post("/bets/find_unique_market_and_bet_type_ids", String.class,
                "bookmakerEventIds", "2001").split(",")));
        // Asking for type 7 across both bookmaker events gives only bet combination 12, the total
        // bet of 2001.
        ApiBetDto[] totals = post("/bets/find_by_bookmaker_event_id_and_market_and_bet_type", ApiBetDto[].class,
                "bookmakerEventIds", "2001,2002", "marketAndBetTypeIds", "7");
        Assertions.assertEquals(List.of(12), Arrays.stream(totals).map(bet -> bet.betCombinationId).collect(Collectors.toList()));
        // Both bookmaker events hold the same period-0 bet on combination 11, so they merge into
        // one display row whose count is 2.
        BetDisplayDto[] display = post("/bets/find_bet_display_by_bookmaker_event_id_and_market_and_bet_type", BetDisplayDto[].class,
                "bookmakerEventIds", "2001,2002", "marketAndBetTypeIds", "1");
        Assertions.assertEquals(1, display.length);
        Assertions.assertEquals(2, display[0].count);
        // Adding a bookmaker id to the path keeps only that bookmaker's events, here Betfair's
        // 2002.
        Assertions.assertEquals(Set.of("2002"), activeBookmakerEventIds("/" + Bookmaker.Betfair.id));

        // The 1X2 bet of 2001 is at period 0, and its total and handicap bets are at period 1,
        // giving periods 0 and 1.
        Assertions.assertEquals(Set.of(0, 1), post("/bets/find_period_ids_by_bookmaker_event_ids", Set.class,
                "bookmakerEventIds", "2001"));
        // Market ids come from the market_variations rows: 1X2, total and handicap.
        Assertions.assertEquals(Set.of(1, 6, 3), post("/bets/find_market_ids_by_bookmaker_event_ids", Set.class,
                "bookmakerEventIds", "2001"));
        // Period 1 holds only the total and handicap bets, so the 1X2 market drops out.
        Assertions.assertEquals(Set.of(6, 3), post("/bets/find_market_ids_by_bookmaker_event_ids_and_period_id", Set.class,
                "bookmakerEventIds", "2001", "periodId", "1"));
        // Market 6 occurs only at period 1 in 2001.
        Assertions.assertEquals(Set.of(1), post("/bets/find_period_ids_by_bookmaker_event_ids_and_market_id", Set.class,
                "bookmakerEventIds", "2001", "marketId", "6"));

        // Bet combination 13 is held only by the handicap bet of 2001.
        Assertions.assertEquals(1, rest.getForObject("/bets/find_by_betcombination_id/13", ApiBetDto[].class).length);
        // The path segments are event id, comma-separated bookmaker ids, market id and period id;
        // two bets match them.
        Assertions.assertEquals(2, rest.getForObject("/bets/find_bets_by_eventid_bookmakerids_marketid_periodid/"
                + EVENT_ID + "/1,3/1/0", ApiBetDto[].class).length);

        StatsDto stats = rest.getForObject("/bets/stats", StatsDto.class);
        Assertions.assertTrue(stats.activeBookmakers.containsAll(Set.of(Bookmaker.Sbobet.id, Bookmaker.Betfair.id)));
        // Offsets start at 0 and at least two messages were consumed; resends can only raise the
        // offset, so the check is a lower bound.
        Assertions.assertTrue(stats.lastConsumedMessageOffset >= 1);
        // The counter counts every consumed message, resends included, so at least the two sent
        // updates are counted.
        Assertions.assertTrue(metric("kafka_consumer_processed_messages_count") >= 2);
    }

    @Test
    void inactiveUpdateRemovesItsBookmakerEvent() throws Exception {
        long activeTill = Time.now() + 3_600_000L;
        // The bookmaker event is first made visible, so the later wait shows that the inactive
        // update removed it and that it was not simply never stored.
        sendUntil(() -> activeBookmakerEventIds("").contains("2101"),
                update(2101, EVENT_ID, Bookmaker.Sbobet, true, activeTill, bet(MarketAndBetType._1X2$P1, 0f, 0, false, 11)));
        sendUntil(() -> !activeBookmakerEventIds("").contains("2101"),
                update(2101, EVENT_ID, Bookmaker.Sbobet, false, activeTill, bet(MarketAndBetType._1X2$P1, 0f, 0, false, 11)));
    }

    /**
     * KafkaErrorHandler takes the failed message and the consumer goes on with the next ones.
     */
    @Test
    void unreadableMessageDoesNotStopConsumption() throws Exception {
        // A single byte that does not hold a serialized update; get() waits for the broker's
        // acknowledgement before the valid update is sent.
        producer.send(new ProducerRecord<>(topic, new byte[]{0x7f})).get();
        sendUntil(() -> activeBookmakerEventIds("").contains("2201"),
                update(2201, EVENT_ID, Bookmaker.Sbobet, true, Time.now() + 3_600_000L, bet(MarketAndBetType._1X2$P1, 0f, 0, false, 11)));
    }

    @Test
    void devUpdatesAreStoredAndCleared() {
        // POST /bets stores the update without Kafka and answers with the bets it stored; the
        // second bet is a lay total at period 0.
        ApiBetDto[] stored = rest.postForObject("/bets", update(2301, EVENT_ID, Bookmaker.Pinnacle, true, Time.now() + 3_600_000L,
                bet(MarketAndBetType._1X2$P1, 0f, 0, false, 31), bet(MarketAndBetType._OU$TU, 2.5f, 0, true, 32)), ApiBetDto[].class);
        Assertions.assertEquals(Set.of(31, 32), Arrays.stream(stored).map(bet -> bet.betCombinationId).collect(Collectors.toSet()));

        // After the dev delete the listing has no body, which activeBookmakerEventIds turns into
        // an empty set.
        rest.delete("/bets");
        Assertions.assertEquals(Set.of(), activeBookmakerEventIds(""));
    }

    @Test
    void findFreshNeedsExactlyOneLowerBound() {
        // Two bad cases: neither minKafkaOffset nor minMessageTime, and both of them; each must be
        // refused with a status outside 2xx.
        for (String[] bounds : new String[][]{{}, {"minKafkaOffset", "0", "minMessageTime", "0"}}) {
            ResponseEntity<String> response = rest.postForEntity("/bets/find_fresh", form(bounds), String.class);
            Assertions.assertFalse(response.getStatusCode().is2xxSuccessful());
        }
    }

    /**
     * An expired event stays listed until a lookup by its id or the scheduled cleanup drops it.
     */
    @Test
    void cleanupRemovesExpiredEventsAndRecalculatesGauges() throws Exception {
        // 2401 expires one millisecond before it is sent, yet it is still listed, which is what
        // lets this wait succeed.
        sendUntil(() -> activeBookmakerEventIds("").containsAll(Set.of("2401", "2402")),
                update(2401, EVENT_ID, Bookmaker.Sbobet, true, Time.now() - 1, bet(MarketAndBetType._1X2$P1, 0f, 0, false, 41)),
                update(2402, EVENT_ID, Bookmaker.Sbobet, true, Time.now() + 3_600_000L, bet(MarketAndBetType._1X2$P1, 0f, 0, false, 42)));

        betsRepository.cleanGarbageAndRecalcStats();

        Set<String> ids = activeBookmakerEventIds("");
        Assertions.assertFalse(ids.contains("2401"));
        Assertions.assertTrue(ids.contains("2402"));
        // The active_bets gauge must equal the stats count after the recalculation.
        Assertions.assertEquals(rest.getForObject("/bets/stats", StatsDto.class).totalActiveBets, metric("active_bets"));
    }

    @Test
    void healthIsDownUntilReadinessDelayHasPassed() {
        // ServiceTestBase sets the readiness delay to 600 s, so health answers 503 and its
        // messaging component is DOWN.
        ResponseEntity<Map> health = rest.getForEntity("/actuator/health", Map.class);
        Assertions.assertEquals(HttpStatus.SERVICE_UNAVAILABLE, health.getStatusCode());
        Assertions.assertEquals("DOWN", ((Map) ((Map) health.getBody().get("components")).get("messaging")).get("status"));

        // Moving the clock by 600 000 ms, exactly the 600 s delay, makes the readiness check pass.
        Time.jump(600_000);
        try {
            health = rest.getForEntity("/actuator/health", Map.class);
            Assertions.assertEquals(HttpStatus.OK, health.getStatusCode());
            Assertions.assertEquals("UP", health.getBody().get("status"));
        } finally {
            // Puts the clock back on wall time and lets it run again, so the jump does not reach
            // the tests that follow.
            Time.pauseAndReset(System.currentTimeMillis());
            Time.play();
        }
    }

    /**
     * The service's consumer group starts at the latest offset once it has joined, so an update
     * sent before that is missed; the updates are sent again until the service shows them.
     */
    private void sendUntil(BooleanSupplier done, EventUpdateDto... updates) throws Exception {
        KafkaSerializer serializer = new KafkaSerializer();
        // Up to 30 rounds; each sends all updates and then polls the condition up to 10 times, 100
        // ms apart, so the wait lasts about 30 s at most.
        for (int attempt = 0; attempt < 30 && !done.getAsBoolean(); attempt++) {
            for (EventUpdateDto update : updates) {
                // get() blocks until the broker acknowledges the record, so every update is
                // written before polling starts.
                producer.send(new ProducerRecord<>(topic, serializer.serialize(topic, update))).get();
            }
            for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
                Thread.sleep(100);
            }
        }
        // Fails the test if the condition never held within the 30 rounds.
        Assertions.assertTrue(done.getAsBoolean());
    }

    private Set<String> activeBookmakerEventIds(String bookmakerPath) {
        // The answer is a comma-separated list of ids; a response with no body gives an empty set.
        String ids = rest.getForObject("/bets/bookmaker_event_ids" + bookmakerPath, String.class);
        return ids == null ? Set.of() : Set.of(ids.split(","));
    }

    private <T> T post(String path, Class<T> answer, String... form) {
        // The key/value pairs go as a form body, so the endpoints read them as request parameters.
        return rest.postForObject(path, form(form), answer);
    }

    private double metric(String name) {
        // The actuator returns a measurements list; the value of its first entry is read as a
        // double.
        Map<String, List<Map<String, Number>>> metric = rest.getForObject("/actuator/metrics/" + name, Map.class);
        return metric.get("measurements").get(0).get("value").doubleValue();
    }
}
