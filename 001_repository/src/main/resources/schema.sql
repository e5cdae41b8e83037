-- Bookmaker and market configuration that ConfigService loads through its five DAOs.
CREATE TABLE IF NOT EXISTS bookmakers (
    id integer PRIMARY KEY,
    name varchar(255) NOT NULL,
    bk_settings integer
);

CREATE TABLE IF NOT EXISTS bookmaker_settings (
    id integer PRIMARY KEY,
    bookmaker_id integer NOT NULL,
    parameter varchar(255) NOT NULL,
    value varchar(255)
);

CREATE TABLE IF NOT EXISTS markets (
    id integer PRIMARY KEY,
    title varchar(255),
    short_title varchar(255),
    market_area_id smallint,
    arb_type_id smallint,
    bv_prefix varchar(255),
    need_value boolean,
    is_additional smallint
);

CREATE TABLE IF NOT EXISTS bet_variations (
    id integer PRIMARY KEY,
    name varchar(255),
    description varchar(255),
    reverse_id integer,
    change_sign integer
);

CREATE TABLE IF NOT EXISTS market_variations (
    id integer PRIMARY KEY,
    title varchar(255),
    market_id smallint,
    bet_variation_id smallint,
    swap_id integer
);
