package com.brinonix.buildmodel.core;

import com.brinonix.buildmodel.core.exception.BrinoNixAuthenticationException;
import com.brinonix.buildmodel.core.exception.BrinoNixException;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;

/**
 * A BrinoNix server ("host:port") and the login used on it.
 */
public interface IConsole extends IAdaptable {

	String getName();

	void setName(String name);

	String getHost();

	void setHost(String host);

	String getUser();

	void setUser(String user);

	String getPassword();

	void setPassword(String password);

	String getLdapDomain();

	void setLdapDomain(String domain);

	void setAuthEnabled(boolean enabled);

	boolean isDisabled();

	String getAuthenticationTokens();

	void invalidateAuthenticationTokens();

	boolean authenticate() throws BrinoNixAuthenticationException, BrinoNixException;

	/** Reloads the project list; failures are logged. */
	void update();

	boolean verifiedConnection() throws Exception;

	/** @return the IProjectNodes loaded by update */
	List getProjects();

	/** @return the id of the fired build */
	int execBuild(int projectId);
}
