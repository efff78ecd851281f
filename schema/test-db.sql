-- The GeoNames cache test.db (SQLite), as GeoNamesConverter reads and writes it.
CREATE TABLE queries (id INTEGER PRIMARY KEY, query TEXT UNIQUE);
CREATE TABLE locations (id INTEGER PRIMARY KEY, location TEXT UNIQUE, population INTEGER, longtitude REAL, latitude REAL);
CREATE TABLE ranks (query_id INTEGER, location_id INTEGER, rank INTEGER, score REAL, PRIMARY KEY (query_id, location_id));
