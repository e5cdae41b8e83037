/*
 * Loads all market_variations rows into MarketAndBetTypeConfiguration objects, one per row, tying
 * each variation to a market_id and a bet_variation_id.
 */
package com.meldafen.bets.repository.dao;

import com.meldafen.bets.repository.config.MarketAndBetTypeConfiguration;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class MarketVariationsDao {

    @Autowired
    JdbcTemplate jdbcTemplate;

    public List<MarketAndBetTypeConfiguration> findAll() {
        return jdbcTemplate.query(
                "select id,title,market_id,bet_variation_id,swap_id from market_variations", (rs, rowNum) ->
                new MarketAndBetTypeConfiguration(
                        (short)rs.getInt("id"), rs.getString("title"), rs.getShort("market_id"), rs.getShort("bet_variation_id"), rs.getInt("swap_id"))
        );
    }
}
