/*
 * Serves bet queries under /bets, and Micrometer times each one with the listed percentiles. Most
 * handlers pass event ids plus two optional predicates to BetsRepository: one tests the bookmaker
 * event, the other each bet-spec and bet-data entry. The matched Bet objects are then converted to
 * ApiBetDto or reduced to sets of ids. Market ids and arbable bookmakers come from the
 * configuration returned by configService.i(). The stats handler adds consumer progress read from
 * EventsProcessor.
 */
package com.meldafen.bets.repository.web;

import com.meldafen.bets.repository.api.ApiBetDto;
import com.meldafen.bets.repository.api.BetDisplayDto;
import com.meldafen.bets.repository.api.StatsDto;
import com.meldafen.bets.repository.config.BookmakerConfiguration;
import com.meldafen.bets.repository.config.ConfigService;
import com.meldafen.bets.repository.config.MarketAndBetTypeConfiguration;
import com.meldafen.bets.repository.core.DtoConverters;
import com.meldafen.bets.repository.core.Time;
import com.meldafen.bets.repository.domain.Bet;
import com.meldafen.bets.repository.messaging.EventsProcessor;
import com.meldafen.bets.repository.service.BetsRepository;

import io.micrometer.core.annotation.Timed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/bets")
@Timed(percentiles = {0.5, 0.75, 0.9, 0.99, 0.999} )
public class BetsController {

    @Autowired
    BetsRepository betsRepository;

    @Autowired
    EventsProcessor eventsProcessor; //for stats

    @Autowired
    ConfigService configService;

    @GetMapping("/find_by_bookmaker_event_id/{bookmakerEventIds}")
    List<ApiBetDto> findBetsByBookmakerEventIds(@PathVariable List<Long> bookmakerEventIds) {
        // Ids arrive comma-separated in the path, for example .../11,12. Null is passed in place
        // of both the bookmaker-event predicate and the per-bet predicate.
        List<Bet> bets = betsRepository.getBetsByBookmakerEventIds(bookmakerEventIds, null, null);
        return DtoConverters.BET.toDto(bets);
    }

    @PostMapping("/find_unique_market_and_bet_type_ids")
    String findUniqueMarketAndBetTypeIds(@RequestParam List<Long> bookmakerEventIds) {
        Set<Short> result = new HashSet<>();
        // Only the marketAndBetType of each visited entry is kept, and the set drops repeats.
        // Entries of types 5, 5 and 7 yield "5" and "7" joined by a comma, in no guaranteed order.
        betsRepository.processBetsByBookmakerEventIds(bookmakerEventIds.iterator(), null, betSpecBetDataEntry -> {
           result.add((betSpecBetDataEntry.getKey().marketAndBetType));
        });
        return result.stream().map(Object::toString).collect(Collectors.joining(","));
    }
    @PostMapping("/find_by_bookmaker_event_id_and_market_and_bet_type")
    List<ApiBetDto> findBetsByBookmakerEventIdsAndMarketAndBetTypes(@RequestParam Set<Long> bookmakerEventIds,
                                                                    @RequestParam Set<Short> marketAndBetTypeIds) {
        // The short key is boxed to Short before contains, which matches the Set<Short> bound from
        // the request. The filtering therefore runs inside the repository rather than after
        // conversion.
        List<Bet> bets = betsRepository.getBetsByBookmakerEventIds(bookmakerEventIds, null, betSpecBetDataEntry -> {
            return marketAndBetTypeIds.contains(betSpecBetDataEntry.getKey().marketAndBetType);
        });
        return DtoConverters.BET.toDto(bets);
    }

    @PostMapping("/find_bet_display_by_bookmaker_event_id_and_market_and_bet_type")
    Set<BetDisplayDto> findBetDisplayByBookmakerEventIdsAndMarketAndBetTypes(@RequestParam Set<Long> bookmakerEventIds,
                                                                    @RequestParam Set<Short> marketAndBetTypeIds) {

        List<Bet> bets = betsRepository.getBetsByBookmakerEventIds(bookmakerEventIds, null, betSpecBetDataEntry -> {
            return marketAndBetTypeIds.contains(betSpecBetDataEntry.getKey().marketAndBetType);
        });

        // Bets whose display DTOs are equal collapse into one map key. compute starts a new key at
        // 1 and adds one per repeat, so three bets giving DTOs A, A and B end as A=2 and B=1.
        Map<BetDisplayDto, Integer> grouped = new HashMap<>();
        for(Bet bet: bets) {
            BetDisplayDto displayBet = DtoConverters.BET_DISPLAY.toDto(bet);
            grouped.compute(displayBet, (betDisplayDto, oldCount) -> oldCount == null ? 1 : (oldCount + 1));
        }

        for (Map.Entry<BetDisplayDto, Integer> betDisplayDtoIntegerEntry : grouped.entrySet()) {
            // The tally is copied onto the DTO itself because only the key set is returned and the
            // counts map is discarded.
            betDisplayDtoIntegerEntry.getKey().count = betDisplayDtoIntegerEntry.getValue();
        }

        return grouped.keySet();
    }

    @PostMapping("/find_active_bookmaker_event_ids")
    public List<Long> activeBookmakerEventIdsBatched(@RequestParam Set<Long> bookmakerEventIds) {
        // The repository result is copied into an ArrayList so the response is always a list,
        // whatever collection the repository returns.
        return new ArrayList<>(betsRepository.getActiveBookmakerEventIds(bookmakerEventIds));
    }

    @GetMapping("/find_by_bookmakerevent_period_betcombination/{bookmakerEventId}/{periodId}/{betCombinationId}")
    List<ApiBetDto> findBetsByBookmakerEventIds(@PathVariable Long bookmakerEventId, @PathVariable short periodId, @PathVariable int betCombinationId) {
        // This handler shares its Java name with the one above but takes a single event. The
        // predicate keeps an entry only when its period matches and its bet data has the requested
        // betCombinationId.
        List<Bet> bets = betsRepository.getBetsByBookmakerEventIds(Collections.singleton(bookmakerEventId),
                null,
                betSpecBetDataEntry -> betSpecBetDataEntry.getKey().period == periodId &&
                        betSpecBetDataEntry.getValue().betCombinationId == betCombinationId);
        return DtoConverters.BET.toDto(bets);
    }

    @PostMapping("/find_period_ids_by_bookmaker_event_ids")
    Set<Short> findPeriodIdsByBookmakerEventIds(@RequestParam Set<Long> bookmakerEventIds) {
        List<Bet> bets = betsRepository.getBetsByBookmakerEventIds(bookmakerEventIds, null, null);
        Set<Short> result = new HashSet<>(); //hashset of wrapper classes to count the union
        for (Bet bet : bets) {
            // Each bet contributes its period, so bets across two events with periods 1, 1 and 2
            // return {1, 2}.
            result.add(bet.betId.betSpec.period);
        }
        return result;
    }
    @PostMapping("/find_market_ids_by_bookmaker_event_ids")
    Set<Short> findMarketIdsByBookmakerEventIds(@RequestParam Set<Long> bookmakerEventIds) {
        List<Bet> bets = betsRepository.getBetsByBookmakerEventIds(bookmakerEventIds, null, null);
        Set<Short> result = new HashSet<>(); //hashset of wrapper classes to count the union
        for (Bet bet : bets) {
            short marketAndBetType = bet.betId.betSpec.marketAndBetType;
            // The configuration is looked up again for every bet. A marketAndBetType missing from
            // the configuration is skipped rather than failing, so its bets add no market id.
            MarketAndBetTypeConfiguration marketAndBetTypeConfig = configService.i().marketAndBetTypes.get(marketAndBetType);
            if (marketAndBetTypeConfig != null) {
                result.add(marketAndBetTypeConfig.marketId);
            }
        }
        return result;
    }

    @PostMapping("/find_market_ids_by_bookmaker_event_ids_and_period_id")
    Set<Short> findMarketIdsByBookmakerEventIdsAndPeriodId(@RequestParam Set<Long> bookmakerEventIds, @RequestParam short periodId) {
        // The period filtering happens in the repository predicate, so only the mapping to market
        // ids is done here.
        List<Bet> bets = betsRepository.getBetsByBookmakerEventIds(bookmakerEventIds, null, betSpecBetDataEntry -> {
            return betSpecBetDataEntry.getKey().period == periodId;
        });
        Set<Short> result = new HashSet<>(); //hashset of wrapper classes to count the union
        for (Bet bet : bets) {
            short marketAndBetType = bet.betId.betSpec.marketAndBetType;
            MarketAndBetTypeConfiguration marketAndBetTypeConfig = configService.i().marketAndBetTypes.get(marketAndBetType);
            if (marketAndBetTypeConfig != null) {
                result.add(marketAndBetTypeConfig.marketId);
            }
        }
        return result;
    }

    @PostMapping("/find_period_ids_by_bookmaker_event_ids_and_market_id")
    Set<Short> findPeriodIdsByBookmakerEventIdsAndMarketId(@RequestParam Set<Long> bookmakerEventIds, @RequestParam short marketId) {
        List<Bet> bets = betsRepository.getBetsByBookmakerEventIds(bookmakerEventIds, null, betSpecBetDataEntry -> {
            // The market check runs for each entry inside the repository, repeating the
            // configuration lookup each time. Entries whose marketAndBetType is unknown to the
            // configuration are dropped.
            MarketAndBetTypeConfiguration marketAndBetTypeConfiguration = configService.i().marketAndBetTypes.get(betSpecBetDataEntry.getKey().marketAndBetType);
            return ( marketAndBetTypeConfiguration != null && marketAndBetTypeConfiguration.marketId == marketId);
        });
        Set<Short> result = new HashSet<>(); //hashset of wrapper classes to count the union
        for (Bet bet : bets) {
            result.add(bet.betId.betSpec.period);
        }
        return result;
    }

    @GetMapping("/find_arbable_by_bookmaker_event_id/{bookmakerEventIds}")
    List<ApiBetDto> findArbableBetsByEventId(@PathVariable List<Long> bookmakerEventIds) {
        // An event passes only if its bookmaker is in the configuration and the bookmaker's
        // settings mask has the arbable bit for the current mode. In live mode the live bit is
        // tested, otherwise the prematch bit, and no per-bet predicate is given.
        List<Bet> bets = betsRepository.getBetsByBookmakerEventIds(bookmakerEventIds, bookmakerEvent -> {
            BookmakerConfiguration bk = configService.i().bookmakers.get(bookmakerEvent.bookmakerId);
            if (bk == null) return false;
            return (bk.bkSettingsBitMask & (configService.i().isLive ? BookmakerConfiguration.ARBABLE_LIVE_BITMASK : BookmakerConfiguration.ARBABLE_PREMATCH_BITMASK)) > 0;
        } , null);
        return DtoConverters.BET.toDto(bets);
    }

    @GetMapping("/get_by_id/{id}")
    ApiBetDto getBet(@PathVariable String id) {
        // Purely numeric ids are refused with 404 before any lookup. "12345" is rejected, while
        // "-1" or "12a" reach the repository because isNumeric accepts digits only.
        if (StringUtils.isNumeric(id)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Invalid (numeric) bet id: " + id);
        }
        Optional<Bet> bet = betsRepository.getBet(id);
        return DtoConverters.BET.toDto(
                bet.orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Unable to find bet by id: " + id))
        );
    }
    @PostMapping("/get_by_id")
    List<ApiBetDto> findBetsByIds(@RequestParam Set<String> ids) {
        // The list is presized to the number of ids, but ids with no stored bet are skipped
        // silently. The result can therefore be shorter and gives no sign of which ids were
        // missing.
        List<ApiBetDto> result = new ArrayList<>(ids.size());
        for (String id: ids) {
            Optional<Bet> bet = betsRepository.getBet(id);
            if (bet.isPresent()) {
                result.add(DtoConverters.BET.toDto(bet.get()));
            }
        }
        return result;
    }

    @GetMapping("/find_by_event_id/{eventIds}")
    List<ApiBetDto> findBetsByEventId(@PathVariable List<Long> eventIds) {
        // This applies the same arbable-bookmaker rule as the bookmaker-event variant, here keyed
        // by event ids through the two-argument getBetsByEventIds.
        List<Bet> bets = betsRepository.getBetsByEventIds(eventIds, bookmakerEvent -> {
            BookmakerConfiguration bk = configService.i().bookmakers.get(bookmakerEvent.bookmakerId);
            if (bk == null) return false;
            return  (bk.bkSettingsBitMask & (configService.i().isLive ? BookmakerConfiguration.ARBABLE_LIVE_BITMASK : BookmakerConfiguration.ARBABLE_PREMATCH_BITMASK))> 0;
        });
        return DtoConverters.BET.toDto(bets);
    }

    @GetMapping("/find_by_betcombination_id/{bcIds}")
    List<ApiBetDto> findBetsByBetCombinationId(@PathVariable Set<Integer> bcIds) {
        // No bookmaker-event predicate is given. Every entry scanAllBets hands to the predicate is
        // kept only if its betCombinationId is in bcIds.
        List<Bet> bets = betsRepository.scanAllBets(null, betSpecBetDataEntry -> {
            return bcIds.contains(betSpecBetDataEntry.getValue().betCombinationId);
        });
        return DtoConverters.BET.toDto(bets);
    }

    @GetMapping("/find_same_bets/{eventId}/{bookmakerIds}/{betCombinationIds}/{periodId}")
    List<ApiBetDto> findSameBets(@PathVariable long eventId, @PathVariable List<Short> bookmakerIds,
                                  @PathVariable List<Integer> betCombinationIds, @PathVariable short periodId) {
        // Path lists become sets, so repeated ids in the URL are collapsed. This route has one
        // more path segment than the next, which lets Spring tell the two overloads apart.
        List<Bet> bets = betsRepository.getSameBets(eventId, new HashSet<>(bookmakerIds), new HashSet<>(betCombinationIds), periodId);
        return DtoConverters.BET.toDto(bets);
    }
    @GetMapping("/find_same_bets/{eventId}/{betCombinationIds}/{periodId}")
    List<ApiBetDto> findSameBets(@PathVariable long eventId,  @PathVariable List<Integer> betCombinationIds, @PathVariable short periodId) {
        // Null stands in for the bookmaker set; that is the only difference from the overload
        // above.
        List<Bet> bets = betsRepository.getSameBets(eventId, null, new HashSet<>(betCombinationIds), periodId);
        return DtoConverters.BET.toDto(bets);
    }

    @GetMapping("/find_bets_by_eventid_bookmakerids_marketid_periodid/{eventId}/{bookmakerIds}/{marketId}/{periodId}")
    List<ApiBetDto> findBetsByEventIdAndExtraConditions(
            @PathVariable long eventId,
            @PathVariable Set<Short> bookmakerIds,
            @PathVariable short marketId,
            @PathVariable short periodId)
    {
        // The bookmaker predicate narrows events first. The bet predicate then rejects other
        // periods before the configuration lookup, and keeps an entry only when its
        // marketAndBetType maps to the requested marketId.
        List<Bet> bets = betsRepository.getBetsByEventIds(
                Collections.singleton(eventId),
                bookmakerEvent -> bookmakerIds.contains(bookmakerEvent.bookmakerId),
                betSpecBetDataEntry -> {
                    if (betSpecBetDataEntry.getKey().period != periodId) return false;
                    MarketAndBetTypeConfiguration marketAndBetTypeConfiguration = configService.i().marketAndBetTypes.get(betSpecBetDataEntry.getKey().marketAndBetType);
                    return marketAndBetTypeConfiguration != null && marketAndBetTypeConfiguration.marketId == marketId;
                }
        );
        return DtoConverters.BET.toDto(bets);
    }

    @PostMapping("/find_fresh")
    List<ApiBetDto> findFreshBets(
            @RequestParam(required = false) Long minKafkaOffset,
            @RequestParam(required = false) Long minMessageTime,
            @RequestParam(required = false) Long minKoefLastModifiedTime,
            @RequestParam(required = false) Short bookmakerId,
            @RequestParam(required = false) Set<Short> sportIds,
            @RequestParam(required = false) Boolean onlyBack,
            @RequestParam(required = false) Boolean onlyMain,
            @RequestParam(required = false) Set<Long> bookmakerEventIds,
            @RequestParam(required = false) Boolean onlyOriginal
    ) {
        // Every filter is optional and passed through unchanged, so an omitted parameter reaches
        // getFreshData as null. What null means there is decided by the repository.
        List<Bet> bets = betsRepository.getFreshData(minKafkaOffset, minMessageTime, minKoefLastModifiedTime, bookmakerId, sportIds, onlyBack, onlyMain, bookmakerEventIds, onlyOriginal);
        return DtoConverters.BET.toDto(bets);
    }

    @GetMapping("/stats")
    StatsDto stats() {
        StatsDto stats = betsRepository.getStats();

        // The repository stats are extended with the consumer's progress, read directly from
        // fields of EventsProcessor.
        stats.lastConsumedMessageBrokerTimestamp = eventsProcessor.lastConsumedMessageBrokerTimestamp;
        stats.lastConsumedMessageLocalTimestamp = eventsProcessor.lastConsumedMessageLocalTimestamp;
        // Lag is the current time minus the last consumed timestamp. With now at 10000 and a
        // broker timestamp of 9400, the diff is 600 ms. Time.now() is called separately for each
        // of the two diffs.
        stats.lastConsumedMessageBrokerTimestampDiffMillis = Time.now() - eventsProcessor.lastConsumedMessageBrokerTimestamp;
        stats.lastConsumedMessageLocalTimestampDiffMillis = Time.now() - eventsProcessor.lastConsumedMessageLocalTimestamp;
        stats.lastConsumedMessageOffset = eventsProcessor.lastConsumedMessageOffset;

        return stats;
    }

    @GetMapping("/bookmaker_event_ids")
    public String activeBookmakerEventIds() {
        // All active bookmaker event ids are returned as one comma-joined string, for example
        // "11,12". The POST variant instead returns a JSON list for a given id set.
        return betsRepository.getActiveBookmakerEventIds().stream().map(Object::toString).collect(Collectors.joining(","));
    }

    @GetMapping("/bookmaker_event_ids/{bookmakerId}")
    public String activeBookmakerEventIds(@PathVariable short bookmakerId) {
        // Same format, limited to one bookmaker through the repository overload that takes its id.
        return betsRepository.getActiveBookmakerEventIds(bookmakerId).stream().map(Object::toString).collect(Collectors.joining(","));
    }


}
