package com.brinonix.services.server.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.BitSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.SessionDBO;
import com.brinonix.services.common.dbo.UserDBO;
import com.brinonix.services.common.text.Hex;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.db.DBConfiguration;
import com.brinonix.services.server.ldap.LdapSession;
import com.brinonix.services.server.manager.SessionManager;
import com.brinonix.services.server.manager.UserManager;
import com.brinonix.services.server.text.ServerTextUtils;
import com.brinonix.services.server.util.AccessCache;
import com.brinonix.services.server.util.AccessData;

/**
 * Who a connection (or one request) acts as: user id -1 = nobody, 0 = SYSTEM, 1 = root, and the
 * levels and permissions that come with it.
 */
public class AuthContext {

	private static final Logger log = Logger.getLogger(AuthContext.class.getName());

	public enum LoginType { NONE, SYSTEM, USER }

	private int uid = -1;
	private UserDBO user = null;
	private AccessData access = AccessData.NO_ACCESS;
	private LoginType loginType = LoginType.NONE;
	private String expected = null;

	public AuthContext() {
	}

	public int getUserId() {
		return uid;
	}

	/** @return the user, null for nobody and for SYSTEM */
	public UserDBO getUser() {
		return user;
	}

	public LoginType getLoginType() {
		return loginType;
	}

	public boolean isAuthenticated() {
		return uid >= 0;
	}

	public boolean isSystem() {
		return uid == 0;
	}

	public boolean isRoot() {
		return uid == 0 || uid == 1;
	}

	public boolean canAccess(int level) {
		return access.canAccess(level);
	}

	public boolean canDo(Permission perm) {
		return access.canDo(perm);
	}

	public void checkPerm(Permission perm) throws APIException {
		if (!canDo(perm)) throw APIException.needPerm(perm);
	}

	public void checkLevel(int level) throws APIException {
		if (!canAccess(level)) throw APIException.needLevel(level);
	}

	public void checkRoot() throws APIException {
		if (!isRoot()) throw APIException.needRoot();
	}

	public void checkSystem() throws APIException {
		if (!isSystem()) throw new APIException("APIAccessDenied");
	}

	public BitSet getLevels() {
		return access.getLevels();
	}

	public BitSet getDefaultLevels() {
		return AccessCache.get().getDefaultLevels(access);
	}

	public String getLevelString() {
		return access.getLevelString();
	}

	public void becomeSystem() {
		uid = 0;
		user = null;
		access = AccessData.ROOT_ACCESS;
		loginType = LoginType.SYSTEM;
	}

	/**
	 * Acts as user, with the access the cache now gives it. SYSTEM has no user row: null keeps
	 * the current identity.
	 */
	public void becomeUser(ServerContext ctx, UserDBO user) throws ServiceException {
		if (user == null) return;
		AccessCache.check(ctx);
		access = AccessCache.get().getUserAccess(ctx, user.getUserId());
		uid = user.getUserId();
		this.user = user;
		if (loginType == LoginType.NONE) loginType = LoginType.USER;
	}

	/**
	 * @return a context that runs one request of SYSTEM's connection as user uid
	 */
	public AuthContext setuid(APIServerConnection conn, int uid) throws ServiceException {
		checkSystem();
		ServerContext ctx = conn.getServerContext();
		UserDBO u = UserManager.findById(ctx, uid, false, false);
		if (u == null) throw APIException.invalid("User", "ID");
		AuthContext a = new AuthContext();
		a.becomeUser(ctx, u);
		return a;
	}

	/**
	 * @return the context of the user whose session token this is
	 */
	public static AuthContext fromSessionToken(ServerContext ctx, String token) throws ServiceException {
		SessionDBO s = SessionManager.findById(ctx, token);
		int now = (int) (System.currentTimeMillis() / 1000);
		if (s == null || (s.getExpires() != 0 && s.getExpires() < now)) {
			throw new APIException("APILoginFailed");
		}
		SessionManager.touch(ctx, token);
		UserDBO u = UserManager.findById(ctx, s.getUserId(), false, false);
		if (u == null) throw new APIException("APILoginFailed");
		AuthContext a = new AuthContext();
		a.becomeUser(ctx, u);
		return a;
	}

	/**
	 * Checks a user's credentials: an LDAP user against the directory of domain, any other user
	 * against the stored (bf_encrypted) password.
	 */
	public UserDBO login(APIServerConnection conn, String domain, String login, String plainPass)
			throws ServiceException {
		ServerContext ctx = conn.getServerContext();
		UserDBO u = TextUtils.isEmpty(login) || plainPass == null ? null : UserManager.findByLogin(ctx, login, false, true);
		boolean ok = false;
		if (u != null && u.getLdap()) {
			ok = LdapSession.get(ctx, domain).authenticateUser(login, plainPass);
		} else if (u != null && !TextUtils.isEmpty(u.getPassword())) {
			ok = plainPass.equals(ServerTextUtils.bf_decrypt(u.getPassword()));
		}
		if (!ok) {
			log.warning("Login failed - bad credentials for " + login);
			throw new APIException("APILoginFailed");
		}
		u.setPassword(null);
		becomeUser(ctx, u);
		return u;
	}

	/**
	 * @return a new session token of the logged-in user (subject to the licence count)
	 */
	public String createSessionToken(ServerContext ctx) throws ServiceException {
		if (user == null) throw new APIException("APILoginFailed");
		return SessionManager.createNewSessionByUser(ctx, user).getUid();
	}

	/**
	 * Step 1 of the SYSTEM login. The answer is the lower-case hex SHA-256 of the UTF-8 bytes of
	 * seed + challenge + db_system_password.
	 * @return the challenge
	 */
	public String issueChallenge(String seed) throws ServiceException {
		byte[] nonce = new byte[16];
		new SecureRandom().nextBytes(nonce);
		String challenge = new String(Hex.bytesToHex(nonce, 0, nonce.length)).toLowerCase();
		String secret = DBConfiguration.get().getSystemPassword();
		expected = TextUtils.isEmpty(secret) ? null : digest(seed + challenge + secret);
		return challenge;
	}

	/**
	 * Step 2 of the SYSTEM login; one answer per challenge.
	 */
	public void answerChallenge(String response) throws ServiceException {
		String want = expected;
		expected = null;
		if (want == null || !MessageDigest.isEqual(want.getBytes(StandardCharsets.UTF_8),
				response.toLowerCase().getBytes(StandardCharsets.UTF_8))) {
			log.warning("Login failed - bad challenge response");
			throw new APIException("APILoginFailed");
		}
		loginType = LoginType.SYSTEM;
	}

	private static String digest(String s) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
			return new String(Hex.bytesToHex(d, 0, d.length)).toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Ends the user's session and leaves this context unauthenticated.
	 */
	public void logout(ServerContext ctx) {
		if (uid > 0) {
			try {
				SessionManager.resetUserSession(ctx, uid);
			} catch (ServiceException se) {
				log.log(Level.WARNING, "Logout of " + uid, se);
			}
		}
		uid = -1;
		user = null;
		access = AccessData.NO_ACCESS;
		loginType = LoginType.NONE;
	}
}
