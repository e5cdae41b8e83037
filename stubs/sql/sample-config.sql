-- Sample configuration rows for a local run and the tests, not production data. Ids match the
-- stand-in catalogue of stubs/config-statical (Bookmaker, Market, BetType, MarketAndBetType).
-- Apply after 001_repository/src/main/resources/schema.sql; re-running it changes nothing.

-- bk_settings: bit 64 arbable live, bit 128 arbable prematch
INSERT INTO bookmakers (id, name, bk_settings) VALUES
    (1, 'Sbobet', 192),
    (2, 'Pinnacle', 128),
    (3, 'Betfair', 64)
ON CONFLICT DO NOTHING;

INSERT INTO bookmaker_settings (id, bookmaker_id, parameter, value) VALUES
    (1, 1, 'jspider_prematch_every', '30'),
    (2, 1, 'jspider_live_every', '5'),
    (3, 2, 'wait_timeout', '60'),
    (4, 3, 'live_timeout', '10')
ON CONFLICT DO NOTHING;

INSERT INTO markets (id, title, short_title, market_area_id, arb_type_id, bv_prefix, need_value, is_additional) VALUES
    (1, '1X2', '1X2', 1, 1, '', false, 0),
    (2, 'Double chance', 'DC', 1, 1, '', false, 0),
    (3, 'Handicap', 'F', 1, 2, 'F', true, 0),
    (4, 'Draw no bet', 'DNB', 1, 1, '', false, 0),
    (5, 'Moneyline', 'ML', 1, 1, '', false, 0),
    (6, 'Total', 'OU', 1, 2, 'T', true, 0),
    (7, 'Team 1 total', 'OU1', 1, 2, 'T1', true, 0),
    (8, 'Team 2 total', 'OU2', 1, 2, 'T2', true, 0),
    (9, 'Both teams to score', 'BTS', 1, 1, '', false, 0),
    (10, 'Corners 1X2', 'CNR_1X2', 2, 1, '', false, 1),
    (11, 'Corners handicap', 'CNR_F', 2, 2, 'F', true, 1),
    (12, 'Corners double chance', 'CNR_DC', 2, 1, '', false, 1),
    (13, 'Corners total', 'CNR_OU', 2, 2, 'T', true, 1),
    (14, 'Corners team 1 total', 'CNR_OU1', 2, 2, 'T1', true, 1),
    (15, 'Corners team 2 total', 'CNR_OU2', 2, 2, 'T2', true, 1),
    (16, 'First substitution', '1SUBS', 3, 1, '', false, 1),
    (17, 'Team 2 kills total', 'KILL_OU2', 4, 2, 'T2', true, 1)
ON CONFLICT DO NOTHING;

INSERT INTO bet_variations (id, name, description, reverse_id, change_sign) VALUES
    (1, 'P1', 'Home wins', NULL, NULL),
    (2, '1X', 'Home wins or draw', NULL, NULL),
    (3, 'ML1', 'Home wins, no draw', 4, NULL),
    (4, 'ML2', 'Away wins, no draw', 3, NULL),
    (5, 'F1', 'Home wins with handicap', 6, 1),
    (6, 'F2', 'Away wins with handicap', 5, 1),
    (7, 'TU', 'Total under', NULL, NULL),
    (8, 'YES', 'Yes', NULL, NULL)
ON CONFLICT DO NOTHING;

INSERT INTO market_variations (id, title, market_id, bet_variation_id, swap_id) VALUES
    (1, '1X2: 1', 1, 1, NULL),
    (2, 'Double chance: 1X', 2, 2, NULL),
    (3, 'Handicap: 1', 3, 5, 4),
    (4, 'Handicap: 2', 3, 6, 3),
    (5, 'Draw no bet: 1', 4, 3, NULL),
    (6, 'Moneyline: 1', 5, 3, NULL),
    (7, 'Total: under', 6, 7, NULL),
    (8, 'Team 1 total: under', 7, 7, 9),
    (9, 'Team 2 total: under', 8, 7, 8),
    (10, 'Both teams to score: yes', 9, 8, NULL),
    (11, 'Corners 1X2: 1', 10, 1, NULL),
    (12, 'Corners handicap: 1', 11, 5, NULL),
    (13, 'Corners double chance: 1X', 12, 2, NULL),
    (14, 'Corners total: under', 13, 7, NULL),
    (15, 'Corners team 1 total: under', 14, 7, 16),
    (16, 'Corners team 2 total: under', 15, 7, 15),
    (17, 'First substitution: 1', 16, 3, 18),
    (18, 'First substitution: 2', 16, 4, 17),
    (19, 'Team 2 kills total: under', 17, 7, NULL)
ON CONFLICT DO NOTHING;
