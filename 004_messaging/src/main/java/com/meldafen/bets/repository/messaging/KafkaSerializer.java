/*
 * Connects Kafka's serializer and deserializer interfaces to Kryo, so any AbstractDto can travel
 * as a byte array. Both directions use the calling thread's Kryo from one MessagingSerializer.
 * That Kryo writes or reads a class id together with the object, so sender and receiver need the
 * same registrations.
 */
package com.meldafen.bets.repository.messaging;

import com.meldafen.bets.repository.messaging.dto.AbstractDto;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.Arrays;
import java.util.Map;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serializer;

public class KafkaSerializer implements Serializer<AbstractDto>, Deserializer<AbstractDto> {


    MessagingSerializer serializer = new MessagingSerializer();

    public KafkaSerializer() {
    }

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
    }

    @Override
    public AbstractDto deserialize(String topic, byte[] data) {
        Kryo kryo = serializer.getSerializer();
        try {
            // readClassAndObject reads the registered class id first and rebuilds that type; the
            // result is then cast to AbstractDto.
            return (AbstractDto) kryo.readClassAndObject(new Input(data));
        } catch (Exception e) {
            // Any failure, including a failed cast, is rethrown unchecked with the raw bytes in
            // the message.
            throw new RuntimeException("Failed to deserialize message: " + Arrays.toString(data), e);
        }
    }

    @Override
    public byte[] serialize(String topic, AbstractDto data) {
        Kryo kryo = serializer.getSerializer();
        // The buffer starts at 100 bytes, and a maximum of -1 lets it grow without limit, so a
        // larger DTO does not overflow it.
        Output output = new Output(
                100,
                -1);
        kryo.writeClassAndObject(output, data);
        return output.toBytes();
    }

    @Override
    public void close() {
    }
}
