-- The app's database (pelleviaMobile.db), as the Flutter side creates it: the tables and columns
-- that the native side reads and writes.
CREATE TABLE albums (code TEXT PRIMARY KEY, event_code TEXT, size TEXT, type INTEGER, music TEXT, orders TEXT);
CREATE TABLE events (code TEXT PRIMARY KEY, name TEXT, type INTEGER, login_required INTEGER);
CREATE TABLE jvt_files (code INTEGER PRIMARY KEY, album_code TEXT, name TEXT, size INTEGER, extension TEXT, mode INTEGER, downloaded INTEGER DEFAULT 0);
CREATE TABLE jvt_file_connectors (code TEXT PRIMARY KEY, jvt_file_code INTEGER, name TEXT, tag TEXT, screen_display INTEGER);
CREATE TABLE album_musics (music_id INTEGER PRIMARY KEY, album_code TEXT, name TEXT);
