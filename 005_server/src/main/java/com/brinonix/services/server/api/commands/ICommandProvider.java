/*
 * Contract for a command handler: it lists the command codes it serves, reports the locks a given
 * command requires, and carries out a request on a connection.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.util.RequiredLockList;

import java.io.IOException;

public interface ICommandProvider {

	public int[] getCommandList();

	public RequiredLockList getRequiredLocks(int command);

	public void invoke(APIServerConnection conn, APIRequest req) throws IOException, ServiceException;
	
}
