/*
 * Holds one snapshot of the loaded configuration, built by ConfigService through the Lombok
 * builder and read through public fields. getScanInterval looks up an interval for one bookmaker
 * in the string settings.
 */
package com.meldafen.bets.repository.config;

import com.meldafen.bets.repository.dao.BookmakerSettingsDao;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@AllArgsConstructor
public class MainConfiguration {
    public Map<Short, BookmakerConfiguration> bookmakers;
    public Map<Short, Map<String, String>> bookmakerSettings; //@bookmakerId, @parameter, @value
    public short maxBookmakerId;

    public boolean isLive;

    public Map<Short, MarketAndBetTypeConfiguration> marketAndBetTypes; //@id, @configuration
    public Map<Short, MarketConfiguration> markets;
    public Map<Short, BetTypeConfiguration> betTypes;

    /**
     * Tries the JSPIDER_*_EVERY key first and the timeout key second, picking the live or prematch
     * variant by isLive. Returns 0 when the bookmaker has no settings or has neither key. For
     * example, with isLive false and only WAIT_TIMEOUT "30", the result is 30. A value that is not
     * a number throws NumberFormatException.
     */
    public int getScanInterval(short bookmakerId) {
        Map<String, String> bkParameters = bookmakerSettings.get(bookmakerId);
        if (bkParameters != null) {
            String value = bkParameters.get(isLive ? BookmakerSettingsDao.JSPIDER_LIVE_EVERY : BookmakerSettingsDao.JSPIDER_PREMATCH_EVERY);
            if (value != null) {
                return Integer.parseInt(value);
            }

            value = bkParameters.get(isLive ? BookmakerSettingsDao.LIVE_TIMEOUT : BookmakerSettingsDao.WAIT_TIMEOUT);
            if (value != null) {
                return Integer.parseInt(value);
            }
        }

        return 0;
    }
}
