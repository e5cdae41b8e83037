/*
 * Sets up the Kafka consumer side in Spring: a consumer factory built from the bootstrap address
 * bean, and a listener container factory that hands records to listeners in batches. The address
 * bean is created here only when no other KafkaBootstrapAddress bean exists, so another
 * configuration can supply its own. Each start joins a new consumer group made of the host name
 * and a random UUID, so every instance reads the topic on its own.
 */
package com.meldafen.bets.repository.messaging;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.IntegerDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.annotation.EnableKafka;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;

@Configuration
@EnableKafka
public class ConsumerConfiguration {

    private static final Logger log = LoggerFactory.getLogger(ConsumerConfiguration.class);

    @Bean
    public ConsumerFactory<String, String> consumerFactory(KafkaBootstrapAddress kafkaBootstrapAddress,
                                                           @Value("${kafka.topicname-betupdate}") String topic) {
        Map<String, Object> props = new HashMap<>();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaBootstrapAddress.address);
        // Offsets are not auto-committed, and because each start uses a fresh group id, offsets
        // committed by earlier runs are not picked up.
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        // Both the request timeout and the default API timeout are set to 500 ms, so broker calls
        // give up quickly.
        props.put(ConsumerConfig.REQUEST_TIMEOUT_MS_CONFIG, 500);
        props.put(ConsumerConfig.DEFAULT_API_TIMEOUT_MS_CONFIG, 500);
        // If the host name lookup fails, the prefix becomes "unknownhost", and the UUID still
        // keeps the group id unique.
        props.put(ConsumerConfig.GROUP_ID_CONFIG, getHostName() + "/" + UUID.randomUUID());
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, IntegerDeserializer.class);
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, KafkaSerializer.class);

        return new DefaultKafkaConsumerFactory<>(props);
    }

    @Bean
    public ConcurrentKafkaListenerContainerFactory<String, String> kafkaListenerContainerFactory(
            ConsumerFactory<String, String> consumerFactory
    ) {
        ConcurrentKafkaListenerContainerFactory<String, String> factory = new ConcurrentKafkaListenerContainerFactory<>();
        // One thread with batch delivery: SpringMessagesConsumer receives parallel lists of
        // payloads, offsets and timestamps. Its per-thread CPU bookkeeping depends on there being
        // a single thread.
        factory.setConcurrency(1);
        factory.setBatchListener(true);
        factory.setConsumerFactory(consumerFactory);
        factory.setBatchErrorHandler(new KafkaErrorHandler());

        return factory;
    }

    @Bean
    @ConditionalOnMissingBean
    public KafkaBootstrapAddress kafkaBootstrapAddress(@Value("${kafka.bootstrapAddress}") String address) {
        return new KafkaBootstrapAddress(address);
    }

    private String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            log.error("Failed to get local host name.", e);
            return "unknownhost";
        }
    }
}
