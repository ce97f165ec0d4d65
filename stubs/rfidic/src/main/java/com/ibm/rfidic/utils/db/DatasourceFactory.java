// Stand-in for the host's data source factory: the database is named by the system properties
// rfidic.db.url, rfidic.db.user and rfidic.db.password (by default the local MariaDB).
package com.ibm.rfidic.utils.db;

public class DatasourceFactory {

    public static RFIDICDataSource getDatasource() throws DatabaseException {
        return new RFIDICDataSource(System.getProperty("rfidic.db.url", "jdbc:mysql://localhost:3306/UISCHEMA"),
                System.getProperty("rfidic.db.user", "brinonix"), System.getProperty("rfidic.db.password", "brinonix"));
    }
}
