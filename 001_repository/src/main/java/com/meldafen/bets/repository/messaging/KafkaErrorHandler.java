package com.meldafen.bets.repository.messaging;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.errors.RecordDeserializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.listener.BatchErrorHandler;
import org.springframework.kafka.listener.MessageListenerContainer;

/**
 * Logs a batch whose processing failed, with the position of each of its records; the batch is
 * not retried.
 */
public class KafkaErrorHandler implements BatchErrorHandler {

    private static final Logger log = LoggerFactory.getLogger(KafkaErrorHandler.class);

    @Override
    public void handle(Exception thrownException, ConsumerRecords<?, ?> data) {
        StringBuilder records = new StringBuilder();
        if (data != null) {
            for (ConsumerRecord<?, ?> record : data) {
                records.append(record.topic()).append('-').append(record.partition()).append('@').append(record.offset()).append(' ');
            }
        }
        log.error("Failed to process Kafka batch: " + records, thrownException);
    }

    /**
     * A record that can't be deserialized fails before any batch is formed: it is logged and the
     * consumer seeks past it, or every poll would fail on it again.
     */
    @Override
    public void handle(Exception thrownException, ConsumerRecords<?, ?> data, Consumer<?, ?> consumer,
                       MessageListenerContainer container, Runnable invokeListener) {
        handle(thrownException, data);
        if (thrownException instanceof RecordDeserializationException) {
            RecordDeserializationException e = (RecordDeserializationException) thrownException;
            consumer.seek(e.topicPartition(), e.offset() + 1);
        }
    }
}
