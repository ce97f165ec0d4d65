/*
 * Static data-access helpers for project records, all reading and writing through the DB
 * connection held by the ServerContext. Most methods prepare a statement by its key, bind
 * parameters, run it and close the statement in a finally block. Lookups turn rows into ProjectDBO
 * objects with buildProject and hide projects whose level the caller's AuthContext cannot access.
 * create and update first run sanityCheck, which compares the incoming object with the stored
 * record. delete first runs the in-use checks and refuses removal while anything still references
 * the project.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.MessageDBO;
import com.brinonix.services.common.dbo.MessageDBO.Severity;
import com.brinonix.services.common.dbo.ProjectDBO;
import com.brinonix.services.common.dbo.ProjectDBO.InUse;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectManager {

	private ProjectManager() {}
	
	/**
	 * Statement keys handed to dbc.prepare; the in-use keys are also reused as message keys for
	 * the audit messages describing each reference.
	 */
	private static final String PROJECT_ACTIVE = "project.active";
	private static final String PROJECT_ADD = "project.add";
	private static final String PROJECT_DELETE = "project.delete";
	private static final String PROJECT_DELETE_ADAPTOR_LINKS = "project.delete.adaptor.links";
	private static final String PROJECT_DELETE_REGS = "project.delete.regs";
	private static final String PROJECT_DELETE_TAGS = "project.delete.tags";
	private static final String PROJECT_DELETE_TEMPLS = "project.delete.templates";
	private static final String PROJECT_EXISTS_DESC = "project.exists.desc";
	private static final String PROJECT_EXISTS_ID = "project.exists.id";
	private static final String PROJECT_FIND_ALL = "project.find.all";
	private static final String PROJECT_FIND_DESC = "project.find.desc";
	private static final String PROJECT_FIND_ID = "project.find.id";
	private static final String PROJECT_GET_NAME = "project.get.name";
	private static final String PROJECT_GET_RUN_LIMIT = "project.get.runLimit";
	private static final String PROJECT_INUSE_BUILD = "project.inuse.build";
	private static final String PROJECT_INUSE_CHAIN = "project.inuse.chain";
	private static final String PROJECT_INUSE_CLASS = "project.inuse.class";
	private static final String PROJECT_INUSE_CRON = "project.inuse.cron";
	private static final String PROJECT_INUSE_PROJECT = "project.inuse.project";
	private static final String PROJECT_INUSE_TAGSYNC = "project.inuse.tagsync";
	private static final String PROJECT_INUSE_RESULT = "project.inuse.result";
	private static final String PROJECT_LIST_NAMES = "project.list.names";
	private static final String PROJECT_NAME = "project.name";
	private static final String PROJECT_NEXT_KEY = "project.next.key";
	private static final String PROJECT_UPDATE = "project.update";
	
	/**
	 * Wraps a key and its arguments in an AUDIT-severity message; the in-use checks collect these
	 * so callers can report what blocks a delete.
	 */
	private static MessageDBO message(String key, String... args) {
		return new MessageDBO(Severity.AUDIT, key, args);
	}
	
	/**
	 * Reads column 1 of the first row. When no row matches, the statement is closed and an invalid
	 * Project ID error is thrown; no access-level check is made here.
	 */
	public static int getRunLimit(ServerContext ctx, int projectId) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(PROJECT_GET_RUN_LIMIT);
		try {
			dbc.setInt(ps, 1, projectId);
			ResultSet rs = dbc.query(ps);
			if (dbc.next(rs))
				return dbc.getInt(rs, 1);
		} finally {
			dbc.close(ps);
		}
		throw APIException.invalid("Project", "ID");
	}
	
	/**
	 * Maps the current row by column position, so the caller must already have advanced rs.
	 * Columns 7 and 8 are never read; create writes fixed values there. Notify levels are stored
	 * as strings and parsed back with 0 passed as the fallback.
	 */
	public static ProjectDBO buildProject(ServerContext ctx, ResultSet rs) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();
		ProjectDBO prj = new ProjectDBO();
		prj.setProjectId(		dbc.getInt(rs, 1));
		prj.setLevel(			dbc.getInt(rs, 2));
		prj.setName(			dbc.getString(rs, 3));
		prj.setBuildClass(		dbc.getString(rs, 4));
		prj.setSelectorId(		dbc.getString(rs, 5));
		prj.setTag(				dbc.getString(rs, 6));
		prj.setEnvironmentId(	dbc.getInt(rs, 9));
		// Only the character 'Y' maps to true; any other stored value reads as inactive.
		prj.setActive(			dbc.getChar(rs, 10) == 'Y');
		prj.setStartNotify(		TextUtils.toInt( dbc.getString(rs, 11), 0));
		prj.setPassNotify(		TextUtils.toInt( dbc.getString(rs, 12), 0));
		prj.setFailNotify(		TextUtils.toInt( dbc.getString(rs, 13), 0));
		prj.setMaxThread(		dbc.getInt(rs, 14));
		prj.setRunLimit(		dbc.getInt(rs, 15));
		prj.setTagSync(			dbc.getInt(rs, 16));
		prj.setSticky(			dbc.getChar(rs, 17) == 'Y');
		prj.setPassChainId(		dbc.getInt(rs, 18));
		prj.setFailChainId(		dbc.getInt(rs, 19));
		prj.setGeoId(			dbc.getString(rs, 20));
		return prj;
	}

	/**
	 * Writes only the Y/N active flag, without sanityCheck or an existence check. The returned
	 * name comes from the passed object, not from the database.
	 */
	public static String activate(ServerContext ctx, ProjectDBO proj, boolean active) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();

		PreparedStatement ps = dbc.prepare(PROJECT_ACTIVE);
		try {
			dbc.setChar(ps, 1, active ? 'Y' : 'N');
			dbc.setInt(ps, 2, proj.getProjectId());
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
		return proj.getName();
	}
	
	/**
	 * findById throws for ids of 0 or less and returns null for missing or inaccessible projects,
	 * so both cases end in InvalidProjectId before any reference check runs.
	 */
	public static InUse inUse(ServerContext ctx, int projectId, List<MessageDBO> list, boolean all) throws ServiceException {
		ProjectDBO proj = findById(ctx, projectId);
		if (proj == null)
			throw new APIException("InvalidProjectId", projectId);
		return inUse(ctx, proj, list, all);
	}
	
	/**
	 * With all false, the first hit decides: CHAIN for a chain, project, result or class
	 * reference, YES for a build, cron or tag-sync one. With all true, every query runs, and the
	 * result is CHAIN if any chain-type row was found, otherwise YES if the list is non-empty,
	 * else NO. Example: all true with one chain row and one cron row gives two messages and CHAIN.
	 * The final test looks at the whole list, so callers should pass it empty.
	 */
	private static InUse inUse(ServerContext ctx, ProjectDBO proj, List<MessageDBO> list, boolean all) throws ServiceException {
		// A null list is replaced with a local one, so the result still reflects the matches even
		// though the messages are dropped.
		if (list == null)
			list = new ArrayList<MessageDBO>();
		InUse inUse = InUse.YES;
		
		if (inUseByChain(ctx, proj, list, all)) {
			if (!all)
				return InUse.CHAIN;
			inUse = InUse.CHAIN;
		}
		if (inUseByOther(ctx, proj, list, all) && !all)
			return InUse.YES;
		
		return list.isEmpty() ? InUse.NO : inUse;
	}
	
	/**
	 * Runs four queries in a fixed order (chain, project, result, class), binding the same id to
	 * every placeholder of each. Each row adds a message with the id, the name and that row's
	 * columns. In stop-at-first mode it returns true on the first row. Otherwise it reports
	 * whether anything was added, measured against originalSize so that entries already in the
	 * list don't count.
	 */
	private static boolean inUseByChain(ServerContext ctx, ProjectDBO proj, List<MessageDBO> list, boolean all) throws ServiceException {
		int projectId = proj.getProjectId();
		String name = proj.getName();
		final int originalSize = list.size();
		
		DBConnection dbc = ctx.getDBConnection();			
		PreparedStatement ps = dbc.prepare(PROJECT_INUSE_CHAIN);
		try {
			dbc.setInt(ps, 1, projectId);
			dbc.setInt(ps, 2, projectId);
			dbc.setInt(ps, 3, projectId);
			dbc.setInt(ps, 4, projectId);
			ResultSet rs = dbc.query(ps);
			while (dbc.next(rs)) {
				list.add(message(PROJECT_INUSE_CHAIN,
						String.valueOf(projectId), name,
						dbc.getString(rs, 1), dbc.getString(rs, 2)));
				if (!all) return true;
			}
		} finally {
			dbc.close(ps);
		}
		
		ps = dbc.prepare(PROJECT_INUSE_PROJECT);
		try {
			dbc.setInt(ps, 1, projectId);
			dbc.setInt(ps, 2, projectId);
			dbc.setInt(ps, 3, projectId);
			ResultSet rs = dbc.query(ps);
			while (dbc.next(rs)) {
				list.add(message(PROJECT_INUSE_PROJECT,
						String.valueOf(projectId), name, dbc.getString(rs, 1)));
				if (!all) return true;
			}
		} finally {
			dbc.close(ps);
		}
		
		ps = dbc.prepare(PROJECT_INUSE_RESULT);
		try {
			dbc.setInt(ps, 1, projectId);
			dbc.setInt(ps, 2, projectId);
			dbc.setInt(ps, 3, projectId);
			ResultSet rs = dbc.query(ps);
			while (dbc.next(rs)) {
				list.add(message(PROJECT_INUSE_RESULT,
					String.valueOf(projectId), name,
					dbc.getString(rs, 1), dbc.getString(rs, 2),
					dbc.getString(rs, 3)));
				if (!all) return true;
			}
		} finally {
			dbc.close(ps);
		}
		
		ps = dbc.prepare(PROJECT_INUSE_CLASS);
		try {
			dbc.setInt(ps, 1, projectId);
			dbc.setInt(ps, 2, projectId);
			dbc.setInt(ps, 3, projectId);
			ResultSet rs = dbc.query(ps);
			while (dbc.next(rs)) {
				list.add(message(PROJECT_INUSE_CLASS,
					String.valueOf(projectId), name, dbc.getString(rs, 1)));
				if (!all) return true;
			}
		} finally {
			dbc.close(ps);
		}
		return list.size() != originalSize;
	}
	
	/**
	 * The short-circuit || stops at the first check that returns true, which only happens when all
	 * is false. When all is true, each check returns false after adding its messages, so all three
	 * run and the size comparison reports whether any were added.
	 */
	private static boolean inUseByOther(ServerContext ctx, ProjectDBO proj, List<MessageDBO> list, boolean all) throws ServiceException {
		final int originalSize = list.size();
		DBConnection dbc = ctx.getDBConnection();			
		return inUseByBasic(dbc, proj, PROJECT_INUSE_BUILD, list, all)
			|| inUseByBasic(dbc, proj, PROJECT_INUSE_CRON, list, all)
			|| inUseByBasic(dbc, proj, PROJECT_INUSE_TAGSYNC, list, all)
			|| list.size() > originalSize;
	}
	
	/**
	 * Single-parameter query keyed by project id. Returns true only on a hit in stop-at-first
	 * mode; in collect-all mode it always returns false, and the caller detects hits through the
	 * list size.
	 */
	private static boolean inUseByBasic(DBConnection dbc, ProjectDBO proj, String key, List<MessageDBO> list, boolean all) throws ServiceException {
		PreparedStatement ps = dbc.prepare(key);
		try {
			dbc.setInt(ps, 1, proj.getProjectId());
			ResultSet rs = dbc.query(ps);
			while (dbc.next(rs)) {
				list.add(message(key, String.valueOf(proj.getProjectId()),
					proj.getName(), dbc.getString(rs, 1)));
				if (!all) return true;
			}
		} finally {
			dbc.close(ps);
		}
		return false;
	}
	
	/**
	 * The check runs with all false, so at most one reference message is gathered, and that
	 * message becomes the thrown error. After that, steps, adaptor links, registrations, tags and
	 * templates are deleted before the project row itself is removed.
	 */
	public static String delete(ServerContext ctx, ProjectDBO proj) throws ServiceException {
		List<MessageDBO> inUse = new ArrayList<MessageDBO>();
		if (inUse(ctx, proj, inUse, false) != InUse.NO)
			throw new APIException(inUse.get(0));
		
		StepManager.deleteByProject(ctx, proj.getProjectId());

		DBConnection dbc = ctx.getDBConnection();

		PreparedStatement ps = dbc.prepare(PROJECT_DELETE_ADAPTOR_LINKS);
		try {
			dbc.setInt(ps, 1, proj.getProjectId());
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
		ps = dbc.prepare(PROJECT_DELETE_REGS);
		try {
			dbc.setInt(ps, 1, proj.getProjectId());
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
		ps = dbc.prepare(PROJECT_DELETE_TAGS);
		try {
			dbc.setInt(ps, 1, proj.getProjectId());
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
		ps = dbc.prepare(PROJECT_DELETE_TEMPLS);
		try {
			dbc.setInt(ps, 1, proj.getProjectId());
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
		ps = dbc.prepare(PROJECT_DELETE);
		try {
			dbc.setInt(ps, 1, proj.getProjectId());
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
		return proj.getName();
	}
	
	/**
	 * The create path calls checkDead with no stored record to compare against. The update path
	 * calls checkLive and loads the stored record through findById, so a project the caller cannot
	 * access is reported as a bad id. From then on, most checks run only when creating or when the
	 * field differs from the stored value, so unchanged fields are not re-validated.
	 */
	private static void sanityCheck(ServerContext ctx, ProjectDBO proj, boolean create) throws ServiceException {
		ProjectDBO old;
		int projectId = proj.getProjectId();

		if (create) {
			proj.checkDead();
			old = null;
		} else {
			proj.checkLive();
			old = findById(ctx, projectId);
			if (old == null)
				throw proj.badId();
		}
		
		String name = proj.getName();
		if (TextUtils.isEmpty(name))
			throw proj.badName();
		
		// Reaching here on the update path means old is non-null. The name lookup passes false for
		// checkLevel, so a name already used by a project the caller cannot see still counts as a
		// collision.
		if ((create || !old.getName().equals(name))
			&& exists(ctx, proj.getName(), false))
			throw proj.collision("Name", proj.getName());
		
		if (TextUtils.isEmpty(proj.getTag()))
			throw APIException.invalid("Project", "Tag");
		
		AuthContext auth = ctx.getAuthContext();
		
		int level = proj.getLevel();
		// The caller must be allowed the new level and, when the level changes, the old one too.
		// This stops a project from being moved out of, or into, a level the caller lacks.
		auth.checkLevel(level);
		if (!create && old.getLevel() != level)
			auth.checkLevel(old.getLevel());
		
		String buildClass = proj.getBuildClass();
		if ((create || !old.getBuildClass().equals(buildClass))
			&& (TextUtils.isEmpty( buildClass)
			|| !BuildClassManager.exists(ctx, buildClass)))
			throw APIException.invalid("Class", "Name");
		
		String selectorId = proj.getSelectorId();
		if (create || !old.getSelectorId().equals(selectorId)) {
			if (!TextUtils.isEmpty(selectorId)) {
				if (!SelectorManager.exists(ctx, selectorId))
					throw APIException.invalid("Selector", "ID");
			} else {
				// An empty or null selector is normalised to the empty string on the project
				// before it is stored.
				selectorId = "";
				proj.setSelectorId("");
			}
		}
		
		int envId = proj.getEnvironmentId();
		// Environment id 0 means none and skips the access check.
		if ((create || old.getEnvironmentId() != envId) && envId != 0)
			EnvironmentManager.checkAccess(ctx, envId);
		
		level = proj.getStartNotify();
		// A notify level of 0 means disabled and is not checked; a nonzero level that is new or
		// changed must pass the caller's level check.
		if (level != 0 && (create || old.getStartNotify() != level))
			auth.checkLevel(proj.getStartNotify());
		
		level = proj.getPassNotify();
		if (level != 0 && (create || old.getPassNotify() != level))
			auth.checkLevel(proj.getPassNotify());
		
		level = proj.getFailNotify();
		if (level != 0 && (create || old.getFailNotify() != level))
			auth.checkLevel(proj.getFailNotify());
		
		int syncId = proj.getTagSync();
		// A nonzero tag-sync target that is new or changed must not be the project itself. It must
		// also pass exists(int), which rejects ids of 0 or less and projects the caller cannot
		// access.
		if ((create || old.getTagSync() != syncId) && syncId != 0) {
			if (syncId == proj.getProjectId())
				throw new APIException("ProjectNoSyncSelf");
			if (!exists(ctx, syncId))
				throw new APIException("InvalidProjectId", syncId);
		}
	}
	
	/**
	 * Validates, allocates the next id, inserts the row, then creates the default tag vars for the
	 * new id and tag. Notify levels are written as decimal strings, matching how buildProject
	 * parses them back. A null geoId is stored as an empty string.
	 */
	public static ProjectDBO create(ServerContext ctx, ProjectDBO project) throws ServiceException {
		sanityCheck(ctx, project, true);
		int projectId = generateKey(ctx);
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(PROJECT_ADD);
		try {
			dbc.setInt(ps, 1, projectId);
			dbc.setInt(ps, 2, project.getLevel());
			dbc.setString(ps, 3, project.getName());
			dbc.setString(ps, 4, project.getBuildClass());
			dbc.setString(ps, 5, project.getSelectorId());
			dbc.setString(ps, 6, project.getTag());
			// Columns 7 and 8 get fixed initial values; buildProject does not read them and update
			// does not write them.
			dbc.setChar(ps, 7, '0');
			dbc.setInt(ps, 8, 0);
			dbc.setInt(ps, 9, project.getEnvironmentId());
			dbc.setChar(ps, 10, project.getActive() ? 'Y' : 'N');
			dbc.setString(ps, 11, String.valueOf(project.getStartNotify()));
			dbc.setString(ps, 12, String.valueOf(project.getPassNotify()));
			dbc.setString(ps, 13, String.valueOf(project.getFailNotify()));
			dbc.setInt(ps, 14, project.getMaxThread());
			dbc.setInt(ps, 15, project.getRunLimit());
			dbc.setInt(ps, 16, project.getTagSync());
			dbc.setChar(ps, 17, project.getSticky() ? 'Y' : 'N');
			dbc.setInt(ps, 18, project.getPassChainId());
			dbc.setInt(ps, 19, project.getFailChainId());
			String geoId = project.getGeoId();
			dbc.setString(ps, 20, geoId != null ? geoId : "");
			dbc.execute(ps);
			// The id is set only after execute returns, so a failed insert leaves the object's id
			// unchanged.
			project.setProjectId(projectId);
		} catch (ServiceException se) {
			throw se;
		} finally {
			dbc.close(ps);
		}

		TagVarManager.createDefaultTagVars(ctx, projectId, project.getTag());
		return project;
	}
	
	/**
	 * Parameter positions differ from the insert: columns 7 and 8 are left untouched and the
	 * project id is bound last, as the row key.
	 */
	public static ProjectDBO update(ServerContext ctx, ProjectDBO project) throws ServiceException {
		sanityCheck(ctx, project, false);
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(PROJECT_UPDATE);
		try {
			dbc.setInt(ps, 1, project.getLevel());
			dbc.setString(ps, 2, project.getName());
			dbc.setString(ps, 3, project.getBuildClass());
			dbc.setString(ps, 4, project.getSelectorId());
			dbc.setString(ps, 5, project.getTag());
			dbc.setInt(ps, 6, project.getEnvironmentId());
			dbc.setChar(ps, 7, project.getActive() ? 'Y' : 'N');
			dbc.setString(ps, 8, String.valueOf(project.getStartNotify()));
			dbc.setString(ps, 9, String.valueOf(project.getPassNotify()));
			dbc.setString(ps, 10, String.valueOf(project.getFailNotify()));
			dbc.setInt(ps, 11, project.getMaxThread());
			dbc.setInt(ps, 12, project.getRunLimit());
			dbc.setInt(ps, 13, project.getTagSync());
			dbc.setChar(ps, 14, project.getSticky() ? 'Y' : 'N');
			dbc.setInt(ps, 15, project.getPassChainId());
			dbc.setInt(ps, 16, project.getFailChainId());
			String geoId = project.getGeoId();
			dbc.setString(ps, 17, geoId != null ? geoId : "");
			dbc.setInt(ps, 18, project.getProjectId());
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
		return project;
	}
	
	/**
	 * An id of 0 or less throws instead of returning false. A true result needs a row and access
	 * to the level in column 1.
	 */
	public static boolean exists(ServerContext ctx, int projectId) throws ServiceException {
		if (projectId <= 0)
			throw new APIException("InvalidProjectId", projectId);
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(PROJECT_EXISTS_ID);
		try {
			dbc.setInt(ps, 1, projectId);
			ResultSet rs = dbc.query(ps);
			return dbc.next(rs) && ctx.getAuthContext().canAccess( dbc.getInt(rs, 1));
		} finally {
			dbc.close(ps);
		}
	}

	/**
	 * Public form of the name check, which applies the caller's access filter.
	 */
	public static boolean exists(ServerContext ctx, String projectName) throws ServiceException {
		return exists(ctx, projectName, true);
	}
	
	/**
	 * With checkLevel false, any row with this name counts regardless of level; sanityCheck relies
	 * on this for name uniqueness. An empty name throws with the project.name key.
	 */
	private static boolean exists(ServerContext ctx, String name, boolean checkLevel) throws ServiceException {
		if (TextUtils.isEmpty(name))
			throw new APIException(PROJECT_NAME, name);
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(PROJECT_EXISTS_DESC);
		try {
			dbc.setString(ps, 1, name);
			ResultSet rs = dbc.query(ps);
			return dbc.next(rs)
				&& (!checkLevel || ctx.getAuthContext().canAccess( dbc.getInt(rs, 1)));
		} finally {
			dbc.close(ps);
		}
	}

	/**
	 * Uses the prepare overload that receives the context and makes no canAccess call per row.
	 * Rows are built without loading steps.
	 */
	public static List<ProjectDBO> findAll(ServerContext ctx) throws ServiceException {
		List<ProjectDBO> list = new ArrayList<ProjectDBO>();
		ProjectDBO dbo;
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(PROJECT_FIND_ALL, ctx);
		try {
			ResultSet rs = dbc.query(ps);
			while (dbc.next(rs)) {
				dbo = buildProject(ctx, rs);
				list.add(dbo);
			}
		} finally {
			dbc.close(ps);
		}
		return list;
	}
	
	/**
	 * Maps name to id; if two rows share a name, the later row's id wins.
	 */
	public static Map<String, Integer> findAllNames(ServerContext ctx) throws ServiceException {
		Map<String, Integer> list = new HashMap<String, Integer>();
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(PROJECT_LIST_NAMES, ctx);
		try {
			ResultSet rs = dbc.query(ps);
			while (dbc.next(rs)) {
				int pid = dbc.getInt(rs, 1);
				list.put(dbc.getString(rs, 2), pid);
			}
		} finally {
			dbc.close(ps);
		}
		return list;
	}
	
	/**
	 * Column 2 holds the level and is checked before the row is built. Missing and inaccessible
	 * projects both return null. Matches get their steps loaded through StepManager.
	 */
	public static ProjectDBO findById(ServerContext ctx, int projectId) throws ServiceException {
		if (projectId <= 0)
			throw new APIException("InvalidProjectId", projectId);
		AuthContext auth = ctx.getAuthContext();
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(PROJECT_FIND_ID);
		try {
			dbc.setInt(ps, 1, projectId);
			ResultSet rs = dbc.query(ps);
			if (dbc.next(rs) && auth.canAccess( dbc.getInt(rs, 2)) ) {
				ProjectDBO projectDBO = buildProject(ctx, rs);
				projectDBO.setSteps(
					StepManager.findByProject(ctx, projectDBO.getProjectId(), true));
				return projectDBO;
			}
		} finally {
			dbc.close(ps);
		}
		return null;
	}
	
	/**
	 * Same flow as findById, but keyed by name; an empty name throws instead of returning null.
	 */
	public static ProjectDBO findByName(ServerContext ctx, String projectName) throws ServiceException {
		if (TextUtils.isEmpty(projectName))
			throw APIException.invalid("Project", "Name");
		AuthContext auth = ctx.getAuthContext();
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(PROJECT_FIND_DESC);
		try {
			dbc.setString(ps, 1, projectName);
			ResultSet rs = dbc.query(ps);
			if (dbc.next(rs) && auth.canAccess( dbc.getInt(rs, 2) )) {
				ProjectDBO projectDBO = buildProject(ctx, rs);
				projectDBO.setSteps(
						StepManager.findByProject(ctx, projectDBO.getProjectId(), true));
				return projectDBO;
			}
		} finally {
			dbc.close(ps);
		}
		return null;
	}
	
	/**
	 * Returns column 1 of the key query plus one, or 1 when there is no row. For example, a query
	 * result of 41 gives id 42.
	 */
	private static int generateKey(ServerContext ctx) throws DBException {
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(PROJECT_NEXT_KEY);
		try {
			ResultSet rs = dbc.query(ps);
			int next = dbc.next(rs) ? dbc.getInt(rs, 1) + 1 : 1;
			return next;
		} finally {
			dbc.close(ps);
		}
	}
	
	/**
	 * Column 1 is the level and column 2 the name. Missing and inaccessible projects both throw
	 * InvalidProjectId.
	 */
	public static String getName(ServerContext ctx, int projectId) throws ServiceException {
		if (projectId <= 0)
			throw new APIException("InvalidProjectId", projectId);
		AuthContext auth = ctx.getAuthContext();
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(PROJECT_GET_NAME);
		try {
			dbc.setInt(ps, 1, projectId);
			ResultSet rs = dbc.query(ps);
			if (dbc.next(rs)) {
				if (auth.canAccess( dbc.getInt(rs, 1) ))
					return dbc.getString(rs, 2);
			}
		} finally {
			dbc.close(ps);
		}
		throw new APIException("InvalidProjectId", projectId);
	}
	
	/**
	 * data[0] is parsed with -1 as the fallback, and 0 yields a blank ProjectDBO for a new
	 * project. Any other value goes to findById: "17" loads project 17, while an unparseable value
	 * becomes -1 and ends in InvalidProjectId.
	 */
	public static ProjectDBO prototype(ServerContext ctx, Object[] data) throws ServiceException {
		int projectId = TextUtils.toInt(data[0], -1);
		if (projectId == 0)
			return new ProjectDBO();
		else {
			ProjectDBO proj = findById(ctx, projectId);
			if (proj != null)
				return proj;
			throw new APIException("InvalidProjectId", projectId);
		}
	}
}
