CREATE TABLE version (
  version VARCHAR(32) NOT NULL
);

INSERT INTO version (version) VALUES ('1.1.0');
