--liquibase formatted sql

--changeset badheader
CREATE TABLE bad_item (id INT);
