/*
 * Supplies per-thread Kryo instances with a fixed class registration, used to decode the API's
 * binary responses.
 */
package com.meldafen.bets.repository.api;

import com.esotericsoftware.kryo.Kryo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;

public class RestApiKryoSerializer {

    /**
     * Kryo instances are not thread-safe, so each thread builds its own on first get(); decoding
     * resolves classes by these ids, so they must match the encoder's.
     */
    ThreadLocal<Kryo> serializerHolder = ThreadLocal.withInitial(() -> {
        final Kryo kryo = new Kryo();

        kryo.register(Collections.singletonList("").getClass(), 9);
        kryo.register(ArrayList.class, 10);
        kryo.register(LinkedHashMap.class, 11);
        kryo.register(Date.class, 12);

        kryo.register(ApiBetDto.class, 20);

        return kryo;
    });

    public Kryo getSerializer() {
        return serializerHolder.get();
    }
}
