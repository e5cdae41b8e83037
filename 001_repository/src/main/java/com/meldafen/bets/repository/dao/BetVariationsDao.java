/*
 * Loads every row of bet_variations through the injected JdbcTemplate and maps each row into a
 * BetTypeConfiguration. There is no filter or ordering, so the list follows the order the database
 * returns.
 */
package com.meldafen.bets.repository.dao;

import com.meldafen.bets.repository.config.BetTypeConfiguration;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class BetVariationsDao {

    @Autowired
    JdbcTemplate jdbcTemplate;

    public List<BetTypeConfiguration> findAll() {
        return jdbcTemplate.query(
                "select id,name,description,reverse_id,change_sign from bet_variations", (rs, rowNum) ->
                new BetTypeConfiguration(
                        (short)rs.getInt("id"), rs.getString("name"), rs.getString("description"),
                        rs.getInt("reverse_id"), rs.getInt("change_sign")
                )
        );
    }
}
