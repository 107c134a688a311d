-- Catalog pack, schema version 4, with no rows: the tables and columns PackDatabase.checkSchema
-- validates and the library's queries read when the pack is attached as "catalog". Real catalog
-- data arrives as a content pack of this shape.

CREATE TABLE IF NOT EXISTS pack_info (
    schema_version INTEGER NOT NULL,
    data_version INTEGER NOT NULL,
    built_on TEXT NOT NULL DEFAULT '',
    normalization_version TEXT NOT NULL DEFAULT '1',
    source_snapshots TEXT NOT NULL DEFAULT ''
);
INSERT INTO pack_info (schema_version, data_version) SELECT 4, 0 WHERE NOT EXISTS (SELECT 1 FROM pack_info);

CREATE TABLE IF NOT EXISTS game (
    game_id INTEGER PRIMARY KEY,
    display_name TEXT NOT NULL DEFAULT '',
    display_name_source TEXT,
    display_name_initial TEXT,
    original_name TEXT,
    series_id INTEGER,
    subseries_id INTEGER,
    primary_genre_id INTEGER,
    publisher_id INTEGER,
    release_year INTEGER,
    preferred_region TEXT,
    summary TEXT,
    display_name_zh TEXT,
    display_name_en TEXT,
    summary_zh TEXT,
    summary_en TEXT,
    title TEXT,
    platform TEXT DEFAULT 'gba'
);

-- The normalized titles a catalog matches file names against (GameCatalog.titles), by pack.
CREATE TABLE IF NOT EXISTS game_catalog (
    game_id INTEGER NOT NULL,
    catalog_id INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS game_derivation (
    game_id INTEGER NOT NULL,
    original_game_id INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS game_version (
    version_id INTEGER PRIMARY KEY,
    game_id INTEGER NOT NULL,
    kind TEXT NOT NULL,
    base_version_id INTEGER,
    region TEXT,
    rev INTEGER,
    sha1 BLOB,
    size INTEGER,
    crc32 INTEGER,
    game_code TEXT,
    header_byte INTEGER,
    nointro_name TEXT,
    flags TEXT,
    note TEXT,
    source TEXT
);
CREATE INDEX IF NOT EXISTS game_version_hash ON game_version (sha1, size);
CREATE INDEX IF NOT EXISTS game_version_game ON game_version (game_id);
CREATE INDEX IF NOT EXISTS game_version_code ON game_version (game_code);

CREATE TABLE IF NOT EXISTS version_language (
    version_id INTEGER NOT NULL,
    language TEXT NOT NULL,
    PRIMARY KEY (version_id, language)
);

CREATE TABLE IF NOT EXISTS game_code (
    code TEXT NOT NULL,
    game_id INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS alias (
    normalized_key TEXT NOT NULL,
    game_id INTEGER NOT NULL,
    text TEXT NOT NULL,
    source TEXT,
    exact_match INTEGER NOT NULL DEFAULT 0,
    preferred INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS alias_key ON alias (normalized_key);
CREATE INDEX IF NOT EXISTS alias_game ON alias (game_id);

CREATE TABLE IF NOT EXISTS series (
    series_id INTEGER PRIMARY KEY,
    name_zh TEXT,
    name_original TEXT,
    summary TEXT,
    sort_pinyin TEXT,
    name_en TEXT,
    summary_zh TEXT,
    summary_en TEXT
);

CREATE TABLE IF NOT EXISTS subseries (
    subseries_id INTEGER PRIMARY KEY,
    series_id INTEGER,
    name_zh TEXT,
    name_original TEXT,
    summary TEXT,
    sort_pinyin TEXT,
    name_en TEXT,
    summary_zh TEXT,
    summary_en TEXT
);

CREATE TABLE IF NOT EXISTS genre (
    genre_id INTEGER PRIMARY KEY,
    name TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS game_genre (
    game_id INTEGER NOT NULL,
    genre_id INTEGER NOT NULL,
    PRIMARY KEY (game_id, genre_id)
);

CREATE TABLE IF NOT EXISTS company (
    company_id INTEGER PRIMARY KEY,
    name_zh TEXT,
    name_original TEXT,
    sort_pinyin TEXT,
    name_en TEXT
);

CREATE TABLE IF NOT EXISTS game_developer (
    game_id INTEGER NOT NULL,
    company_id INTEGER NOT NULL,
    PRIMARY KEY (game_id, company_id)
);

CREATE TABLE IF NOT EXISTS region_set (
    game_id INTEGER NOT NULL,
    region TEXT NOT NULL,
    box_style TEXT,
    preferred INTEGER NOT NULL DEFAULT 0,
    screenscraper_game_id INTEGER,
    PRIMARY KEY (game_id, region)
);

CREATE TABLE IF NOT EXISTS shell_region (
    game_id INTEGER NOT NULL,
    region TEXT NOT NULL,
    shell_front TEXT,
    shell_back TEXT,
    shell_material TEXT,
    PRIMARY KEY (game_id, region)
);

CREATE TABLE IF NOT EXISTS shell_version (
    version_id INTEGER PRIMARY KEY,
    shell_front TEXT,
    shell_back TEXT,
    shell_material TEXT
);

CREATE TABLE IF NOT EXISTS external_id (
    game_id INTEGER NOT NULL,
    source TEXT NOT NULL,
    external_id TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS region_code (
    code TEXT PRIMARY KEY,
    nointro_name TEXT,
    screenscraper_code TEXT
);

CREATE TABLE IF NOT EXISTS id_redirect (
    entity TEXT NOT NULL,
    old_id INTEGER NOT NULL,
    new_id INTEGER NOT NULL,
    PRIMARY KEY (entity, old_id)
);

CREATE TABLE IF NOT EXISTS non_game (
    sha1 BLOB NOT NULL,
    size INTEGER NOT NULL,
    name TEXT,
    category TEXT,
    PRIMARY KEY (sha1, size)
);

CREATE TABLE IF NOT EXISTS influence_pack (
    contract_id TEXT NOT NULL,
    contract_version INTEGER NOT NULL,
    data_kind TEXT NOT NULL,
    source_curation_sha256 TEXT,
    generated_on TEXT,
    summary_json TEXT
);

CREATE TABLE IF NOT EXISTS influence_game (
    game_id INTEGER PRIMARY KEY,
    status TEXT NOT NULL,
    sort_index INTEGER,
    tier TEXT,
    tier_order INTEGER,
    rep_group TEXT
);

CREATE TABLE IF NOT EXISTS influence_hall (
    level TEXT NOT NULL,
    entity_id INTEGER NOT NULL,
    name TEXT,
    rank INTEGER,
    state TEXT,
    coverage REAL,
    first_year INTEGER,
    game_count INTEGER,
    pending_games INTEGER,
    PRIMARY KEY (level, entity_id)
);

CREATE TABLE IF NOT EXISTS influence_hall_rep (
    level TEXT NOT NULL,
    entity_id INTEGER NOT NULL,
    position INTEGER NOT NULL,
    game_id INTEGER NOT NULL,
    PRIMARY KEY (level, entity_id, position)
);

CREATE TABLE IF NOT EXISTS catalog_disc (
    disc_digest BLOB PRIMARY KEY,
    game_id INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS catalog_disc_track (
    disc_digest BLOB NOT NULL,
    track_index INTEGER NOT NULL,
    track_sha1 BLOB NOT NULL,
    byte_length INTEGER NOT NULL,
    mode TEXT,
    PRIMARY KEY (disc_digest, track_index)
);
