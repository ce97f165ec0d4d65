/*
 * Lets a system caller control the database transaction of its own server context by switching
 * autocommit, committing or rolling back.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.ServerContext;

public class TransactionCommands extends AbstractCommandProvider {
    public static final TransactionCommands instance = new TransactionCommands();

    private static final int[] COMMAND_LIST = new int[]{
            32,
            33,
            34,
    };

    public int[] getCommandList() {
        return COMMAND_LIST;
    }

    public void invoke(APIServerConnection conn, APIRequest req)
            throws ServiceException
    {
        ServerContext ctx = conn.getServerContext();
        // Every code, valid or not, needs a system caller. The check runs before the command is
        // read, so an unknown code from a non-system caller fails the system check first.
        ctx.getAuthContext().checkSystem();

        int cmd = req.getCommand();
        switch (cmd) {
        case 32:
            // When xact.auto is absent, autocommit is switched on.
            ctx.setAutoCommit(req.getBoolean("xact.auto", true));
            break;
        case 33:
            ctx.getDBConnection().commit();
            break;
        case 34:
            ctx.getDBConnection().rollback();
            break;
        default:
            throw unknownCommand(cmd);
        }
    }
}
