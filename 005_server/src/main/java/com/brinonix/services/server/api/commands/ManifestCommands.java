package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.dbo.ManifestDBO;
import com.brinonix.services.common.dbo.ManifestPropertyDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.manager.ManifestManager;

import java.io.IOException;
import java.util.Collection;

/**
 * <b>API Commands Handled:</b>
 * <table cellspacing="2" cellpadding="2" border="0" width="100%">
 * <tr>
 *   <th>API</th><th>Permissions</th><th>Description</th><th>Request</th><th>Response</th>
 * </tr>
 * <tr>
 *   <td>GET_MANIFEST_BY_RES_ID</td>
 *   <td>(none)</td>
 *   <td>Queries for a manifest for a specific server.</td>
 *   <td>{@link #getServerName getServerName}</td>
 *   <td>{@link #findByServer findByServer}</td>
 * </tr>
 * <tr>
 *   <td>REFRESH_MANIFEST_BY_RES_ID</td>
 *   <td>(none)</td>
 *   <td>Queues up a refresh operation in the background.</td>
 *   <td>{@link #getServerName getServerName}</td>
 *   <td>{@link #queueRefreshByServer(APIServerConnection,APIRequest) queueRefreshByServer}</td>
 * </tr>
 * </table>
 */
public class ManifestCommands extends AbstractCommandProvider {

    public static final ManifestCommands instance = new ManifestCommands() ;

    private ManifestCommands() { }

    /**
     * These codes must match the cases in invoke.
     */
    private static final int[] COMMAND_LIST = {
        7169, 7170,
    };

    public int[] getCommandList() {
        return COMMAND_LIST;
    }

    /**
     * @see com.brinonix.services.server.api.CommandProvider#invoke
     */
    public void invoke(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        final int cmd = req.getCommand();
        switch (cmd) {
        case 7169:
            findByServer(conn, req);
            break;
        case 7170:
            queueRefreshByServer(conn, req);
            break;
        default:
            throw unknownCommand(cmd);
        }
    }

    /**
     * GET_MANIFEST_BY_RES_ID("Finds a stored manifest by server name.")
     *
     * <p><b>Request Arguments:</b> {@link #getServerName getServerName}
     * <p><b>Response Arguments:</b> manifest.DBO, manifest.property.LIST
     */
    private void findByServer(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ManifestDBO manifest = ManifestManager.findByServerName(conn.getServerContext(), getServerName(req));
        // An unknown server gives an empty response rather than an error.
        if (manifest != null) {
            conn.writeEntry("manifest.DBO", manifest);
            Collection<ManifestPropertyDBO> props = manifest.getProperties();
            // The property list is omitted when it is null or empty. Callers must treat a missing
            // manifest.property.LIST as having no properties.
            if (props != null && props.size() > 0) {
                conn.writeEntry("manifest.property.LIST", props);
            }
        }
    }

    /**
     * REFRESH_MANIFEST_BY_RES_ID("Queue up a refresh in the background for the given manifest.")
     *
     * <p><b>Request Arguments:</b> {@link #getServerName getServerName}
     */
    private void queueRefreshByServer(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        // This only marks the server's manifest dirty and writes no response entries, so the
        // caller gets no result of the refresh.
        ManifestManager.dirty(conn.getServerContext(), getServerName(req));
    }

    private String getServerName(APIRequest req) throws APIException {
        // Null and empty server names are both rejected as missing.
        final String serverId = req.getString("manifest.server.name", null);
        if (TextUtils.isEmpty(serverId)) {
            throw APIException.missing("manifest.server.name");
        }
        return serverId;
    }
}
