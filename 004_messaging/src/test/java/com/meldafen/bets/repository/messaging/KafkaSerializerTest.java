/*
 * Tests KafkaSerializer round trips and its failure on a bet type it cannot resolve.
 * eventUpdateIsReadBackEqual serializes each form of update and expects an equal object back. The
 * second test builds a producer-side Kryo from MessagingSerializer, swaps only the
 * MarketAndBetType serializer so that it writes an id this side does not know, and expects
 * deserialize to throw with a message naming that id. One serializer instance does both
 * directions.
 */
package com.meldafen.bets.repository.messaging;

import com.meldafen.bets.repository.messaging.dto.AbstractDto;
import com.meldafen.bets.repository.messaging.dto.BetDataDto;
import com.meldafen.bets.repository.messaging.dto.BetSpecDto;
import com.meldafen.bets.repository.messaging.dto.BetUpdateDto;
import com.meldafen.bets.repository.messaging.dto.EventUpdateDto;
import com.meldafen.config.statical.MarketAndBetType;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class KafkaSerializerTest {
    static final String TOPIC = "bet_updates";

    /**
     * One instance both serializes and deserializes, as producer and consumer would.
     */
    KafkaSerializer serializer = new KafkaSerializer();

    /**
     * Every bet list that a producer sends: the ArrayList of the 14-argument constructor and the
     * builder's lists of one bet, of two and, for an inactive event, of none.
     */
    @Test
    void eventUpdateIsReadBackEqual() {
        List<BetUpdateDto> bets = new ArrayList<>(List.of(
                bet(MarketAndBetType._F$F1, -1.5f, 3.25f),
                bet(MarketAndBetType._OU$TU, 2.5f, 1.9f)));
        // One field is passed as null, so the round trip must keep nulls as well.
        EventUpdateDto withList = new EventUpdateDto(10L, 20L, (short) 1, (short) 2, "1:0", 1, null,
                true, true, true, 1000L, 100L, 200L, bets);
        EventUpdateDto withOneBet = EventUpdateDto.builder().bookmakerEventId(11L).active(true)
                .betUpdate(bet(MarketAndBetType._1X2$P1, 0f, 2.2f)).build();

        EventUpdateDto withTwoBets = EventUpdateDto.builder().bookmakerEventId(12L).active(true)
                .betUpdate(bet(MarketAndBetType._1X2$P1, 0f, 2.2f)).betUpdate(bet(MarketAndBetType._DC$_1X, 0f, 1.3f)).build();
        // The builder is given no bets, covering the empty list of an inactive event.
        EventUpdateDto inactive = EventUpdateDto.builder().bookmakerEventId(13L).build();

        for (EventUpdateDto update : List.of(withList, withOneBet, withTwoBets, inactive)) {
            // Each update must come back equal to the one written.
            Assertions.assertEquals(update, serializer.deserialize(TOPIC, serializer.serialize(TOPIC, update)));
        }
    }

    @Test
    void unknownMarketAndBetTypeIdFailsTheMessage() {
        // A producer whose catalogue has an id that this side lacks.
        Kryo producerKryo = new MessagingSerializer().getSerializer();
        // Registering again under id 23 keeps MarketAndBetType's class id but replaces its
        // serializer, so only the written id changes.
        producerKryo.register(MarketAndBetType.class, new MarketAndBetTypeSerializer() {
            @Override
            public void write(Kryo kryo, Output output, MarketAndBetType object) {
                output.writeShort(Short.MAX_VALUE);
            }
        }, 23);
        // 100 bytes at first and no maximum, so the buffer grows as needed.
        Output output = new Output(100, -1);
        AbstractDto update = EventUpdateDto.builder().active(true).betUpdate(bet(MarketAndBetType._1X2$P1, 0f, 2.2f)).build();
        // Written with its class, as deserialize expects to read it.
        producerKryo.writeClassAndObject(output, update);

        // The failure arrives wrapped; its cause carries the message about the unresolved id.
        RuntimeException e = Assertions.assertThrows(RuntimeException.class, () -> serializer.deserialize(TOPIC, output.toBytes()));
        Assertions.assertTrue(e.getCause().getMessage().contains("Can't resolve MarketAndBetType id=" + Short.MAX_VALUE));
    }

    /**
     * Every test bet uses period 1 and is a lay bet, so only type, parameter and koef differ.
     */
    private static BetUpdateDto bet(MarketAndBetType type, float param, float koef) {
        return new BetUpdateDto(
                BetSpecDto.builder().marketAndBetType(type).marketAndBetTypeParam(param).period((short) 1).isLay(true).build(),
                BetDataDto.builder().koef(koef).directLink("link").betCombinationId(7).koefLastModifiedAt(123L).build());
    }
}
