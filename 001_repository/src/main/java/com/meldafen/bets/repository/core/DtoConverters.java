/*
 * Shared converters that turn a Bet into one of two API shapes. BET flattens the bet's id, spec,
 * data and bookmaker event into an ApiBetDto, while BET_DISPLAY keeps only the period, the
 * market-and-bet type and its parameter. Both inherit list conversion from the default method of
 * GenericDtoConverter. The converters keep no state, so the static instances can be shared, and
 * the private constructor means the class only holds these constants.
 */
package com.meldafen.bets.repository.core;

import com.meldafen.bets.repository.api.ApiBetDto;
import com.meldafen.bets.repository.api.BetDisplayDto;
import com.meldafen.bets.repository.domain.Bet;

public class DtoConverters {
    public static final BetDtoConverter BET = new BetDtoConverter();
    public static final BetDisplayDtoConverter BET_DISPLAY = new BetDisplayDtoConverter();

    private DtoConverters() { }

    public static class BetDtoConverter implements GenericDtoConverter<Bet, ApiBetDto> {
        @Override
        public ApiBetDto toDto(Bet bet) {
            // Arguments are positional, so their order must match ApiBetDto's constructor. The
            // first argument is always byte 1, each boolean becomes byte 1 or 0, and betId is also
            // passed in its toString form. A null betId, betSpec, betData or bookmakerEvent throws
            // NullPointerException.
            return new ApiBetDto(
                    (byte) 1,

                    bet.betId.toString(),
                    bet.betId.bookmakerEventId,
                    bet.bookmakerEvent.eventId,
                    bet.bookmakerEvent.bookmakerId,
                    bet.betId.betSpec.period,
                    bet.betData.betCombinationId,

                    bet.betData.koef,
                    bet.betData.directLink,
                    bet.betData.commission,
                    bet.betData.koefLay,

                    (byte) (bet.betId.betSpec.isLay ? 1 : 0),
                    bet.betData.marketDepth,
                    bet.betData.diff,
                    (byte) (bet.betData.isOriginal ? 1 : 0),

                    bet.betId.betSpec.marketAndBetType,
                    bet.betId.betSpec.marketAndBetTypeParam,
                    bet.betId.betSpec.playerId1,
                    bet.betId.betSpec.playerId2,

                    bet.bookmakerEvent.currentScore,
                    bet.bookmakerEvent.homeScore,
                    bet.bookmakerEvent.awayScore,

                    (byte) (bet.bookmakerEvent.swapTeams ? 1 : 0),
                    (byte) (bet.bookmakerEvent.isLive ? 1 : 0),
                    bet.bookmakerEvent.lastScanFinishedEventTime,
                    bet.bookmakerEvent.lastProcessedMessageBrokerReceiveTime,

                    bet.betData.lastUpdateKafkaMessageOffset,
                    bet.betData.koefLastModifiedAt
            );
        }
    }

    public static class BetDisplayDtoConverter implements GenericDtoConverter<Bet, BetDisplayDto> {
        @Override
        public BetDisplayDto toDto(Bet bet) {
            // The last argument is always 0.
            return new BetDisplayDto(bet.betId.betSpec.period, bet.betId.betSpec.marketAndBetType, bet.betId.betSpec.marketAndBetTypeParam, 0);
        }
    }
}
