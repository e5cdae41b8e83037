/*
 * Receives batches of AbstractDto records from the bet-update topic and passes each one to
 * EventsProcessor with its offset and broker timestamp. After each batch it adds the wall time
 * spent to one counter and the growth in the thread's CPU time to another. prevCpuUsage carries
 * CPU time from one batch to the next, which depends on the single listener thread set in
 * ConsumerConfiguration.
 */
package com.meldafen.bets.repository.messaging;

import com.meldafen.bets.repository.core.Time;
import com.meldafen.bets.repository.messaging.dto.AbstractDto;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.support.KafkaHeaders;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Component;

@Component
public class SpringMessagesConsumer {

    private static final Logger log = LoggerFactory.getLogger(SpringMessagesConsumer.class);

    @Autowired
    EventsProcessor eventsProcessor;

    private final Counter consumerBusyMsCount;
    private final Counter consumerThreadCpuUsedMsCount;

    private volatile long prevCpuUsage;
    private final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

    public SpringMessagesConsumer(MeterRegistry meterRegistry) {
        consumerBusyMsCount = Counter.builder("kafka_consumer_busy_ms_count")
                .description("Ms busy in messages processing").register(meterRegistry);
        consumerThreadCpuUsedMsCount = Counter.builder("kafka_consumer_cpu_used_ms_count")
                .description("Ms CPU used in messages processing").register(meterRegistry);
    }

    @KafkaListener(topics = "${kafka.topicname-betupdate}")
    public void listenWithHeaders(@Payload List<AbstractDto> messages,
                                  @Header(KafkaHeaders.RECEIVED_TIMESTAMP) List<Long> timestamps,
                                  @Header(KafkaHeaders.OFFSET) List<Long> offsets
    ) {
        long start = Time.now();
        // The three lists are parallel: index i in each belongs to the same record.
        for (int i=0; i < messages.size(); i++) {
            eventsProcessor.onMessageReceived(offsets.get(i), timestamps.get(i), messages.get(i));
        }

        consumerBusyMsCount.increment(Time.now() - start);
        long threadCpuTime = getThreadCpuTimeInMillis();
        // The first batch only records a baseline, and if thread CPU time is unsupported the value
        // stays 0 and nothing is added. The delta covers all CPU the thread used since the
        // previous batch ended; for example, 12,000 then 12,040 ms adds 40.
        if (prevCpuUsage > 0) {
            consumerThreadCpuUsedMsCount.increment(threadCpuTime - prevCpuUsage);
        }

        prevCpuUsage = threadCpuTime;
    }

    private long getThreadCpuTimeInMillis() {
        // Dividing nanoseconds by 1,000,000 gives milliseconds.
        return threadMXBean.isCurrentThreadCpuTimeSupported() ? threadMXBean.getCurrentThreadCpuTime() /
                1000000L : 0L;
    }
}
