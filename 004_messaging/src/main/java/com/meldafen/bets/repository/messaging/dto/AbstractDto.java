/*
 * Marker type for every DTO that KafkaSerializer sends or receives.
 */
package com.meldafen.bets.repository.messaging.dto;

public interface AbstractDto {
}
