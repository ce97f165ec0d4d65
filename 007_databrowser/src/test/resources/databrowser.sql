DELETE FROM UISCHEMA.DATABROWSER_ATTRIBUTES WHERE id IN (9001, 9002);
DELETE FROM UISCHEMA.DATABROWSER_FILTER WHERE id IN (9001, 9002);
DELETE FROM UISCHEMA.EVENTS WHERE eventId BETWEEN 9001 AND 9007;
DELETE FROM UISCHEMA.EVENT_EPCS WHERE eventId BETWEEN 9001 AND 9007;
DELETE FROM UISCHEMA.MASTERDATA WHERE id LIKE 'urn:test:%';
DELETE FROM UISCHEMA.USER_GROUPS WHERE username = 'dbtest-alice';
INSERT INTO UISCHEMA.USER_GROUPS VALUES ('dbtest-alice', 'west');
INSERT INTO UISCHEMA.MASTERDATA VALUES ('urn:test:p1', 'color', 'red'), ('urn:test:p2', 'color', 'blue'),
  ('urn:test:l1', 'site', 'dock'), ('urn:test:l2', 'site', 'yard');
INSERT INTO UISCHEMA.EVENTS VALUES
  (9001, 'DBTestEvent', '2008-01-01 10:00:00', '2008-01-01 10:01:00', 'OBSERVE', 'receiving', 'urn:test:p1', 'urn:test:l1', 'east'),
  (9002, 'DBTestEvent', '2008-01-02 10:00:00', '2008-01-02 10:01:00', 'OBSERVE', 'receiving', 'urn:test:p1', 'urn:test:l2', 'west'),
  (9003, 'DBTestEvent', '2008-01-03 10:00:00', '2008-01-03 10:01:00', 'OBSERVE', 'receiving', 'urn:test:p2', 'urn:test:l1', 'east'),
  (9004, 'DBTestEvent', '2008-01-04 10:00:00', '2008-01-04 10:01:00', 'OBSERVE', 'shipping', 'urn:test:p1', 'urn:test:l1', 'east'),
  (9005, 'DBTestEvent', '2008-01-05 10:00:00', '2008-01-05 10:01:00', 'OBSERVE', 'receiving', 'urn:test:p1', 'urn:test:l1', 'west'),
  (9006, 'DBTestEvent', '2008-01-06 10:00:00', '2008-01-06 10:01:00', 'OBSERVE', 'receiving', 'urn:test:p1', 'urn:test:l1', 'east'),
  (9007, 'DBTestEvent', '2008-01-10 10:00:00', '2008-01-10 10:01:00', 'OBSERVE', 'receiving', 'urn:test:p1', 'urn:test:l1', 'east');
INSERT INTO UISCHEMA.EVENT_EPCS VALUES (9006, 'urn:epc:id:sgtin:1.2.3'), (9006, 'urn:epc:id:sgtin:1.2.4');
INSERT INTO UISCHEMA.DATABROWSER_FILTER (id, username, filtername, eventtype, sortby, sortorder) VALUES
  (9001, 'DEFAULT_USER', 'dbtest', 'DBTestEvent', 'eventTime', 'DESC'),
  (9002, 'dbtest-alice', 'dbtest', 'DBTestEvent', 'eventTime', 'DESC');
INSERT INTO UISCHEMA.DATABROWSER_ATTRIBUTES VALUES
  (9001, 'eventTime', '2008-01-01 12:00:00', '2008-01-09 00:00:00', 0), (9001, 'recordTime', '', 'false', 0),
  (9001, 'bizStep', 'receiving', 'true', 0), (9001, 'color', 'red', 'N', 1), (9001, 'site', 'dock', 'N', 2),
  (9002, 'eventTime', '2008-01-01 12:00:00', '2008-01-09 00:00:00', 0), (9002, 'bizStep', 'receiving', 'true', 0),
  (9002, 'color', 'red', 'N', 1), (9002, 'site', 'dock', 'N', 2)
