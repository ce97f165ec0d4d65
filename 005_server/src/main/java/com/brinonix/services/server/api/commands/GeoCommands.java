/*
 * Serves read-only geographic lookups. invoke maps each of three command codes to a handler that
 * fetches from GeoManager and writes the result under geo.LIST or geo.DBO. No lock, permission
 * check or audit entry is involved.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.dbo.GeoDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.manager.GeoManager;

import java.io.IOException;
import java.util.List;

public class GeoCommands extends AbstractCommandProvider {

	public static final GeoCommands instance = new GeoCommands();
	
	private GeoCommands() {
	}
	
	/**
	 * Each code has a case in invoke; any other code reaching invoke throws from unknownCommand.
	 */
	private static final int COMMAND_LIST[] = new int[] {
		7681,
		7682,
		7683,
	};
	
	@Override
	public int[] getCommandList() {
		return COMMAND_LIST;
	}
	
	@Override
	public void invoke(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		int cmd = req.getCommand();
		switch (cmd) {
			case 7681:
				findGeoAll(conn, req);
				break;
			case 7682:
				findGeoById(conn, req);
				break;
			case 7683:
				findGeoByLocation(conn, req);
				break;
			default:
				throw unknownCommand(cmd);
		}
	}
	
	private void findGeoAll(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		List<GeoDBO> list = GeoManager.findAll(ctx);
		conn.writeEntry("geo.LIST", list);
	}
	
	private void findGeoById(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		// A null default plus TextUtils.isEmpty rejects both an absent key and an empty string
		// with the same invalid-ID error.
		String geoId = req.getString("geo.id", null);
		if (TextUtils.isEmpty(geoId))
			throw APIException.invalid("Geo", "ID");
		conn.writeEntry("geo.DBO", GeoManager.findById(ctx, geoId));
	}
	
	private void findGeoByLocation(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		// The location gets the same absent-or-empty check as the ID and is then passed to
		// GeoManager as received.
		String location = req.getString("geo.location", null);
		if (TextUtils.isEmpty(location))
			throw APIException.invalid("Geo", "Location");
		conn.writeEntry("geo.DBO", GeoManager.findByLocation(ctx, location));
	}
}
