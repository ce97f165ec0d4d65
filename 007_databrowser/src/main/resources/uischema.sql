-- Data Browser filters, and the event store that its QueryBuilder reads (MariaDB).
CREATE DATABASE IF NOT EXISTS UISCHEMA CHARACTER SET utf8mb4;

CREATE TABLE IF NOT EXISTS UISCHEMA.DATABROWSER_FILTER (
  id INT AUTO_INCREMENT PRIMARY KEY,
  username VARCHAR(128) NOT NULL,
  organization VARCHAR(128),
  filtername VARCHAR(128) NOT NULL,
  description VARCHAR(255),
  eventtype VARCHAR(64),
  modified TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  sortby VARCHAR(64),
  sortorder VARCHAR(4),
  UNIQUE (username, filtername)
);

-- exttype 0: event attribute, 1: product attribute, 2: location attribute
CREATE TABLE IF NOT EXISTS UISCHEMA.DATABROWSER_ATTRIBUTES (
  id INT NOT NULL,
  attrname VARCHAR(128) NOT NULL,
  attrvalue VARCHAR(255),
  attrflag VARCHAR(32),
  exttype INT NOT NULL,
  PRIMARY KEY (id, exttype, attrname)
);

CREATE TABLE IF NOT EXISTS UISCHEMA.EVENTS (
  eventId INT PRIMARY KEY,
  eventType VARCHAR(64) NOT NULL,
  eventTime DATETIME NOT NULL,
  recordTime DATETIME NOT NULL,
  action VARCHAR(16),
  bizStep VARCHAR(128),
  product VARCHAR(128),
  location VARCHAR(128),
  userGroup VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS UISCHEMA.EVENT_EPCS (
  eventId INT NOT NULL,
  epc VARCHAR(128) NOT NULL,
  PRIMARY KEY (eventId, epc)
);

-- attributes of products and locations, by their id
CREATE TABLE IF NOT EXISTS UISCHEMA.MASTERDATA (
  id VARCHAR(128) NOT NULL,
  attrname VARCHAR(128) NOT NULL,
  attrvalue VARCHAR(255),
  PRIMARY KEY (id, attrname)
);

CREATE TABLE IF NOT EXISTS UISCHEMA.USER_GROUPS (
  username VARCHAR(128) NOT NULL,
  groupname VARCHAR(128) NOT NULL,
  PRIMARY KEY (username, groupname)
);
