-- The PostgreSQL database dbpedia, as Updater, Tester, TaggingPersonsMain and KnowledgeDatabase read it.
CREATE TABLE IF NOT EXISTS ground_truth (id integer PRIMARY KEY, entity text, bag text, full_location text);
CREATE TABLE IF NOT EXISTS pages (id integer PRIMARY KEY, keyword text, url text, html text, ground_truth_id integer);
