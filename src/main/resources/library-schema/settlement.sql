-- Tables the settlement of play sessions writes; run on every open, so each statement is
-- idempotent.

CREATE TABLE IF NOT EXISTS session_change_applied (
    session_id TEXT NOT NULL,
    change_key TEXT NOT NULL,
    applied_at INTEGER NOT NULL,
    source TEXT NOT NULL,
    PRIMARY KEY (session_id, change_key)
);

CREATE TABLE IF NOT EXISTS auto_backup_pending (
    session_id TEXT PRIMARY KEY,
    failure TEXT
);
