--liquibase formatted sql

--changeset i5:sql-1
CREATE TABLE fs_item (id INT PRIMARY KEY, path VARCHAR(100));
--rollback DROP TABLE fs_item;

--changeset i5:sql-2
INSERT INTO fs_item (id, path) VALUES (1, 'first');
INSERT INTO fs_item (id, path) VALUES (2, 'plain');

--changeset i5:sql-3
CREATE VIEW fs_item_v AS SELECT id, path FROM fs_item;
--rollback DROP VIEW fs_item_v;
