--liquibase formatted sql

--changeset i5:all-1
CREATE TABLE all_one (id INT);
