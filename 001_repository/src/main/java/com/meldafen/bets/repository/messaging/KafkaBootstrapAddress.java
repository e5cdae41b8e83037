/*
 * Immutable holder for the Kafka bootstrap server string that goes to the consumer factory.
 */
package com.meldafen.bets.repository.messaging;

public class KafkaBootstrapAddress {
    public final String address;

    public KafkaBootstrapAddress(String address) {
        this.address = address;
    }
}
