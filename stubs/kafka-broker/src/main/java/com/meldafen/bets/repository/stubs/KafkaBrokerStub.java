/*
 * Stand-in Kafka broker for a local run, not part of the service: starts a real single-node
 * broker (spring-kafka-test's EmbeddedKafkaBroker, with its own ZooKeeper) on localhost:9092,
 * creates the odds updates topic and runs until it is stopped.
 */
package com.meldafen.bets.repository.stubs;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

public class KafkaBrokerStub {

    /**
     * Arguments: the topic (default bet_updates, as kafka.topicname-betupdate) and the port
     * (default 9092, as kafka.bootstrapAddress).
     */
    public static void main(String[] args) throws InterruptedException {
        String topic = args.length > 0 ? args[0] : "bet_updates";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9092;

        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, false, 1, topic).kafkaPorts(port);
        broker.afterPropertiesSet();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        System.out.println("Kafka broker listening on " + broker.getBrokersAsString() + ", topic " + topic);

        Thread.currentThread().join();
    }
}
