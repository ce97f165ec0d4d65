package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.dbo.LogDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.manager.LogManager;

import java.io.IOException;
import java.util.List;

/**
 * <b>API Commands Handled:</b>
 * <table cellspacing="2" cellpadding="2" border="0" width="100%">
 * <tr>
 *   <th>API</th><th>Permissions</th><th>Description</th><th>Request</th><th>Response</th>
 * </tr>
 * <tr>
 *   <td>FIND_LOG_LINES_BY_RESULT</td>
 *   <td>(none)</td>
 *   <td>Gets all the log files associated with a specific build ID and result UID.</td>
 *   <td>{@link #getReqBuildId getReqBuildId}, {@link #getReqUid getReqUid}</td>
 *   <td>{@link #findByResult findByResult}</td>
 * </tr>
 * </table>
 */
public class LogCommands extends AbstractCommandProvider {

    public static final LogCommands instance = new LogCommands();

    private LogCommands() {}

    /**
     * This must stay in step with the single case in invoke.
     */
    private static final int[] COMMAND_LIST = {6913};

    public int[] getCommandList() {
        return COMMAND_LIST;
    }

    /** @see com.brinonix.services.server.api.CommandProvider#invoke(APIServerConnection, APIRequest) */
    public void invoke(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        final int cmd = req.getCommand();
        switch (cmd) {
        case 6913:
            findByResult(conn, req);
            break;
        default:
            throw unknownCommand(cmd);
        }
    }

    /**
     * FIND_LOG_LINES_BY_RESULT("Get all of the log files associated with a given build result uid.")
     *
     * <p><b>Request Arguments:</b> {@link #getReqBuildId getReqBuildId}, {@link #getReqUid getReqUid}
     * <p><b>Response Arguments:</b> log.LIST
     */
    private void findByResult(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        int buildId = getReqBuildId(req);
        String uid = getReqUid(req);
        // The list is written as returned, so an empty result gives an empty log.LIST.
        List<LogDBO> results = LogManager.findByResult(ctx, buildId, uid);
        conn.writeEntry("log.LIST", results);
    }

    private int getReqBuildId(APIRequest req) throws APIException {
        // An absent build.bid defaults to 0 and passes, because only negative IDs are rejected as
        // missing.
        int buildId = req.getInt("build.bid", 0);
        if (buildId < 0) {
            throw APIException.missing("build.bid");
        }
        return buildId;
    }

    private String getReqUid(APIRequest req) throws APIException {
        // Null and empty UIDs are both rejected. Unlike the build ID, the UID has no default.
        String uid = req.getString("result.uid", null);
        if (TextUtils.isEmpty(uid)) {
            throw APIException.missing("result.uid");
        }
        return uid;
    }

}
