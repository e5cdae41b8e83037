/*
 * Checks that ConfigService refuses invalid configurations and keeps the instance it already
 * holds.
 */
package com.meldafen.bets.repository.config;

import com.meldafen.bets.repository.TestUtils;

import javax.validation.ValidationException;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class ConfigServiceTest {

    /**
     * A bookmaker id outside 1..999 and an empty bookmakers table are both refused, and readers
     * keep the configuration loaded before.
     */
    @Test
    void invalidConfigurationIsRefusedAndTheOldOneStays() {
        // Starts from the valid test configuration.
        ConfigService configService = TestUtils.buildTestConfigService();
        MainConfiguration old = configService.i();

        MainConfiguration outOfRange = TestUtils.buildTestConfig();
        outOfRange.bookmakers.put((short) 1000, new BookmakerConfiguration((short) 1000, "TooHigh", 0));
        MainConfiguration empty = TestUtils.buildTestConfig();
        empty.bookmakers.clear();

        Assertions.assertThrows(ValidationException.class, () -> configService.setInstance(outOfRange));
        // Any RuntimeException is accepted for the empty table.
        Assertions.assertThrows(RuntimeException.class, () -> configService.setInstance(empty));
        // The same object, and not only an equal one, must still be served.
        Assertions.assertSame(old, configService.i());
    }
}
