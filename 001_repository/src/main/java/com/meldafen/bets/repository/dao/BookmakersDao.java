/*
 * Returns every bookmaker row as a BookmakerConfiguration holding its id, name and bk_settings
 * value, in database order with no filtering.
 */
package com.meldafen.bets.repository.dao;

import com.meldafen.bets.repository.config.BookmakerConfiguration;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class BookmakersDao {

    @Autowired
    JdbcTemplate jdbcTemplate;

    public List<BookmakerConfiguration> findAll() {
        return jdbcTemplate.query(
                "select id,name,bk_settings from bookmakers", (rs, rowNum) ->
                new BookmakerConfiguration((short)rs.getInt("id"), rs.getString("name"), rs.getInt("bk_settings"))
        );
    }
}
