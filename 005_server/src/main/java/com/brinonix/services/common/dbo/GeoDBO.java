/*
 * Carries one database site as a ten-column row, read by position in fromArray and written in the
 * same order by toArray. The port is kept as text, and the password column is carried as given
 * with no transformation here. isLive checks only that geoId is not empty. Unlike the records with
 * a separate live key, setting geoId on a new object is enough to make it read as stored.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.TextUtils;

/**
 * A database site.
 */
public class GeoDBO extends AbstractDBO<GeoDBO> {

	private String geoId;
	private String location;
	private String hostname;
	private String databaseName;
	private String port;
	private String username;
	private String password;
	private String databaseType;
	private boolean active;
	private String failover;

	public GeoDBO fromArray(Object[] data) throws APIException {
		geoId = str(data, 0);
		location = str(data, 1);
		hostname = str(data, 2);
		databaseName = str(data, 3);
		port = str(data, 4);
		username = str(data, 5);
		password = str(data, 6);
		databaseType = str(data, 7);
		// A missing column 8 reads as inactive.
		active = bool(data, 8, false);
		failover = str(data, 9);
		return this;
	}

	public Object[] toArray() {
		// active goes out as a Boolean. The enum flags in the other records are written as code
		// letters instead.
		return new Object[] { geoId, location, hostname, databaseName, port, username, password,
				databaseType, active, failover };
	}

	public String getTypeKey() {
		return "Geo";
	}

	public boolean isLive() {
		return !TextUtils.isEmpty(geoId);
	}

	public void setGeoId(String geoId) { this.geoId = geoId; }
	public String getGeoId() { return geoId; }
	public void setLocation(String location) { this.location = location; }
	public String getLocation() { return location; }
	public void setHostname(String hostname) { this.hostname = hostname; }
	public String getHostname() { return hostname; }
	public void setDatabaseName(String databaseName) { this.databaseName = databaseName; }
	public String getDatabaseName() { return databaseName; }
	public void setPort(String port) { this.port = port; }
	public String getPort() { return port; }
	public void setUsername(String username) { this.username = username; }
	public String getUsername() { return username; }
	public void setPassword(String password) { this.password = password; }
	public String getPassword() { return password; }
	public void setDatabaseType(String databaseType) { this.databaseType = databaseType; }
	public String getDatabaseType() { return databaseType; }
	public void setActive(boolean active) { this.active = active; }
	public boolean getActive() { return active; }
	public void setFailover(String failover) { this.failover = failover; }
	public String getFailover() { return failover; }
}
