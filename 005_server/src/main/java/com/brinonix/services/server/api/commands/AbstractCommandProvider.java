/*
 * Base class for command providers that supplies a seconds clock, a login lookup by user id, an
 * error for unrecognised command codes that logs the code as eight hex digits, and a default of no
 * required locks.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;
import com.brinonix.services.server.util.RequiredLockList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Logger;

public abstract class AbstractCommandProvider implements ICommandProvider {
    private static final Logger log = Logger.getLogger(AbstractCommandProvider.class.getName());

    /**
     * Seconds since the epoch, cast to int; the cast wraps once the count passes
     * Integer.MAX_VALUE.
     */
    protected int time() {
        return (int)(System.currentTimeMillis() / 1000L);
    }

    protected String getLoginById(DBConnection dbc, int uid) throws DBException, APIException {
        // Id 0 needs no query and maps to the fixed login "SYSTEM".
        if (uid == 0) {
        	return "SYSTEM";
        }
    	
        PreparedStatement ps = dbc.prepare("user.getLogin");
        try {
            dbc.setInt(ps, 1, uid);
            ResultSet rs = dbc.query(ps);
            // An id with no row is reported as an invalid User ID.
            if (!dbc.next(rs)) {
                throw APIException.invalid("User", "ID");
            }
            return dbc.getString(rs, 1);
        } finally {
            dbc.close(ps);
        }
    }

    public APIException unknownCommand(int cmd) {
        StringBuilder sb = new StringBuilder("Bad command: ");
        sb.ensureCapacity(sb.length() + 8);
        // For example, 0x1A gives "1A", which is padded to "Bad command: 0000001A"; negative codes
        // already have eight digits.
        String s = Integer.toHexString(cmd).toUpperCase();
        // zero-pad the command code to eight hex digits
        for (int i=s.length(); i<8; i++)
            sb.append('0');
        sb.append(s);
        log.warning(sb.toString());
        return new APIException("APIIncorrectArgs");
    }

    /**
     * Returns null by default; subclasses override this to name their locks.
     */
    public RequiredLockList getRequiredLocks(int command) {
        return null;
    }
}
