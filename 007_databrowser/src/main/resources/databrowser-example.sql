-- Rows of the example DataBrowserServlet: the filter "example" of DEFAULT_USER (no login) and of the
-- users of databrowser-realm.properties, their groups, and one event of each group.
INSERT IGNORE INTO UISCHEMA.USER_GROUPS VALUES ('alice', 'west'), ('bob', 'east');
INSERT IGNORE INTO UISCHEMA.DATABROWSER_FILTER (username, filtername, eventtype) VALUES
  ('DEFAULT_USER', 'example', 'ExampleEvent'), ('alice', 'example', 'ExampleEvent'), ('bob', 'example', 'ExampleEvent');
INSERT IGNORE INTO UISCHEMA.EVENTS VALUES
  (8001, 'ExampleEvent', '2008-02-01 10:00:00', '2008-02-01 10:01:00', 'OBSERVE', 'receiving', 'urn:example:p1', 'urn:example:l1', 'west'),
  (8002, 'ExampleEvent', '2008-02-02 10:00:00', '2008-02-02 10:01:00', 'OBSERVE', 'shipping', 'urn:example:p1', 'urn:example:l2', 'east');
