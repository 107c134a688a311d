-- @trigger
-- A changed global setting marks its sync item dirty, keyed as SyncItemStore clears it.
CREATE TRIGGER IF NOT EXISTS global_setting_sync_insert
AFTER INSERT ON global_setting
BEGIN
    INSERT OR IGNORE INTO sync_user_dirty (scope, owner, item_key) VALUES ('global-setting', '*', NEW.setting_key);
END
-- @trigger
CREATE TRIGGER IF NOT EXISTS global_setting_sync_update
AFTER UPDATE ON global_setting
BEGIN
    INSERT OR IGNORE INTO sync_user_dirty (scope, owner, item_key) VALUES ('global-setting', '*', NEW.setting_key);
END
-- @trigger
CREATE TRIGGER IF NOT EXISTS global_setting_sync_delete
AFTER DELETE ON global_setting
BEGIN
    INSERT OR IGNORE INTO sync_user_dirty (scope, owner, item_key) VALUES ('global-setting', '*', OLD.setting_key);
END
