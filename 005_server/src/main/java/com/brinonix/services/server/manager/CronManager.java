/*
 * Static data-access layer for cron schedule rows, built on named prepared statements from the
 * context's DBConnection. buildCron maps a sixteen-column row onto a CronDBO and, when asked,
 * loads the environment text from BlockManager by the row's env key. create and update both run
 * sanityCheck first; create then takes a new ID from generateKey and stores the environment text
 * as a new block, while update rewrites the block under the existing key. delete removes the block
 * before the row, and non-root callers are made the owner on create and on update.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.CronDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CronManager {
	private static final String CRON_ACTIVE = "cron.active";
	private static final String CRON_ADD = "cron.add";
	private static final String CRON_DELETE = "cron.delete";
	private static final String CRON_EXISTS = "cron.exists";
	private static final String CRON_EXISTS_NAME = "cron.exists.name";
	private static final String CRON_FIND_ALL = "cron.find.all";
	private static final String CRON_FIND_ID = "cron.find.id";
	private static final String CRON_FIND_NAME = "cron.find.name";
	private static final String CRON_NEXT_KEY = "cron.next.key";
	private static final String CRON_RESET = "cron.reset";
	private static final String CRON_UPDATE = "cron.update";


	private CronManager() { }

	/**
	 * getEnv adds a BlockManager lookup per row; findAll and the internal existence lookups pass
	 * false to skip it.
	 */
	private static CronDBO buildCron(ServerContext ctx, ResultSet rs, boolean getEnv) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();
		CronDBO cron = new CronDBO();

		cron.setCronId(dbc.getInt(rs, 1));
		cron.setDescription(dbc.getString(rs, 2));
		cron.setProjectId(dbc.getInt(rs, 3));
		cron.setOwnerId(dbc.getInt(rs, 4));
		cron.setEnvironmentGroupId(dbc.getInt(rs, 5));
		cron.setEnvKey(dbc.getString(rs, 6));
		// The stored single-character code maps through Active.fromDB; writes use the enum's code
		// field.
		cron.setActive(CronDBO.Active.fromDB(dbc.getChar(rs, 7)));
		cron.setMinute(dbc.getString(rs, 8));
		cron.setHour(dbc.getString(rs, 9));
		cron.setDayOfMonth(dbc.getString(rs, 10));
		cron.setMonth(dbc.getString(rs, 11));
		cron.setDayOfWeek(dbc.getString(rs, 12));
		cron.setFired(dbc.getInt(rs, 13));
		cron.setNextRun(dbc.getInt(rs, 14));
		cron.setSelectorId(dbc.getString(rs, 15));
		cron.setBuildClass(dbc.getString(rs, 16));

		if (getEnv) {
			cron.setEnvText(BlockManager.findById(ctx, cron.getEnvKey()));
		}

		return cron;
	}

	/**
	 * On create the object must pass checkDead; on update it must pass checkLive and its stored
	 * row is loaded for comparison. Most checks run only for fields that are new or changed, so an
	 * update that keeps an old project ID passes even if that project no longer exists.
	 */
	private static void sanityCheck(ServerContext ctx, CronDBO cron, boolean create) throws ServiceException {
		CronDBO old;
		int cronId = cron.getCronId();

		if(create) {
			cron.checkDead();
			old = null;
		} else {
			cron.checkLive();

			old = findById(ctx, cronId, false);
			if(old == null) {
				throw cron.badId();
			}
		}

		String name = cron.getDescription();
		if (TextUtils.isEmpty(name)) {
			throw cron.badName();
		}

		// Renaming is the only update case that checks uniqueness, so keeping the same description
		// never collides with the row itself.
		if(((create) || (!old.getDescription().equals(name))) && exists(ctx, cron.getDescription())) {
			throw cron.collision("Description", cron.getDescription());
		}

		int projectId = cron.getProjectId();
		// Project ID 0 means no project and is not looked up.
		if(((create) || (old.getProjectId() != projectId)) && (projectId != 0) && !ProjectManager.exists(ctx, projectId)) {
			throw APIException.invalid("Project", "ID");
		}


		String buildClass = cron.getBuildClass();
		// Objects.equals is used because the build class may be null; an empty class is not looked
		// up.
		if (((create) || !Objects.equals(old.getBuildClass(), buildClass)) && !(TextUtils.isEmpty(buildClass)) && !BuildClassManager.exists(ctx, buildClass)) {
			throw APIException.invalid("Class", "Name");
		}

		// a changed or new cron needs a project or a build class
		if ((create || !Objects.equals(old.getBuildClass(), buildClass) || old.getProjectId() != projectId) && TextUtils.isEmpty(buildClass) && (projectId == 0)) {
			// For example, a create with project 0 and an empty build class is rejected, while an
			// update that changes neither field passes.
			throw APIException.invalid("Cron", "Class");
		}


		// check selector id
		String selectorId = cron.getSelectorId();
		// The create check comes first because old is null on create.
		if ((create) || (!old.getSelectorId().equals(selectorId))) {
			if (TextUtils.isEmpty(selectorId)) {
				selectorId = "";
				// An empty or null selector is normalised to an empty string before it is stored.
				cron.setSelectorId("");
			} else if (!SelectorManager.exists(ctx, selectorId)) {
				throw APIException.invalid("Selector", "ID");
			}
		}

		// check target environmentGroup id
		int envId = cron.getEnvironmentGroupId();
		if ((create) || (old.getEnvironmentGroupId() != envId)) {
			if (envId != 0) {
				// Group 0 means none and skips the access check.
				EnvironmentManager.checkAccess(ctx, envId);
			}
		}

		// make sure all timing fields are given
		if (create && (TextUtils.isEmpty(cron.getMonth()) ||
				TextUtils.isEmpty(cron.getDayOfMonth()) ||
				TextUtils.isEmpty(cron.getHour()) ||
				TextUtils.isEmpty(cron.getMinute()) ||
				TextUtils.isEmpty(cron.getDayOfWeek()))) {
			// The five timing fields are required only on create; an update may leave them empty.
			throw APIException.invalid("Cron", "Name");
		}
	}

	public static CronDBO create(ServerContext ctx, CronDBO cron) throws APIException, DBException, ServiceException {
		// Validation runs before a key is generated or a block created, so a rejected cron leaves
		// neither behind.
		sanityCheck(ctx, cron, true);

		//fresh crons
		cron.setCronId(generateKey(ctx));
		// The environment text lives in a separate block; the row keeps only the key BlockManager
		// returns.
		cron.setEnvKey(BlockManager.create(ctx, cron.getEnvText()));

		AuthContext authctx = ctx.getAuthContext();
		// A root caller keeps the owner ID it supplied; any other caller is recorded as owner.
		if(!authctx.isRoot()) {
			cron.setOwnerId(authctx.getUserId());
		}

		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(CRON_ADD);
		try {
			dbc.setInt(ps, 1, cron.getCronId());
			dbc.setString(ps, 2, cron.getDescription());
			dbc.setInt(ps, 3, cron.getProjectId());
			dbc.setInt(ps, 4, cron.getOwnerId());
			dbc.setInt(ps, 5, cron.getEnvironmentGroupId());
			dbc.setString(ps, 6, cron.getEnvKey());
			dbc.setChar(ps, 7, cron.getActive().code);
			dbc.setString(ps, 8, cron.getMinute());
			dbc.setString(ps, 9, cron.getHour());
			dbc.setString(ps, 10, cron.getDayOfMonth());
			dbc.setString(ps, 11, cron.getMonth());
			dbc.setString(ps, 12, cron.getDayOfWeek());
			dbc.setInt(ps, 13, cron.getFired());
			dbc.setInt(ps, 14, cron.getNextRun());
			dbc.setString(ps, 15, cron.getSelectorId());
			dbc.setString(ps, 16, cron.getBuildClass());
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
		return cron;
	}

	public static void reset(ServerContext ctx, int cronId) throws ServiceException {
		// An unknown ID raises an invalid-ID error instead of running the reset statement.
		if(!exists(ctx, cronId)) {
			throw APIException.invalid("Cron", "ID");
		}

		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(CRON_RESET);
		try {
			dbc.setInt(ps, 1, cronId);
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
	}

	/**
	 * Returns the description read before the state change, for use in messages.
	 */
	public static String activate(ServerContext ctx, int cronId, CronDBO.Active active) throws ServiceException {
		CronDBO cron = findById(ctx, cronId, false);
		if(cron == null) {
			throw APIException.invalid("Cron", "ID");
		}

		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(CRON_ACTIVE);
		try {
			dbc.setChar(ps, 1, active.code);
			dbc.setInt(ps, 2, cronId);
			dbc.execute(ps);
			return cron.getDescription();
		} finally {
			dbc.close(ps);
		}
	}

	public static CronDBO update(ServerContext ctx, CronDBO cron) throws ServiceException {
		sanityCheck(ctx, cron, false);

		//existing crons
		cron.setEnvKey(BlockManager.update(ctx, cron.getEnvKey(), cron.getEnvText()));

		AuthContext authctx = ctx.getAuthContext();
		if(!authctx.isRoot()) {
			cron.setOwnerId(authctx.getUserId());
		}

		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(CRON_UPDATE);
		try {
			dbc.setString(ps, 1, cron.getDescription());
			dbc.setInt(ps, 2, cron.getProjectId());
			dbc.setInt(ps, 3, cron.getOwnerId());
			dbc.setInt(ps, 4, cron.getEnvironmentGroupId());
			dbc.setString(ps, 5, cron.getEnvKey());
			dbc.setChar(ps, 6, cron.getActive().code);
			dbc.setString(ps, 7, cron.getMinute());
			dbc.setString(ps, 8, cron.getHour());
			dbc.setString(ps, 9, cron.getDayOfMonth());
			dbc.setString(ps, 10, cron.getMonth());
			dbc.setString(ps, 11, cron.getDayOfWeek());
			dbc.setInt(ps, 12, cron.getFired());
			dbc.setInt(ps, 13, cron.getNextRun());
			dbc.setString(ps, 14, cron.getSelectorId());
			dbc.setString(ps, 15, cron.getBuildClass());
			// The cron ID comes last because it selects the row to update.
			dbc.setInt(ps, 16, cron.getCronId());
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
		return cron;
	}

	public static List<CronDBO> findAll(ServerContext ctx) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();

		PreparedStatement ps = dbc.prepare(CRON_FIND_ALL);
		try {
			List<CronDBO> list = new ArrayList<CronDBO>();
			ResultSet rs = dbc.query(ps);
			// Rows are added in the order the statement returns them, without environment text.
			while(dbc.next(rs) == true) {
				list.add(buildCron(ctx, rs, false));
			}
			return list;
		} finally {
			dbc.close(ps);
		}
	}

	public static CronDBO findById(ServerContext ctx, int cronId, boolean getEnv) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();

		PreparedStatement ps = dbc.prepare(CRON_FIND_ID);
		try {
			dbc.setInt(ps, 1, cronId);
			ResultSet rs = dbc.query(ps);
			return dbc.next(rs) ? buildCron(ctx, rs, getEnv) : null;
		} finally {
			dbc.close(ps);
		}
	}

	public static CronDBO findByName(ServerContext ctx, String name, boolean getEnv) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();

		PreparedStatement ps = dbc.prepare(CRON_FIND_NAME);
		try {
			dbc.setString(ps, 1, name);
			ResultSet rs = dbc.query(ps);
			return dbc.next(rs) ? buildCron(ctx, rs, getEnv) : null;
		} finally {
			dbc.close(ps);
		}
	}

	public static boolean exists(ServerContext ctx, int cronId) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(CRON_EXISTS);
		try {
			dbc.setInt(ps, 1, cronId);
			ResultSet rs = dbc.query(ps);
			return dbc.next(rs);
		} finally {
			dbc.close(ps);
		}
	}

	public static boolean exists(ServerContext ctx, String name) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(CRON_EXISTS_NAME);
		try {
			dbc.setString(ps, 1, name);
			ResultSet rs = dbc.query(ps);
			return dbc.next(rs);
		} finally {
			dbc.close(ps);
		}
	}

	public static void delete(ServerContext ctx, int cronId) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();
		// The row is loaded first to learn its env key, so the block can be removed before the row
		// itself.
		CronDBO cron = findById(ctx, cronId, false);
		if(cron == null) {
			throw APIException.invalid("Cron", "ID");
		}

		BlockManager.delete(ctx, cron.getEnvKey());

		PreparedStatement ps = dbc.prepare(CRON_DELETE);
		try {
			dbc.setInt(ps, 1, cronId);
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
	}

	public static CronDBO prototype(ServerContext ctx, Object[] data) throws ServiceException {
		// Index 0 holds the cron ID; zero, negative or unparsable values yield an empty CronDBO.
		int cronId = TextUtils.toInt(data[0], 0);
		if(cronId > 0) {
			CronDBO cron = findById(ctx, cronId, false);
			if (cron != null) {
				return cron;
			}
		}
		return new CronDBO();
	}

	static int generateKey(ServerContext ctx) throws DBException {
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(CRON_NEXT_KEY);
		ResultSet rs = null; 
		try { 
			rs = dbc.query(ps); 
			// The new key is one more than the statement's first column: a result of 41 gives 42,
			// and no row gives 1.
			return (dbc.next(rs)) ? dbc.getInt(rs, 1) + 1 : 1;
		} finally { 
			dbc.close(ps); 
		}
	}
}
