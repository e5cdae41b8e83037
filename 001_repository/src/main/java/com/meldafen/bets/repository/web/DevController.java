/*
 * Development endpoints, not registered under the prodstage profile. They let a caller push an
 * event update straight into the repository and read back the result, or clear the repository.
 */
package com.meldafen.bets.repository.web;

import com.meldafen.bets.repository.api.ApiBetDto;
import com.meldafen.bets.repository.core.DtoConverters;
import com.meldafen.bets.repository.domain.Bet;
import com.meldafen.bets.repository.messaging.dto.EventUpdateDto;
import com.meldafen.bets.repository.service.BetsRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@Profile("!prodstage")
@RestController
public class DevController {

    @Autowired
    BetsRepository betsRepository;

    @PostMapping("/bets")
    List<ApiBetDto> processBetUpdate(@RequestBody EventUpdateDto eventUpdate) {
        // The update is applied with offset 0. The same event's bets are then read back with no
        // predicates, so the caller sees the stored state.
        betsRepository.processBookmakerEventBatchUpdate(0L, eventUpdate);
        List<Bet> bets = betsRepository.getBetsByBookmakerEventIds(
                List.of(eventUpdate.bookmakerEventId), null, null);
        return DtoConverters.BET.toDto(bets);
    }
    @DeleteMapping("/bets")
    void clearBets() {
        betsRepository.clear();
    }
}
