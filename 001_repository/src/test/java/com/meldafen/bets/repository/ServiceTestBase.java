package com.meldafen.bets.repository;

import com.meldafen.bets.repository.core.Time;
import com.meldafen.bets.repository.messaging.dto.BetDataDto;
import com.meldafen.bets.repository.messaging.dto.BetSpecDto;
import com.meldafen.bets.repository.messaging.dto.BetUpdateDto;
import com.meldafen.bets.repository.messaging.dto.EventUpdateDto;
import com.meldafen.config.statical.Bookmaker;
import com.meldafen.config.statical.MarketAndBetType;
import com.meldafen.config.statical.Sport;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The running application as its tests share it: PostgreSQL as .ci/run prepares it, an embedded
 * Kafka broker that kafka.bootstrapAddress points at, and a random HTTP port. Health stays DOWN
 * for 600 s unless a test moves the clock.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "application.initial-readiness-delay-sec=600")
@EmbeddedKafka(topics = "${kafka.topicname-betupdate}", bootstrapServersProperty = "kafka.bootstrapAddress")
public abstract class ServiceTestBase {

    @Autowired
    protected TestRestTemplate rest;

    /**
     * Each test starts from an empty store, through the dev endpoint DELETE /bets.
     */
    @BeforeEach
    void clearStore() {
        rest.delete("/bets");
    }

    protected static MultiValueMap<String, String> form(String... keysAndValues) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.add(keysAndValues[i], keysAndValues[i + 1]);
        }
        return form;
    }

    /**
     * An active-or-not soccer update of one bookmaker event; its bet list is an ArrayList, as
     * MessagingSerializer registers it.
     */
    protected static EventUpdateDto update(long bookmakerEventId, long eventId, Bookmaker bookmaker, boolean active,
                                           long activeTill, BetUpdateDto... bets) {
        return new EventUpdateDto(bookmakerEventId, eventId, bookmaker.id, Sport.Soccer.id, "0:0", 0, 0, false, false,
                active, activeTill, Time.now() - 100, Time.now(), new ArrayList<>(List.of(bets)));
    }

    protected static BetUpdateDto bet(MarketAndBetType type, float param, int period, boolean isLay, int betCombinationId) {
        return new BetUpdateDto(
                BetSpecDto.builder().marketAndBetType(type).marketAndBetTypeParam(param).period((short) period).isLay(isLay).build(),
                BetDataDto.builder().koef(2.5f).betCombinationId(betCombinationId).koefLastModifiedAt(Time.now()).build());
    }
}
