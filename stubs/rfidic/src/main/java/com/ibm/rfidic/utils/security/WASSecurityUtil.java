// Stand-in for the application server's user registry: a user's groups are the rows of UISCHEMA.USER_GROUPS.
package com.ibm.rfidic.utils.security;

import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.rfidic.utils.db.DatasourceFactory;

import java.util.List;

import org.apache.commons.dbutils.handlers.ColumnListHandler;

public class WASSecurityUtil {

    public static List<String> getUserGroups(String user) {
        try {
            return DatasourceFactory.getDatasource().runQuery("SELECT groupname FROM UISCHEMA.USER_GROUPS WHERE username = ?",
                    new ColumnListHandler<String>(), user);
        } catch (DatabaseException e) {
            throw new IllegalStateException(e);
        }
    }
}
