/*
 * Serves API commands that read and change filters and the ordered patterns inside them. invoke
 * switches on the request's command code to one handler per code. Each handler pulls its inputs
 * through the getReq helpers, checks permission and the caller's level through the AuthContext,
 * calls FilterManager or FilterPatternManager, and writes replies under filter.* keys. Patterns
 * hold positions within their filter, so inserting, deleting, moving or copying an entry also
 * shifts the sequence numbers of its neighbours. addFilter, deleteFilter and the add, update and
 * delete entry handlers hold FILTER_DATA_LOCK and release it in finally, and most changes are
 * logged as audit events.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.FilterDBO;
import com.brinonix.services.common.dbo.FilterPatternDBO;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBException;
import com.brinonix.services.server.lock.Lock;
import com.brinonix.services.server.manager.FilterManager;
import com.brinonix.services.server.manager.FilterPatternManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// IMPLEMENTATION NOTE:
// A sequence number is an "ordinal" (position in list, base 1),
// NOT a "level" or "priority".

public class FilterCommands extends AbstractCommandProvider {

	/**
	 * Single shared instance; the private constructor keeps it the only one, and the class has no
	 * instance fields, so nothing is shared between requests.
	 */
	public static final FilterCommands instance = new FilterCommands();
	
	private FilterCommands() {
	}
	
	/**
	 * Command codes this provider serves; each has a matching case in invoke, so a code added here
	 * without a case would make invoke throw for it.
	 */
	private static final int COMMAND_LIST[] = new int[] {
		2306,
		2305,
		2321,
		2323,
		2322,
		2324,
		2326,
		2325,
		2327,
		2328,
	};
	
	@Override
	public int[] getCommandList() {
		return COMMAND_LIST;
	}
	
	@Override
	public void invoke(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		int cmd = req.getCommand();
		switch (cmd) {
			case 2306: 
				findFilterById(conn, req);
				break;
			case 2305:
				findAllFilters(conn, req);
				break;
			case 2321:
				addFilter(conn, req);
				break;
			case 2322:
				deleteFilter(conn, req);
				break;
			case 2323:
				updateFilter(conn, req);
				break;
			case 2324:
				addFilterEntry(conn, req);
				break;
			case 2325:
				deleteFilterEntry(conn, req);
				break;
			case 2326:
				updateFilterEntry(conn, req);
				break;
			case 2327:
				moveFilterEntry(conn, req);
				break;
			case 2328:
				copyFilterEntry(conn, req);
				break;
			default:
				// Any code not handled above fails with the exception built by unknownCommand.
				throw unknownCommand(cmd);
		}
	}
	
	/**
	 * Reads a positive filter.did value; if findById yields null, a null filter.DBO entry is still
	 * written and no pattern list follows.
	 */
	private void findFilterById(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		int filterId = getReqFilterId(req);
		ServerContext ctx = conn.getServerContext();
		writeDBOAndPatterns(conn, FilterManager.findById(ctx, filterId));
	}
	
	private void findAllFilters(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		conn.writeEntry("filter.LIST", FilterManager.findAll(ctx));
	}
	
	private void addFilter(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		AuthContext auth = ctx.getAuthContext();
		// Permission is checked before the body is parsed, so a caller without AddFilterSet is
		// refused even when the body is malformed.
		auth.checkPerm(Permission.AddFilterSet);
		FilterDBO filter = getReqDBO(req);
		auth.checkLevel(filter.getLevel());
		filter.setPatterns(getReqPatterns(req));
		List<FilterPatternDBO> patterns = filter.getPatterns();
		if (patterns != null) {
			for (FilterPatternDBO pattern: patterns) {
				// A notification level of 0 is skipped and any other level must pass checkLevel;
				// for patterns with levels 0 and 5, only 5 is checked.
				int level = pattern.getNotificationLevel();
				if (level != 0)
					auth.checkLevel(level);
			}
		}
		// The lock is taken only after every check has passed, and it covers both the create and
		// the audit entry; finally tolerates a null lock.
		Lock lock = Lock.FILTER_DATA_LOCK.lock();
		try {
			writeDBOAndPatterns(conn, FilterManager.create(ctx, filter));
			ctx.logAudit("FilterCreated", new String[] {filter.getName()});
		} catch (APIException apie) {
			ctx.logAudit("FiltersNoCreate", new String[] {filter.getName()});
			throw apie;
		} finally {
			if (lock != null) lock.release();
		}
	}
	
	/**
	 * Unlike create, the reply carries only filter.DBO and no pattern list.
	 */
	private void updateFilter(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		AuthContext auth = ctx.getAuthContext();
		FilterDBO filter = getReqDBO(req);
		try {
			auth.checkPerm(Permission.AddFilterSet);
			auth.checkLevel(filter.getLevel());
			// Access is judged by the stored filter's level, not the one sent. An absent filter
			// and an inaccessible one raise the same invalid-ID error, so a caller cannot tell
			// them apart.
			FilterDBO existing = FilterManager.findById(ctx, filter.getFilterId());
			if (existing == null || !auth.canAccess(existing.getLevel()))
				throw APIException.invalid("Filter", "ID");
			writeDBO(conn, FilterManager.update(ctx, filter));
			ctx.logAudit("FilterUpdated", new String[] {filter.getName()});
		} catch (APIException apie) {
			// Any APIException from the checks, the lookup or the update is audited without the
			// name and rethrown.
			ctx.logAudit("FilterNoUpdate");
			throw apie;
		}
	}
	
	private void deleteFilter(APIServerConnection conn, APIRequest req) throws ServiceException {
		ServerContext ctx = conn.getServerContext();
		int filterId = getReqFilterId(req);
		// The ID is parsed before locking; the permission check, lookup and delete all run under
		// the lock, which finally releases on every path.
		Lock lock = Lock.FILTER_DATA_LOCK.lock();
		try {
			ctx.getAuthContext().checkPerm(Permission.DeleteFilterSet);
			FilterDBO filter = FilterManager.findById(ctx, filterId);
			if (filter == null)
				throw APIException.invalid("Filter", "ID");
			FilterManager.delete(ctx, filter);
			ctx.logAudit("FilterDeleted", new String[] {String.valueOf(filterId)});
		} catch (APIException apie) {
			ctx.logAudit("FiltersNoRem");
			throw apie;
		} finally {
			if (lock != null) lock.release();
		}
	}
	
	private void addFilterEntry(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		FilterPatternDBO pattern = getReqPattern(req);
		Lock lock = Lock.FILTER_DATA_LOCK.lock();
		try {
			ctx.getAuthContext().checkPerm(Permission.AddFilterSetEntry);
			// The stored level of the owning filter, not anything sent with the pattern, decides
			// whether the caller may add to it.
			int level = FilterManager.getLevelForFilter(ctx, pattern.getFilterId());
			ctx.getAuthContext().checkLevel(level);
			// Neighbours are shifted before the new pattern is created, so the order of these
			// calls matters; for ordinal 3, the bounds passed are 2 and Integer.MAX_VALUE - 1.
			int ordinal = pattern.getFilterOrdinal();
			FilterManager.incrementSequenceNumbers(ctx, pattern.getFilterId(), ordinal - 1, Integer.MAX_VALUE - 1);
			// The reply and the audit both use the pattern as returned by
			// FilterPatternManager.create, not the request's copy.
			conn.writeEntry("filter.pattern.DBO", pattern = FilterPatternManager.create(ctx, pattern));
			ctx.logAudit("FilterPatternCreated", new String[] {pattern.getPattern(), String.valueOf(pattern.getFilterId())});
		} catch (APIException apie) {
			ctx.logAudit("FiltersNoAssPat");
			throw apie;
		} finally {
			if (lock != null) lock.release();
		}
	}
	
	private void updateFilterEntry(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		FilterPatternDBO pattern = getReqPattern(req);
		Lock lock = Lock.FILTER_DATA_LOCK.lock();
		try {
			ctx.getAuthContext().checkPerm(Permission.EditFilterSetEntry);
			int level = FilterManager.getLevelForFilter(ctx, pattern.getFilterId());
			// Refusal is reported as an invalid filter ID, the same error an unknown filter gives
			// elsewhere.
			if (!ctx.getAuthContext().canAccess(level))
				throw APIException.invalid("Filter", "ID");
			conn.writeEntry("filter.pattern.DBO", pattern = FilterPatternManager.update(ctx, pattern));
			ctx.logAudit("FilterPatternUpdated", new String[] {pattern.getPattern(), String.valueOf(pattern.getFilterId())});
		} finally {
			if (lock != null) lock.release();
		}
	}
	
	private void deleteFilterEntry(APIServerConnection conn, APIRequest req) throws ServiceException {
		ServerContext ctx = conn.getServerContext();
		Lock lock = Lock.FILTER_DATA_LOCK.lock();
		try {
			ctx.getAuthContext().checkPerm(Permission.DeleteFilterSetEntry);
			// Permission is checked before the filter ID is read, and both happen while the lock
			// is held.
			int filterId = getReqPatternFilterId(req);
			int level = FilterManager.getLevelForFilter(ctx, filterId);
			if (!ctx.getAuthContext().canAccess(level))
				throw APIException.invalid("Filter", "ID");
			// getReqInt accepts 0, so an ordinal of 0 passes validation here.
			int ordinal = getReqSequenceNumber(req);
			// The pattern is removed first and the neighbours are shifted afterwards; deleting
			// ordinal 2 passes 2 as the lower bound.
			FilterPatternManager.delete(ctx, filterId, ordinal);
			FilterManager.decrementSequenceNumbers(ctx, filterId, ordinal, Integer.MAX_VALUE - 1);			
			ctx.logAudit("FilterPatternDeleted", new String[] {String.valueOf(ordinal), String.valueOf(filterId)});
		} catch (DBException dbe) {
			throw new APIException("FilterNoDelPat", dbe);
		} finally {
			if (lock != null) lock.release();
		}
	}
	
	private void moveFilterEntry(APIServerConnection conn, APIRequest req) throws ServiceException {
		ServerContext ctx = conn.getServerContext();
		ctx.getAuthContext().checkPerm(Permission.EditFilterSetEntry);
		int filterId = getReqFilterId(req);
		int level = FilterManager.getLevelForFilter(ctx, filterId);
		if (!ctx.getAuthContext().canAccess(level))
			throw APIException.invalid("Filter", "ID");
		int fromIndex = getReqFromIndex(req);
		int toIndex = getReqToIndex(req);
		// Equal positions change nothing; otherwise the moved entry is parked at Integer.MIN_VALUE
		// while the others shift, so it never shares a number with a neighbour mid-move.
		if (fromIndex != toIndex) {
			FilterManager.setSequenceNumber(ctx, filterId, fromIndex, Integer.MIN_VALUE);
			// Moving from 2 to 5 decrements with bounds 2 and 5; moving from 5 to 2 increments
			// with bounds 2 and 5. The parked entry then takes toIndex.
			if (fromIndex < toIndex)
				FilterManager.decrementSequenceNumbers(ctx, filterId, fromIndex, toIndex);
			else
				FilterManager.incrementSequenceNumbers(ctx, filterId, toIndex, fromIndex);
			FilterManager.setSequenceNumber(ctx, filterId, Integer.MIN_VALUE, toIndex);
		}
	}
	
	private void copyFilterEntry(APIServerConnection conn, APIRequest req) throws ServiceException {
		ServerContext ctx = conn.getServerContext();
		ctx.getAuthContext().checkPerm(Permission.AddFilterSetEntry);
		int filterId = getReqFilterId(req);
		int level = FilterManager.getLevelForFilter(ctx, filterId);
		if (!ctx.getAuthContext().canAccess(level))
			throw APIException.invalid("Filter", "ID");
		int fromIndex = getReqFromIndex(req);
		int toIndex = getReqToIndex(req);
		// The indexes are read as zero-based here: fromIndex 0 reads ordinal 1, and toIndex 2
		// gives the copy ordinal 3, with neighbours shifted from lower bound 2 before the create.
		FilterPatternDBO pattern = FilterPatternManager.findById(ctx, filterId, fromIndex + 1);
		if (pattern == null)
			throw APIException.invalid("Filter", "Index");
		pattern.setFilterOrdinal(toIndex + 1);
		FilterManager.incrementSequenceNumbers(ctx, filterId, toIndex, Integer.MAX_VALUE - 1);
		FilterPatternManager.create(ctx, pattern);
	}
	
	/**
	 * The -1 default makes an absent key and a negative value look alike, so containsKey separates
	 * them. Absent gives a missing error; present and negative gives an errKey error carrying the
	 * value. Zero is accepted.
	 */
	private int getReqInt(APIRequest req, String key, String errKey) throws APIException {
		int value = req.getInt(key, -1);
		if (value < 0) {
			if (!req.containsKey(key))
				throw APIException.missing(key);
			throw new APIException(errKey, value);
		}
		return value;
	}
	
	/**
	 * Like getReqInt, but 0 is refused too, and a bad value that is present is reported as an
	 * invalid Filter field named by errKey.
	 */
	private int getReqPosInt(APIRequest req, String key, String errKey) throws APIException {
		int value = req.getInt(key, 0); // values of 0 or less are rejected
		if (value <= 0) {
			if (!req.containsKey(key))
				throw APIException.missing(key);
			throw APIException.invalid("Filter", errKey);
		}
		return value;
	}
	
	private int getReqFilterId(APIRequest req) throws APIException {
		return getReqPosInt(req, "filter.did", "ID");
	}
	
	private int getReqPatternFilterId(APIRequest req) throws APIException {
		return getReqPosInt(req, "filter.pattern.filterId", "ID");
	}
	
	/**
	 * The ordinal and both indexes go through getReqInt and may be 0, while IDs go through
	 * getReqPosInt and must be at least 1.
	 */
	private int getReqSequenceNumber(APIRequest req) throws APIException {
		return getReqInt(req, "filter.pattern.ordinal", "Index");
	}
	
	private int getReqFromIndex(APIRequest req) throws APIException {
		return getReqInt(req, "filter.from.index", "Index");
	}

	private int getReqToIndex(APIRequest req) throws APIException {
		return getReqInt(req, "filter.to.index", "Index");
	}
	
	private FilterDBO getReqDBO(APIRequest req) throws APIException {
		Object[] data = req.getArray("filter.DBO");
		if (data == null)
			throw APIException.missing("filter.DBO");
		return new FilterDBO().fromArray(data);
	}
	
	private FilterPatternDBO getReqPattern(APIRequest req) throws APIException {
		Object[] data = req.getArray("filter.pattern.DBO");
		if (data == null)
			throw APIException.missing("filter.pattern.DBO");
		return new FilterPatternDBO().fromArray(data);
	}

	/**
	 * An absent list yields an empty list, never null. Each element must itself be an Object[], or
	 * the cast throws ClassCastException.
	 */
	private List<FilterPatternDBO> getReqPatterns(APIRequest req) throws APIException {
		Object[] list = req.getArray("filter.pattern.LIST");
		if (list == null)
			return new ArrayList<FilterPatternDBO>();
		List<FilterPatternDBO> pats = new ArrayList<FilterPatternDBO>(list.length);
		for (Object pat: list)
			pats.add(new FilterPatternDBO().fromArray((Object[]) pat));
		return pats;
	}
	
	/**
	 * The filter entry is written even when null. Patterns follow only for a non-null filter whose
	 * list is non-empty.
	 */
	private void writeDBOAndPatterns(APIServerConnection conn, FilterDBO filter) throws IOException {
		writeDBO(conn, filter);
		if (filter != null)
			writePatterns(conn, filter.getPatterns());
	}
	
	private void writeDBO(APIServerConnection conn, FilterDBO filter) throws IOException {
		conn.writeEntry("filter.DBO", filter);
	}
	
	private void writePatterns(APIServerConnection conn, List<FilterPatternDBO> patterns) throws IOException {
		if (patterns != null && patterns.size() > 0)
			conn.writeEntry("filter.pattern.LIST", patterns);
	}
}
