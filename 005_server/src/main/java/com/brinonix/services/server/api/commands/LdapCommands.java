/*
 * Manages LDAP configuration records keyed by domain, and only for root: every handler calls
 * checkRoot before touching LdapManager. Reads write ldap.LIST or ldap.DBO. Create, update and
 * delete run under LDAP_DATA_LOCK, release it in finally and audit on success, and delete also
 * audits failures. Request fields come from getReqDomain and getReqDBO, which reject absent input
 * before any lock is taken.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.dbo.LdapDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.lock.Lock;
import com.brinonix.services.server.manager.LdapManager;

import java.io.IOException;

/**
 * Class to invoke database operations for LDAP.
 */
public class LdapCommands extends AbstractCommandProvider {

	/**
	 * Single shared instance; the private constructor prevents others from being made.
	 */
	public static final LdapCommands instance = new LdapCommands();
	
	private LdapCommands() {
	}
	
	/**
	 * Five codes, one per case in invoke; any other code is refused through unknownCommand.
	 */
	private static final int COMMAND_LIST[] = new int[] {
		1793,
		1794,
		1809,
		1810,
		1811,
	};
	
	@Override
	public int[] getCommandList() {
		return COMMAND_LIST;
	}
	
	@Override
	public void invoke(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		int cmd = req.getCommand();
		switch (cmd) {
			case 1793: 
				findAll(conn, req);
				break;
			case 1794:
				findByDomain(conn, req);
				break;
			case 1809: 
				createLdap(conn, req);
				break;
			case 1810: 
				deleteLdap(conn, req);
				break;
			case 1811: 
				updateLdap(conn, req);
				break;
			default:
				throw unknownCommand(cmd);
		}
	}
	
	/**
	 * Return all LDAPs.
	 */
	private void findAll(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		ctx.getAuthContext().checkRoot();
		conn.writeEntry("ldap.LIST", LdapManager.findAll(ctx));
	}
	
	/**
	 * Find an LDAP by domain.
	 */
	private void findByDomain(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		ctx.getAuthContext().checkRoot();
		String domain = getReqDomain(req);
		// The domain is the lookup key, and whatever findById returns is written as ldap.DBO.
		LdapDBO dbLDAP = LdapManager.findById(ctx, domain);
		conn.writeEntry("ldap.DBO", dbLDAP);
	}
	
	/**
	 * Create an LDAP.
	 */
	private void createLdap(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		// Root is checked before the body is parsed and before locking, whereas delete and update
		// check it while already holding the lock.
		ctx.getAuthContext().checkRoot();
		LdapDBO ldap = getReqDBO(req);
		Lock lock = Lock.LDAP_DATA_LOCK.lock();
		try {
			// The reply is the record returned by create, while the audit names the domain from
			// the request's copy.
			conn.writeEntry("ldap.DBO", LdapManager.create(ctx, ldap));
			ctx.logAudit("LDAPCreated", new String[] {ldap.getDomain()});
		} finally {
			if (lock != null) lock.release();
		}
	}
	
	/**
	 * Delete an LDAP.
	 */
	private void deleteLdap(APIServerConnection conn, APIRequest req) throws ServiceException {
		ServerContext ctx = conn.getServerContext();
		String domain = getReqDomain(req);
		Lock lock = Lock.LDAP_DATA_LOCK.lock();
		try {
			// The root check sits inside the try, so a refusal thrown as an APIException is
			// audited as LDAPNoDelDomain with the domain and rethrown; the lock is still released.
			ctx.getAuthContext().checkRoot();
			LdapManager.delete(ctx, domain);
			ctx.logAudit("LDAPDeleted", new String[] {domain});
		} catch (APIException apie) {
			ctx.logAudit("LDAPNoDelDomain", new String[] {domain});
			throw apie;
		} finally {
			if (lock != null) lock.release();
		}
	}
	
	/**
	 * Update an LDAP.
	 */
	private void updateLdap(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		LdapDBO ldap = getReqDBO(req);
		Lock lock = Lock.LDAP_DATA_LOCK.lock();
		try {
			ctx.getAuthContext().checkRoot();
			// The reply is the record returned by LdapManager.update, and only success is audited.
			conn.writeEntry("ldap.DBO", LdapManager.update(ctx, ldap));
			ctx.logAudit("LDAPUpdated", new String[] {ldap.getDomain()});
		} finally {
			if (lock != null) lock.release();
		}
	}
	
	/**
	 * A null default with TextUtils.isEmpty treats an absent domain and an empty one alike; both
	 * are reported as a missing ldap.domain.
	 */
	private String getReqDomain(APIRequest req) throws APIException {
		String domain = req.getString("ldap.domain", null);
		if (TextUtils.isEmpty(domain))
			throw APIException.missing("ldap.domain");
		return domain;
	}
	
	/**
	 * A missing ldap.DBO array is reported as missing; otherwise a new LdapDBO is filled from the
	 * array.
	 */
	private LdapDBO getReqDBO(APIRequest req) throws APIException {
		Object[] data = req.getArray("ldap.DBO");
		if (data == null)
			throw APIException.missing("ldap.DBO");
		return new LdapDBO().fromArray(data);
	}
}
