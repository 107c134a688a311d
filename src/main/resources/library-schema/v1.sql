-- Library database, schema version 1: ROM folders and the files found in them, identification,
-- corrections, favourites, play sessions, cheats and settings. The catalog and cheat packs are
-- separate databases attached as "catalog" and "cheats".

CREATE TABLE IF NOT EXISTS library_state (
    id INTEGER PRIMARY KEY CHECK (id = 1),
    catalog_data_version INTEGER,
    normalization_version TEXT,
    device_id TEXT
);
INSERT OR IGNORE INTO library_state (id) VALUES (1);

CREATE TABLE IF NOT EXISTS rom_folder (
    rom_folder_id INTEGER PRIMARY KEY AUTOINCREMENT,
    uri TEXT NOT NULL UNIQUE,
    display_name TEXT NOT NULL,
    status TEXT NOT NULL,
    last_full_scan_at INTEGER
);

CREATE TABLE IF NOT EXISTS rom_file (
    rom_file_id INTEGER PRIMARY KEY AUTOINCREMENT,
    sha1 BLOB NOT NULL,
    size INTEGER NOT NULL,
    crc32 INTEGER NOT NULL,
    md5 BLOB NOT NULL,
    first_seen_at INTEGER NOT NULL,
    content_kind TEXT NOT NULL DEFAULT 'cartridge',
    content_key TEXT,
    scan_platform TEXT,
    scan_platform_state TEXT,
    UNIQUE (sha1, size)
);

CREATE TABLE IF NOT EXISTS file_location (
    location_id INTEGER PRIMARY KEY AUTOINCREMENT,
    rom_folder_id INTEGER NOT NULL REFERENCES rom_folder (rom_folder_id) ON DELETE CASCADE,
    document_uri TEXT NOT NULL,
    member_path TEXT NOT NULL DEFAULT '',
    file_name TEXT NOT NULL,
    size INTEGER NOT NULL,
    modified_at INTEGER NOT NULL,
    status TEXT NOT NULL,
    last_seen_at INTEGER NOT NULL,
    rom_file_id INTEGER REFERENCES rom_file (rom_file_id) ON DELETE SET NULL,
    empty_reason TEXT,
    archive_member_rules_version INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS file_location_folder ON file_location (rom_folder_id);
CREATE INDEX IF NOT EXISTS file_location_rom ON file_location (rom_file_id);

CREATE TABLE IF NOT EXISTS seen_filename (
    rom_file_id INTEGER NOT NULL REFERENCES rom_file (rom_file_id) ON DELETE CASCADE,
    file_name TEXT NOT NULL,
    parsed_name TEXT NOT NULL,
    language_tag TEXT,
    last_seen_at INTEGER NOT NULL,
    PRIMARY KEY (rom_file_id, file_name)
);

CREATE TABLE IF NOT EXISTS header_evidence (
    rom_file_id INTEGER PRIMARY KEY REFERENCES rom_file (rom_file_id) ON DELETE CASCADE,
    pad_checked INTEGER NOT NULL DEFAULT 0,
    padded_hit INTEGER NOT NULL DEFAULT 0,
    padded_fill INTEGER,
    padded_size INTEGER,
    padded_sha1 BLOB,
    pad_evidence_size INTEGER,
    pad_sha1_zero BLOB,
    pad_sha1_ff BLOB,
    header_title TEXT,
    game_code TEXT,
    maker_code TEXT,
    byte_bc INTEGER,
    complement_ok INTEGER,
    logo_96_ok INTEGER,
    screenscraper_queried_at INTEGER,
    screenscraper_result TEXT,
    screenscraper_game_id INTEGER
);

-- BEGIN RECOMPUTABLE identification_result
CREATE TABLE IF NOT EXISTS identification_result (
    rom_file_id INTEGER PRIMARY KEY REFERENCES rom_file (rom_file_id) ON DELETE CASCADE,
    outcome TEXT NOT NULL,
    version_id INTEGER,
    game_id INTEGER,
    match_method TEXT,
    pending INTEGER NOT NULL DEFAULT 0,
    pending_reason TEXT,
    candidate_game_ids TEXT NOT NULL DEFAULT '',
    inferred_language TEXT,
    suspected_modified INTEGER NOT NULL DEFAULT 0,
    catalog_data_version INTEGER NOT NULL
);
-- END RECOMPUTABLE identification_result

CREATE TABLE IF NOT EXISTS identification_history (
    rom_file_id INTEGER PRIMARY KEY REFERENCES rom_file (rom_file_id) ON DELETE CASCADE,
    content_exact_seen INTEGER NOT NULL DEFAULT 0,
    filename_game_id INTEGER,
    filename_promoted INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS user_correction (
    rom_file_id INTEGER PRIMARY KEY REFERENCES rom_file (rom_file_id) ON DELETE CASCADE,
    game_id INTEGER,
    unassigned INTEGER NOT NULL DEFAULT 0,
    language TEXT,
    kind TEXT,
    base_version_id INTEGER,
    accepted_game_id INTEGER,
    superseded INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS favorite (
    favorite_id INTEGER PRIMARY KEY AUTOINCREMENT,
    game_id INTEGER,
    rom_file_id INTEGER,
    CHECK ((game_id IS NULL) <> (rom_file_id IS NULL))
);

CREATE TABLE IF NOT EXISTS play_session (
    session_id TEXT PRIMARY KEY,
    sha1 BLOB,
    size INTEGER,
    source_device TEXT NOT NULL,
    launch_kind TEXT NOT NULL,
    retroarch_package TEXT,
    core TEXT,
    started_at INTEGER NOT NULL,
    play_duration_ms INTEGER,
    settled INTEGER NOT NULL DEFAULT 0,
    end_method TEXT,
    content_kind TEXT NOT NULL DEFAULT 'cartridge',
    content_key TEXT,
    builtin_core TEXT,
    launch_backend TEXT
);
CREATE INDEX IF NOT EXISTS play_session_sha1 ON play_session (sha1);

CREATE TABLE IF NOT EXISTS external_playtime (
    device_id TEXT NOT NULL,
    retroarch_folder_uri TEXT NOT NULL,
    core TEXT NOT NULL,
    sha1 BLOB NOT NULL,
    accumulated_ms INTEGER NOT NULL,
    last_played_at INTEGER,
    read_at INTEGER NOT NULL,
    PRIMARY KEY (device_id, retroarch_folder_uri, core, sha1)
);

CREATE TABLE IF NOT EXISTS custom_cheat (
    cheat_id TEXT PRIMARY KEY,
    rom_file_id INTEGER NOT NULL REFERENCES rom_file (rom_file_id) ON DELETE CASCADE,
    group_name TEXT NOT NULL,
    description TEXT NOT NULL,
    original_text TEXT NOT NULL,
    sort_order INTEGER NOT NULL,
    enabled INTEGER NOT NULL DEFAULT 0,
    modified_at INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS catalog_cheat_toggle (
    rom_file_id INTEGER NOT NULL REFERENCES rom_file (rom_file_id) ON DELETE CASCADE,
    version_id INTEGER NOT NULL,
    code_hash BLOB NOT NULL,
    PRIMARY KEY (rom_file_id, version_id, code_hash)
);

CREATE TABLE IF NOT EXISTS global_setting (
    setting_key TEXT PRIMARY KEY,
    value TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS setting_override (
    rom_file_id INTEGER NOT NULL REFERENCES rom_file (rom_file_id) ON DELETE CASCADE,
    setting_key TEXT NOT NULL,
    value TEXT NOT NULL,
    PRIMARY KEY (rom_file_id, setting_key)
);

-- BEGIN RECOMPUTABLE scrape_state
CREATE TABLE IF NOT EXISTS scrape_state (
    game_id INTEGER NOT NULL,
    region TEXT NOT NULL,
    queried_at INTEGER,
    result TEXT,
    screenscraper_game_id INTEGER,
    label_present INTEGER NOT NULL DEFAULT 0,
    label_origin TEXT,
    box_front_present INTEGER NOT NULL DEFAULT 0,
    box_front_origin TEXT,
    box_back_present INTEGER NOT NULL DEFAULT 0,
    box_back_origin TEXT,
    title_screen_present INTEGER NOT NULL DEFAULT 0,
    title_screen_origin TEXT,
    screenshot_present INTEGER NOT NULL DEFAULT 0,
    screenshot_origin TEXT,
    logo_present INTEGER NOT NULL DEFAULT 0,
    logo_origin TEXT,
    PRIMARY KEY (game_id, region)
);
-- END RECOMPUTABLE scrape_state

-- Per-item user sync state (SyncItemStore): the last synced payload and revision of each item,
-- and the items changed here since.
CREATE TABLE IF NOT EXISTS sync_user_state (
    scope TEXT NOT NULL,
    owner TEXT NOT NULL,
    item_key TEXT NOT NULL,
    payload TEXT NOT NULL,
    revision TEXT NOT NULL,
    PRIMARY KEY (scope, owner, item_key)
);

CREATE TABLE IF NOT EXISTS sync_user_dirty (
    scope TEXT NOT NULL,
    owner TEXT NOT NULL,
    item_key TEXT NOT NULL,
    PRIMARY KEY (scope, owner, item_key)
);
