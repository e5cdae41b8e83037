/*
 * Applies each consumed EventUpdateDto to BetsRepository and records delivery statistics for
 * monitoring. The listener thread writes the offset and timestamp fields after each message. Two
 * gauges registered in the constructor read those fields when metrics are collected, which is why
 * they are volatile. Messages of any other AbstractDto type are dropped without being counted or
 * changing any state. A travel time over 3 s from scan finish to broker counts as abnormal, and
 * its logging is throttled.
 */
package com.meldafen.bets.repository.messaging;

import com.meldafen.bets.repository.core.Time;
import com.meldafen.bets.repository.messaging.dto.AbstractDto;
import com.meldafen.bets.repository.messaging.dto.EventUpdateDto;
import com.meldafen.bets.repository.service.BetsRepository;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class EventsProcessor {

    private static final Logger log = LoggerFactory.getLogger(EventsProcessor.class);

    private final BetsRepository betsRepository;

    private final Counter counterProcessedMessages;
    private final Counter counterAbnormalMessages;

    /**
     * -1 means no message has been consumed yet, and both gauges report -1 until one arrives.
     */
    public volatile long firstConsumedMessageOffset = -1L;
    public volatile long firstConsumedMessageTimestamp = -1L;
    public volatile long lastConsumedMessageOffset = -1L;
    public volatile long lastConsumedMessageBrokerTimestamp = -1L;
    public volatile long lastConsumedMessageLocalTimestamp = -1L;
    public volatile long lastConsumedMessageProducedTimestamp = -1L;

    /**
     * This starts at construction time, so an abnormal message in the first 10 s after startup is
     * counted but not logged.
     */
    private long lastAbnormalMessageReported = Time.now();

    public EventsProcessor(MeterRegistry meterRegistry,
                           BetsRepository betsRepository
    ) {
        this.betsRepository = betsRepository;
        // Seconds since the broker timestamp of the last consumed message. For example, now 10,500
        // with a broker timestamp of 10,000 gives 0.5.
        Gauge.builder("kafka_consumer_latency", () ->
                lastConsumedMessageBrokerTimestamp < 0 ? -1 :
                (Time.now() - lastConsumedMessageBrokerTimestamp) * 0.001f
        ).description("Time since last processed message").register(meterRegistry);
        // Broker timestamp minus scanFinishedTime of the last message, in seconds. The result is
        // negative if the producer's clock runs ahead of the broker's.
        Gauge.builder("kafka_producer_latency", () ->
                lastConsumedMessageProducedTimestamp < 0 ? -1 :
                        (lastConsumedMessageBrokerTimestamp - lastConsumedMessageProducedTimestamp) * 0.001f
        ).description("Message travel time from producer to broker").register(meterRegistry);
        counterProcessedMessages = Counter.builder("kafka_consumer_processed_messages_count")
                .description("Messages processed").register(meterRegistry);
        counterAbnormalMessages = Counter.builder("kafka_consumer_abnormal_messages_count")
                .description("Messages abnormal messages processed").register(meterRegistry);

    }

    public void onMessageReceived(long offset, long timestamp, AbstractDto message) {
        if (message instanceof EventUpdateDto) {
            EventUpdateDto msg = (EventUpdateDto) message;

            // The repository is updated before the counters and offsets. If it throws, this
            // message is not counted and the last offset stays at the previous message.
            betsRepository.processBookmakerEventBatchUpdate(offset, timestamp, msg);
            counterProcessedMessages.increment();

            lastConsumedMessageOffset = offset;
            lastConsumedMessageBrokerTimestamp = timestamp;
            lastConsumedMessageProducedTimestamp = msg.scanFinishedTime;
            lastConsumedMessageLocalTimestamp = Time.now();
            if (firstConsumedMessageOffset < 0) {
                firstConsumedMessageOffset = offset;
                firstConsumedMessageTimestamp = timestamp;
            }
            long msgTravelTime = timestamp - msg.scanFinishedTime;
            // The threshold is in milliseconds. For example, a broker timestamp of 5,000 and a
            // scanFinishedTime of 1,500 give 3,500, which is abnormal.
            if (msgTravelTime > 3000) {
                counterAbnormalMessages.increment();
                // At most one log line per 10 s: after a report at 20,000, the next one is logged
                // only once now exceeds 30,000. Suppressed messages are still counted.
                if (lastAbnormalMessageReported + 10000 < Time.now()) {
                    lastAbnormalMessageReported = Time.now();
                    log.error(
                            "Too long (>3sec) message travel time to kafka broker. " +
                                    "msgTravelTime=" + msgTravelTime +
                                    "; message timetamp=" + timestamp +
                                    "; now=" + Time.now() +
                                    "; message=" + message.toString()
                    );
                }
            }
        }
    }

}
