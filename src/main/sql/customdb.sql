-- The user's own presets, copied as the asset 'customdb' when the app has none yet.
PRAGMA user_version = 1;
CREATE TABLE cusprogram (cus_id INTEGER PRIMARY KEY AUTOINCREMENT, cus_name TEXT, cus_temp1 TEXT);
CREATE TABLE cuselement (ele_id INTEGER PRIMARY KEY AUTOINCREMENT, cus_id INTEGER, ele_symid TEXT, ele_color INTEGER, ele_time INTEGER);
