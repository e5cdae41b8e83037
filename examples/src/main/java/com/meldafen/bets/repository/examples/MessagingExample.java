/*
 * Builds one soccer event update from Sbobet carrying three bets and publishes it to a Kafka
 * topic, with KafkaSerializer writing the value. main builds each bet with bet(), wraps the list
 * in an EventUpdateDto, then sends it and waits for the result before closing the producer.
 * ApiExample reads BOOKMAKER_EVENT_ID from here to query the same event back.
 */
package com.meldafen.bets.repository.examples;

import com.meldafen.bets.repository.messaging.KafkaSerializer;
import com.meldafen.bets.repository.messaging.dto.AbstractDto;
import com.meldafen.bets.repository.messaging.dto.BetDataDto;
import com.meldafen.bets.repository.messaging.dto.BetSpecDto;
import com.meldafen.bets.repository.messaging.dto.BetUpdateDto;
import com.meldafen.bets.repository.messaging.dto.EventUpdateDto;
import com.meldafen.config.statical.Bookmaker;
import com.meldafen.config.statical.MarketAndBetType;
import com.meldafen.config.statical.Sport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.IntegerSerializer;

/**
 * Feeds the service as a scanner does: one EventUpdateDto with three bets, sent to the odds
 * updates topic with KafkaSerializer. Arguments: bootstrap address (localhost:9092) and topic
 * (bet_updates).
 */
public class MessagingExample {
    /**
     * ApiExample looks up bets by this id, so both programs must agree on it.
     */
    static final long BOOKMAKER_EVENT_ID = 1001;
    static final long EVENT_ID = 5001;

    public static void main(String[] args) throws Exception {
        String bootstrapAddress = args.length > 0 ? args[0] : "localhost:9092";
        String topic = args.length > 1 ? args[1] : "bet_updates";
        // One timestamp feeds every time field: the update gets now + 3_600_000 (one hour ahead)
        // and now - 500, and each bet's koefLastModifiedAt is now.
        long now = System.currentTimeMillis();

        // The bet list is an ArrayList, one of the list types that MessagingSerializer registers.
        List<BetUpdateDto> bets = new ArrayList<>();
        // Each bet gets a distinct betCombinationId (1, 2, 3).
        bets.add(bet(MarketAndBetType._1X2$P1, 0f, 2.1f, 1, now));
        bets.add(bet(MarketAndBetType._OU$TU, 2.5f, 1.9f, 2, now));
        bets.add(bet(MarketAndBetType._F$F1, -1.5f, 2.05f, 3, now));
        EventUpdateDto update = new EventUpdateDto(BOOKMAKER_EVENT_ID, EVENT_ID, Bookmaker.Sbobet.id, Sport.Soccer.id,
                "0:0", 0, 0, false, false, true, now + 3_600_000L, now - 500, now, bets);

        // The record below carries no key, so only the value serializer is used.
        Map<String, Object> props = Map.of(
                ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapAddress,
                ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, IntegerSerializer.class,
                ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, KafkaSerializer.class);
        try (KafkaProducer<Integer, AbstractDto> producer = new KafkaProducer<>(props)) {
            // get() blocks until the broker acknowledges, so a failed send throws out of main;
            // try-with-resources then closes the producer.
            producer.send(new ProducerRecord<>(topic, update)).get();
        }
        System.out.println("Sent bookmaker event " + BOOKMAKER_EVENT_ID + " with " + bets.size() + " bets to " + topic);
    }

    /**
     * marketDepth -1 and isOriginal true are the same for every bet; only type, param, koef and
     * combination id vary.
     */
    private static BetUpdateDto bet(MarketAndBetType type, float param, float koef, int betCombinationId, long now) {
        return new BetUpdateDto(
                BetSpecDto.builder().marketAndBetType(type).marketAndBetTypeParam(param).build(),
                BetDataDto.builder().koef(koef).betCombinationId(betCombinationId).marketDepth(-1).isOriginal(true)
                        .koefLastModifiedAt(now).build());
    }
}
