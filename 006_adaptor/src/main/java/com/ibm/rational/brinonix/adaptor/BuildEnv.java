/*
 * Copies every process environment variable into one Properties object at construction and hands
 * that same object to each caller.
 */
package com.ibm.rational.brinonix.adaptor;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class BuildEnv {
	private Properties Env;
	private int Status;

	public BuildEnv() {
		Env = new Properties();
		Init();
	}

	private int Init() {
		Map env = System.getenv();
		Collection list = env.values();
		Iterator it = env.keySet().iterator();

		while (it.hasNext()) {
			String key = it.next().toString();
			Env.setProperty(key, env.get(key).toString());
		}

		// Status is never assigned, so this and getStatus return 0.
		return Status;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return Status;
	}

	/**
	 * @return the env
	 */
	public Properties getBuildEnv() {
		return Env;
	}
}
