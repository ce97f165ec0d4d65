/*
 * Answers the single command 6657 by reading a build ID from "build.bid" and two request flags,
 * asking ResultManager for that build's results and writing the list back as "result.LIST".
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.dbo.ResultDBO;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.manager.ResultManager;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("nls")
public class ResultCommands extends AbstractCommandProvider {
  public static final ResultCommands instance = new ResultCommands();
  private ResultCommands() { }

  private static final int[] COMMAND_LIST = new int[] {
    6657,
  };

  public int[] getCommandList() { return COMMAND_LIST; }

  public void invoke(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
    int cmd = req.getCommand();
    switch (cmd) {
      // Any other command number becomes the exception built by unknownCommand.
      case 6657: findByBuild(conn, req); break;

      default: throw unknownCommand(cmd);
    }
  }

  private void findByBuild(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
    ServerContext ctx = conn.getServerContext();
    int buildId = getReqBuildId(req);
    // The flags 'C' and 'E' are passed straight through as the third and fourth arguments of
    // ResultManager.findByBuild; what they add to the results is decided there.
    boolean getCmd = req.isSet('C');
    boolean getEnv = req.isSet('E');
    List<ResultDBO> results = ResultManager.findByBuild(ctx, buildId, getCmd, getEnv);
    conn.writeEntry("result.LIST", results);
  }

  private int getReqBuildId(APIRequest req) throws APIException {
    // -1 marks a missing field, so only negative values are rejected; a build ID of 0 passes.
    int buildId = req.getInt("build.bid", -1);
    if (buildId < 0) throw APIException.missing("build.bid");
    return buildId;
  }

}
