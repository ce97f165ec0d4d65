/*
 * Carries one engine record as a fourteen-column row: fromArray reads columns by position and
 * toArray writes them back in that order. The four flags alive, master, license and reqMaster are
 * plain chars rather than enums. Each defaults to 'N', both on a new object and when its column is
 * missing. isLive always returns false, so this record never reports itself as stored.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.TextUtils;

/**
 * The record of a running engine.
 */
public class EngineDBO extends AbstractDBO<EngineDBO> {

	private String engineId;
	private String version;
	/**
	 * Any char is kept as given. Unlike the enum-backed codes in the other records, no value here
	 * is mapped to a constant or checked.
	 */
	private char alive = 'N';
	private int uptime;
	private char master = 'N';
	private int tick;
	private char license = 'N';
	private char reqMaster = 'N';
	private String ping;
	private int mResponse;
	private int sResponse;
	private String zone;
	private String bias;
	private int population;

	/**
	 * Rejects a missing engine id before a lookup uses it.
	 */
	public static void sanityCheck(String engineId) throws APIException {
		if (TextUtils.isEmpty(engineId)) throw APIException.invalid("Engine", "ID");
	}

	public EngineDBO fromArray(Object[] data) throws APIException {
		engineId = str(data, 0);
		version = str(data, 1);
		alive = chr(data, 2, 'N');
		uptime = num(data, 3, 0);
		master = chr(data, 4, 'N');
		tick = num(data, 5, 0);
		license = chr(data, 6, 'N');
		reqMaster = chr(data, 7, 'N');
		ping = str(data, 8);
		mResponse = num(data, 9, 0);
		sResponse = num(data, 10, 0);
		zone = str(data, 11);
		bias = str(data, 12);
		population = num(data, 13, 0);
		return this;
	}

	public Object[] toArray() {
		// String.valueOf turns each flag char into a one-letter String; for example 'Y' becomes
		// "Y". This matches how the enum codes of the other records are written.
		return new Object[] { engineId, version, String.valueOf(alive), uptime, String.valueOf(master),
				tick, String.valueOf(license), String.valueOf(reqMaster), ping, mResponse, sResponse, zone,
				bias, population };
	}

	public String getTypeKey() {
		return "Engine";
	}

	public boolean isLive() {
		return false;
	}

	public void setEngineId(String engineId) { this.engineId = engineId; }
	public String getEngineId() { return engineId; }
	public void setVersion(String version) { this.version = version; }
	public String getVersion() { return version; }
	public void setAlive(char alive) { this.alive = alive; }
	public char getAlive() { return alive; }
	public void setUptime(int uptime) { this.uptime = uptime; }
	public int getUptime() { return uptime; }
	public void setMaster(char master) { this.master = master; }
	public char getMaster() { return master; }
	public void setTick(int tick) { this.tick = tick; }
	public int getTick() { return tick; }
	public void setLicense(char license) { this.license = license; }
	public char getLicense() { return license; }
	public void setReqMaster(char reqMaster) { this.reqMaster = reqMaster; }
	public char getReqMaster() { return reqMaster; }
	public void setPing(String ping) { this.ping = ping; }
	public String getPing() { return ping; }
	public void setMResponse(int mResponse) { this.mResponse = mResponse; }
	public int getMResponse() { return mResponse; }
	public void setSResponse(int sResponse) { this.sResponse = sResponse; }
	public int getSResponse() { return sResponse; }
	public void setZone(String zone) { this.zone = zone; }
	public String getZone() { return zone; }
	public void setBias(String bias) { this.bias = bias; }
	public String getBias() { return bias; }
	public void setPopulation(int population) { this.population = population; }
	public int getPopulation() { return population; }
}
