/*
 * Reads and deletes log entries tied to builds. Longer messages are held in blocks that
 * BlockManager stores separately, with the key in the log row. Lookups go from a build ID and uid
 * to a log ID through ResultManager, then load every entry for that log ID. Deletion gathers all
 * block keys for a build before removing the blocks and then the rows.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.FilterPatternDBO;
import com.brinonix.services.common.dbo.LogDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LogManager {

    private static final String LOG_FIND_LOGID    = "log.find.logId";
    private static final String LOG_DELETE_BID    = "log.delete.bid";
    private static final String LOG_BLOCKS_BID    = "log.blocks.bid";
    
    private LogManager() {}    

    public static LogDBO buildLog(ServerContext ctx, ResultSet rs, boolean getMsg) throws DBException {
        DBConnection dbc = ctx.getDBConnection();
        LogDBO log = new LogDBO();

        log.setUid(dbc.getString(rs, 1));
        log.setType(dbc.getString(rs, 2));
        log.setLineId(dbc.getInt(rs, 3));
        log.setStamp(dbc.getInt(rs, 4));
        // Column 6 is inline message text and column 5 an optional block key. When the key is
        // present it overrides the inline text: with getMsg the block text is loaded, without it
        // the text is set to null.
        String msgKey = dbc.getString(rs, 5);
        log.setMessageText(dbc.getString(rs, 6));
        log.setFilterAction(FilterPatternDBO.Action.fromDB(dbc.getChar(rs, 7)));
        log.setStepPart(dbc.getInt(rs, 8));
        
        if (!TextUtils.isEmpty(msgKey)) {
            log.setMessageText(getMsg ? BlockManager.findById(ctx, msgKey) : null);
        }
        return log;
    }
    
    private static List<LogDBO> findByLogId(ServerContext ctx, String uid) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(LOG_FIND_LOGID);
        try {
            dbc.setString(ps, 1, uid);
            ResultSet rs = dbc.query(ps);
            List<LogDBO> logs = new ArrayList<LogDBO>();
            
            while (dbc.next(rs)) {
                logs.add(buildLog(ctx, rs, true));
            }
            return logs;
        }
        finally{
            dbc.close(ps);
        }
    }
    
    public static List<LogDBO> findByResult(ServerContext ctx, int buildId, String uid) throws ServiceException {
        String logId = ResultManager.getLogId(ctx, buildId, uid);
        // Returns null when the result has no log ID, but an empty list when the log ID has no
        // entries.
        return logId == null ? null : findByLogId(ctx, logId);
    }

    public static void deleteAllByBuild(ServerContext ctx, int buildId) throws ServiceException {
        if (!BuildManager.exists(ctx, buildId)) {
            throw new APIException("build.id", buildId);
        }
        
        List<String> blocks = new ArrayList<String>();
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(LOG_BLOCKS_BID);
        try {
            dbc.setInt(ps, 1, buildId);
            ResultSet rs = dbc.query(ps);
            // Empty block keys are dropped so only real blocks are passed to BlockManager.
            while (dbc.next(rs)) {
                String block = dbc.getString(rs, 1);
                if (!TextUtils.isEmpty(block)) {
                    blocks.add(block);
                }
            }
        }
        finally{
            dbc.close(ps);
        }
        
        // Block keys are read before the log rows are deleted, because the keys live only in those
        // rows.
        BlockManager.delete(ctx, blocks);

        ps = dbc.prepare(LOG_DELETE_BID);
        try {
            dbc.setInt(ps, 1, buildId);
            dbc.execute(ps);            
        }
        finally {
            dbc.close(ps);
        }
    }
    
    
    /**
     * Ignores its arguments and always returns a blank log.
     */
    public static LogDBO prototype(ServerContext ctx, Object[] data) {
        return new LogDBO();
    }
    
}
