/*
 * Reads the whole markets table into MarketConfiguration objects, one per row, with no filter or
 * ordering.
 */
package com.meldafen.bets.repository.dao;

import com.meldafen.bets.repository.config.MarketConfiguration;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class MarketsDao {

    @Autowired
    JdbcTemplate jdbcTemplate;

    public List<MarketConfiguration> findAll() {
        return jdbcTemplate.query(
                "select id,title,short_title,market_area_id,arb_type_id,bv_prefix,need_value,is_additional from markets", (rs, rowNum) ->
                new MarketConfiguration(
                        (short)rs.getInt("id"), rs.getString("title"), rs.getString("short_title"),
                        rs.getShort("market_area_id"), rs.getShort("arb_type_id"), rs.getString("bv_prefix"),
                        rs.getBoolean("need_value"), rs.getByte("is_additional")
                )
        );
    }
}
