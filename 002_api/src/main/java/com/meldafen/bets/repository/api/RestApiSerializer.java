/*
 * Hands each thread its own Kryo instance, built once per thread with the same class
 * registrations, since Kryo is not thread-safe.
 */
package com.meldafen.bets.repository.api;

import com.esotericsoftware.kryo.Kryo;

import java.util.ArrayList;
import java.util.Collections;

public class RestApiSerializer {
    ThreadLocal<Kryo> serializerHolder = new ThreadLocal<Kryo>() {
        @Override
        protected Kryo initialValue() {
            Kryo kryo = new Kryo();
            // Registered IDs replace class names in serialized output, so readers must register
            // the same IDs.
            kryo.register(Collections.singletonList("").getClass(), 9);
            kryo.register(ArrayList.class, 10);
            kryo.register(ApiBetDto.class, 20);
            return kryo;
        }
    };

    public Kryo getSerializer() {
        return serializerHolder.get();
    }
}
