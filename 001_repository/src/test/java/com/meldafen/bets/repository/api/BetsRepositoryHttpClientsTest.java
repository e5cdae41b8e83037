/*
 * Checks both HTTP clients against the running service, which before each test holds the two
 * bookmaker events that seed posts through the dev endpoint. JUnit runs ServiceTestBase's clearing
 * step before seed, so every test starts from exactly this data. Each test calls a blocking client
 * method and checks its answer. assertReactiveSame then requires the reactive client's blocking
 * and async forms to give equal answers. A separate test builds clients on a path the service
 * lacks and on a single-connection pool, to cover answers other than 200.
 */
package com.meldafen.bets.repository.api;

import com.meldafen.bets.repository.ServiceTestBase;
import com.meldafen.bets.repository.core.Time;
import com.meldafen.bets.repository.domain.BetId;
import com.meldafen.bets.repository.domain.BetSpec;
import com.meldafen.bets.repository.messaging.dto.EventUpdateDto;
import com.meldafen.config.statical.Bookmaker;
import com.meldafen.config.statical.MarketAndBetType;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;
import reactor.netty.resources.ConnectionProvider;

/**
 * Every public call of both clients against the running service, which answers them in Kryo.
 * The blocking client's answers are checked; the reactive client, blocking and async, must give
 * the same ones.
 */
class BetsRepositoryHttpClientsTest extends ServiceTestBase {
    /**
     * Shared by both seeded bookmaker events, so event-level calls see both bookmakers.
     */
    static final long EVENT_ID = 8001;
    /**
     * A well-formed id, built from 3001 and a spec that seed never stores, so lookups miss it
     * without failing to parse it.
     */
    static final String UNKNOWN_BET_ID = new BetId(3001, new BetSpec(MarketAndBetType._BTS$YES.id, 0f, (short) 0, false, 0, 0)).toString();

    @LocalServerPort
    int port;

    BetsRepositoryHttpClient client;
    ReactiveBetsRepositoryHttpClient reactiveClient;
    /**
     * Taken before anything is stored, so a freshness query from this time includes every seeded
     * bet.
     */
    long seededAt;

    /**
     * Stores, through the dev endpoint POST /bets, bookmaker event 3001 of Sbobet (arbable
     * prematch) with a back and a lay bet, and 3002 of Betfair (arbable live only) with one bet,
     * on the same event.
     */
    @BeforeEach
    void seed() {
        // Both clients point at the random port the service listens on.
        client = new BetsRepositoryHttpClient("http://localhost:" + port, 5000);
        reactiveClient = new ReactiveBetsRepositoryHttpClient("http://localhost:" + port, 5000);
        seededAt = Time.now();
        long activeTill = Time.now() + 3_600_000L;
        // Combination 21 is stored for both bookmakers, which lets findSameBets return bets across
        // bookmakers.
        for (EventUpdateDto update : List.of(
                update(3001, EVENT_ID, Bookmaker.Sbobet, true, activeTill,
                        bet(MarketAndBetType._1X2$P1, 0f, 0, false, 21), bet(MarketAndBetType._OU$TU, 2.5f, 1, true, 22)),
                update(3002, EVENT_ID, Bookmaker.Betfair, true, activeTill, bet(MarketAndBetType._1X2$P1, 0f, 0, false, 21)))) {
            rest.postForObject("/bets", update, Object.class);
        }
    }

    @Test
    void getBet() {
        // Ids are strings that the service builds, so one is taken from a lookup rather than
        // written here.
        String id = client.findBetsByBookmakerEventPeriodBetcombination(3001, (short) 0, 21).get(0).id;
        Optional<ApiBetDto> bet = client.getBet(id);
        Assertions.assertEquals(MarketAndBetType._1X2$P1.id, bet.orElseThrow().marketAndBetType);
        // The reactive client must give the same Optional, and so must its async form once blocked
        // on.
        Assertions.assertEquals(bet, reactiveClient.getBet(id));
        Assertions.assertEquals(bet, reactiveClient.getBetAsync(id).blockOptional());

        // A numeric id and an unknown one both answer 404.
        for (String missing : List.of("12345", UNKNOWN_BET_ID)) {
            // Each client maps the 404 to an empty Optional.
            Assertions.assertEquals(Optional.empty(), client.getBet(missing));
            Assertions.assertEquals(Optional.empty(), reactiveClient.getBet(missing));
            Assertions.assertEquals(Optional.empty(), reactiveClient.getBetAsync(missing).blockOptional());
        }
    }

    /**
     * Active ids asked of a path that answers 404 come back as an empty set. Async answers other
     * than 200 give their connection back: with a pool of one, each next call still gets it.
     */
    @Test
    void answersOtherThan200() {
        // The extra /missing prefix makes every client call go to a path the service does not
        // have.
        String missingPath = "http://localhost:" + port + "/missing";
        // Both clients give back an empty set for the 404 rather than throwing.
        Assertions.assertEquals(Set.of(), new BetsRepositoryHttpClient(missingPath, 5000).findActiveBookmakerEventIds(List.of(3001L)));
        Assertions.assertEquals(Set.of(), new ReactiveBetsRepositoryHttpClient(missingPath, 5000).findActiveBookmakerEventIds(List.of(3001L)));

        // One connection and a 2 s acquire timeout: if a non-200 answer kept the connection, the
        // next call would time out waiting for it.
        ConnectionProvider oneConnection = ConnectionProvider.builder("one").maxConnections(1)
                .pendingAcquireTimeout(Duration.ofSeconds(2)).build();
        // This constructor takes the WebClient and the java.net.http client to use, so the
        // single-connection pool can be injected.
        ReactiveBetsRepositoryHttpClient onePool = new ReactiveBetsRepositoryHttpClient("http://localhost:" + port,
                WebClient.builder().clientConnector(new ReactorClientHttpConnector(HttpClient.create(oneConnection))).build(),
                java.net.http.HttpClient.newHttpClient());
        // Each of the three rounds makes a 404 call and a 500 call, so a connection kept by any of
        // them stops the next call.
        for (int i = 0; i < 3; ++i) {
            Assertions.assertEquals(Optional.empty(), onePool.getBetAsync(UNKNOWN_BET_ID).blockOptional());
            // Neither lower bound: the service answers 500.
            Mono<List<ApiBetDto>> refused = onePool.findFreshBetsAsync(null, null, null, null, null, null, null, null, null);
            // The thrown error's message carries the status code 500.
            Assertions.assertTrue(Assertions.assertThrows(RuntimeException.class, refused::block).getMessage().contains("HTTP response code: 500"));
        }
        // Releases the pool built for this test.
        oneConnection.dispose();
    }

    @Test
    void findCalls() {
        // Both bets of 3001 are returned.
        List<ApiBetDto> bets = client.findBetsByBookmakerEventId(List.of(3001L));
        Assertions.assertEquals(Set.of(21, 22), betCombinationIds(bets));
        assertReactiveSame(bets, reactiveClient.findBetsByBookmakerEventId(List.of(3001L)),
                reactiveClient.findBetsByBookmakerEventIdAsync(List.of(3001L)));

        String id = bets.get(0).id;
        // The unknown id is dropped, and only the stored bet comes back.
        List<ApiBetDto> byIds = client.findBetsByIds(List.of(id, UNKNOWN_BET_ID));
        Assertions.assertEquals(List.of(id), byIds.stream().map(bet -> bet.id).collect(Collectors.toList()));
        assertReactiveSame(byIds, reactiveClient.findBetsByIds(List.of(id, UNKNOWN_BET_ID)),
                reactiveClient.findBetsByIdsAsync(List.of(id, UNKNOWN_BET_ID)));

        // 3999 was never stored, so only the two seeded bookmaker events are active.
        Set<Long> active = client.findActiveBookmakerEventIds(List.of(3001L, 3002L, 3999L));
        Assertions.assertEquals(Set.of(3001L, 3002L), active);
        assertReactiveSame(active, reactiveClient.findActiveBookmakerEventIds(List.of(3001L, 3002L, 3999L)),
                reactiveClient.findActiveBookmakerEventIdsAsync(List.of(3001L, 3002L, 3999L)));

        // Only Sbobet carries the prematch bit 128, so Betfair's bets are not arbable.
        List<ApiBetDto> byEvent = client.findBetsByEventId(List.of(EVENT_ID));
        Assertions.assertEquals(Set.of(Bookmaker.Sbobet.id), bookmakerIds(byEvent));
        // Only the two bets of Sbobet's 3001 are returned.
        Assertions.assertEquals(2, byEvent.size());
        assertReactiveSame(byEvent, reactiveClient.findBetsByEventId(List.of(EVENT_ID)),
                reactiveClient.findBetsByEventIdAsync(List.of(EVENT_ID)));

        // The same arbable filter applies when asking by bookmaker event.
        List<ApiBetDto> arbable = client.findArbableBetsByBookmakerEventId(List.of(3001L, 3002L));
        Assertions.assertEquals(Set.of(Bookmaker.Sbobet.id), bookmakerIds(arbable));
        assertReactiveSame(arbable, reactiveClient.findArbableBetsByBookmakerEventId(List.of(3001L, 3002L)),
                reactiveClient.findArbableBetsByBookmakerEventIdAsync(List.of(3001L, 3002L)));

        // Asking with a bookmaker set returns Betfair's combination-21 bet, even though the
        // arbable calls above left Betfair's bets out.
        List<ApiBetDto> sameOfBetfair = client.findSameBets(EVENT_ID, Set.of(Bookmaker.Betfair.id), Set.of(21), (short) 0);
        Assertions.assertEquals(Set.of(Bookmaker.Betfair.id), bookmakerIds(sameOfBetfair));
        assertReactiveSame(sameOfBetfair, reactiveClient.findSameBets(EVENT_ID, Set.of(Bookmaker.Betfair.id), Set.of(21), (short) 0),
                reactiveClient.findSameBetsAsync(EVENT_ID, Set.of(Bookmaker.Betfair.id), Set.of(21), (short) 0));

        // Without a bookmaker set, combination 21 at period 0 comes from both bookmakers.
        List<ApiBetDto> same = client.findSameBets(EVENT_ID, Set.of(21), (short) 0);
        Assertions.assertEquals(Set.of(Bookmaker.Sbobet.id, Bookmaker.Betfair.id), bookmakerIds(same));
        assertReactiveSame(same, reactiveClient.findSameBets(EVENT_ID, Set.of(21), (short) 0),
                reactiveClient.findSameBetsAsync(EVENT_ID, Set.of(21), (short) 0));

        // Period 1 and combination 22 pick the lay total bet of 3001.
        List<ApiBetDto> byCombination = client.findBetsByBookmakerEventPeriodBetcombination(3001, (short) 1, 22);
        Assertions.assertEquals(Set.of(22), betCombinationIds(byCombination));
        assertReactiveSame(byCombination, reactiveClient.findBetsByBookmakerEventPeriodBetcombination(3001, (short) 1, 22),
                reactiveClient.findBetsByBookmakerEventPeriodBetcombinationAsync(3001, (short) 1, 22));
    }

    /**
     * By Kafka offset the whole store is scanned; by a recent message time the updates log is
     * read.
     */
    @Test
    void findFreshBets() {
        // From Kafka offset 0 with these arguments, the result is the two combination-21 bets, one
        // per bookmaker event; the lay bet 22 is not among them.
        List<ApiBetDto> back = client.findFreshBets(0L, null, null, null, null, true, null, null, null);
        Assertions.assertEquals(Set.of(21), betCombinationIds(back));
        Assertions.assertEquals(2, back.size());
        assertReactiveSame(back, reactiveClient.findFreshBets(0L, null, null, null, null, true, null, null, null),
                reactiveClient.findFreshBetsAsync(0L, null, null, null, null, true, null, null, null));

        // From seededAt, with the fourth argument set to Sbobet, both bets of 3001 come back.
        List<ApiBetDto> recentOfSbobet = client.findFreshBets(null, seededAt, null, Bookmaker.Sbobet.id, null, null, null, null, null);
        Assertions.assertEquals(Set.of(21, 22), betCombinationIds(recentOfSbobet));
        assertReactiveSame(recentOfSbobet, reactiveClient.findFreshBets(null, seededAt, null, Bookmaker.Sbobet.id, null, null, null, null, null),
                reactiveClient.findFreshBetsAsync(null, seededAt, null, Bookmaker.Sbobet.id, null, null, null, null, null));
    }

    private static <T> void assertReactiveSame(T expected, T reactive, Mono<? extends T> async) {
        // The reactive client's blocking answer and its async answer, once blocked on, must both
        // equal the blocking client's answer.
        Assertions.assertEquals(expected, reactive);
        Assertions.assertEquals(expected, async.block());
    }

    private static Set<Integer> betCombinationIds(List<ApiBetDto> bets) {
        return bets.stream().map(bet -> bet.betCombinationId).collect(Collectors.toSet());
    }

    private static Set<Short> bookmakerIds(List<ApiBetDto> bets) {
        return bets.stream().map(bet -> bet.bookmakerId).collect(Collectors.toSet());
    }
}
