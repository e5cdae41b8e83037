/*
 * Reads from bookmaker_settings only the rows whose parameter is one of four fixed names, and maps
 * each one into a BookmakerSetting. Rows with other parameters never reach the caller.
 */
package com.meldafen.bets.repository.dao;

import com.meldafen.bets.repository.config.BookmakerSetting;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class BookmakerSettingsDao {

    /**
     * These names are public so that the query and any caller reading BookmakerSetting parameters
     * match on the same strings.
     */
    public static final String JSPIDER_LIVE_EVERY = "jspider_live_every";
    public static final String LIVE_TIMEOUT = "live_timeout";
    public static final String JSPIDER_PREMATCH_EVERY = "jspider_prematch_every";
    public static final String WAIT_TIMEOUT = "wait_timeout";

    @Autowired
    JdbcTemplate jdbcTemplate;

    public List<BookmakerSetting> findAll() {
        return jdbcTemplate.query(
                "select id,bookmaker_id,parameter,value from bookmaker_settings where " +
                        "(parameter='"+JSPIDER_LIVE_EVERY+"' OR parameter='"+JSPIDER_PREMATCH_EVERY+"' OR " +
                        "parameter='"+LIVE_TIMEOUT+"' OR parameter='"+WAIT_TIMEOUT+"')",
                (rs, rowNum) ->
                new BookmakerSetting(
                        rs.getInt("id"),
                        (short)rs.getInt("bookmaker_id"), rs.getString("parameter"), rs.getString("value")
                )
        );
    }
}
