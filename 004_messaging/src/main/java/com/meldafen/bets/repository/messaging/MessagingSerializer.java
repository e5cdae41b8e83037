/*
 * Keeps one Kryo per thread, because a Kryo instance is not thread-safe. Each instance is set up
 * with the same fixed class ids, so bytes written on one thread or process read back on another.
 */
package com.meldafen.bets.repository.messaging;

import com.meldafen.bets.repository.messaging.dto.BetDataDto;
import com.meldafen.bets.repository.messaging.dto.BetSpecDto;
import com.meldafen.bets.repository.messaging.dto.BetUpdateDto;
import com.meldafen.bets.repository.messaging.dto.EventUpdateDto;
import com.meldafen.config.statical.MarketAndBetType;
import com.esotericsoftware.kryo.Kryo;

import java.util.ArrayList;
import java.util.Collections;

public class MessagingSerializer {

    /**
     * These ids are part of the wire format: changing or reusing one breaks reading any message
     * written under the old mapping.
     */
    ThreadLocal<Kryo> serializerHolder = ThreadLocal.withInitial(() -> {
        Kryo kryo = new Kryo();
        kryo.register(Collections.singletonList("").getClass(),9); // the builder's one-bet list
        kryo.register(ArrayList.class,10);
        kryo.register(BetUpdateDto.class,20);
        kryo.register(BetSpecDto.class, 21);
        kryo.register(BetDataDto.class, 22);

        // MarketAndBetType gets its own serializer, so only its id is sent.
        kryo.register(MarketAndBetType.class,new MarketAndBetTypeSerializer(), 23);
        kryo.register(EventUpdateDto.class, 24);

        return  kryo;
    });

    public Kryo getSerializer() {
        return serializerHolder.get();
    }
}
