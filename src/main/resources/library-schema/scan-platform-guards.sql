-- @trigger
-- Every ROM file row names the platform its scan found.
CREATE TRIGGER IF NOT EXISTS rom_file_scan_platform_required
BEFORE INSERT ON rom_file
WHEN NEW.scan_platform IS NULL OR NEW.scan_platform = ''
BEGIN
    SELECT RAISE(ABORT, 'rom_file needs scan_platform');
END
