--liquibase formatted sql

--changeset i5:all-2
CREATE TABLE all_two (id INT);
