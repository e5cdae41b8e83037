/*
 * Reports the application as down until a configured delay has passed since this bean was created,
 * and as up from then on. It never checks Kafka itself.
 */
package com.meldafen.bets.repository.messaging;

import com.meldafen.bets.repository.core.Time;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.stereotype.Component;

@Component
public class MessagingHealthIndicator implements HealthIndicator {

    @Value("${application.initial-readiness-delay-sec}")
    long initialReadinessDelaySec;

    long applicationStartTime = Time.now();

    @Override
    public Health health() {
        if (!isApplicationReady()) {
            return Health.down().withDetail("Error message",
                    "Application must work and consume messages at least " + initialReadinessDelaySec + "sec. " +
                            "applicationStartTime=" + applicationStartTime + "; now=" + Time.now()).build();
        } else {
            return Health.up().build();
        }
    }

    public boolean isApplicationReady() {
        // The delay is in seconds and is converted to ms. With 30 s and a start at 1,000,000, the
        // application is ready only once now is strictly past 1,030,000.
        return applicationStartTime + (initialReadinessDelaySec * 1000) < Time.now();
    }
}
