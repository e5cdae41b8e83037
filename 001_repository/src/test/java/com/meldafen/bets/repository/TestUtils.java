/*
 * Builds a test ConfigService whose MainConfiguration is filled from the static Bookmaker and
 * MarketAndBetType enums, keyed by their ids, with an empty bookmaker settings map.
 * buildTestConfigService wraps the result of buildTestConfig in a new ConfigService through
 * setInstance.
 */
package com.meldafen.bets.repository;

import com.meldafen.bets.repository.config.BookmakerConfiguration;
import com.meldafen.bets.repository.config.ConfigService;
import com.meldafen.bets.repository.config.MainConfiguration;
import com.meldafen.bets.repository.config.MarketAndBetTypeConfiguration;
import com.meldafen.config.statical.Bookmaker;
import com.meldafen.config.statical.MarketAndBetType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TestUtils {
    public static ConfigService buildTestConfigService() {
        ConfigService configService = new ConfigService();
        configService.setInstance(buildTestConfig());
        return configService;
    }

    public static MainConfiguration buildTestConfig() {
        Map<Short, BookmakerConfiguration> bookmakerConfigurations = new HashMap<>();
        // Keys are enum ids in a HashMap, so two constants sharing an id would leave only the
        // later one in values() order; every bookmaker gets the same 0xff third argument.
        for (Bookmaker value : Bookmaker.values())
            bookmakerConfigurations.put(value.id, new BookmakerConfiguration(value.id, value.name(), 0xff));

        Map<Short, MarketAndBetTypeConfiguration> marketAndBetTypeConfiguration = new HashMap<>();
        // Each entry copies the constant's id, title, market id, bet type id and swapId unchanged.
        for (MarketAndBetType value : MarketAndBetType.values())
            marketAndBetTypeConfiguration.put(value.id, new MarketAndBetTypeConfiguration(value.id, value.title, value.market.id, value.betType.id, value.swapId));

        return MainConfiguration.builder()
                .bookmakers(bookmakerConfigurations)
                .bookmakerSettings(Collections.emptyMap())
                .marketAndBetTypes(marketAndBetTypeConfiguration)
                .build();
    }

    /**
     * The private constructor leaves only the static builders usable.
     */
    private TestUtils() {
    }
}
