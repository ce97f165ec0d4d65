package com.brinonix.services.server.api;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.dbo.MessageDBO;
import com.brinonix.services.common.dbo.TimeZoneDBO;
import com.brinonix.services.common.dbo.UserDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.db.ConnectionFactory;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;
import com.brinonix.services.server.lock.Lock;
import com.brinonix.services.server.manager.MessageManager;
import com.brinonix.services.server.manager.TimeZoneManager;
import com.brinonix.services.server.text.TextFormatter;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Encapsulates and holds the current user's authentication context.
 */
 
public class ServerContext extends PhantomReference<Object> {
    static final Logger log = Logger.getLogger(ServerContext.class.getName());
    
    /**
     * Shared by all contexts and drained only by SessionCleaner.
     */
    static final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

    private boolean autoCommit = true;
    private DBConnection dbc;
    private AuthContext authctx;
    private ULocale locale = null;
    private TimeZone tzone = null;
    private TextFormatter tf = null;
    private List<MessageDBO> messages = new ArrayList<MessageDBO>();

    private List<Lock> acquiredLocks = null;
    
    /**
     * WARNING: No methods of this class are synchronized.
     * @param owner the object to associate with this instance.
     */
    public ServerContext(Object owner) {
        // get() on a phantom reference always returns null, so the owner is only a collection
        // trigger and cannot be reached through this context.
        super(owner, queue);
        this.dbc = null;
        this.authctx = new AuthContext();
    }

    /**
     * @return <code>true</code> if this connection has auto-commit enabled.
     */
    public boolean getAutoCommit() {
        return autoCommit;
    }

    /**
     * @return the database connection associated with this context
     * @throws DBException if the connection couldn't be established.
     */
    public DBConnection getDBConnection() throws DBException {
        // Reconnects lazily, so a call after release(), detach() or closeDBConnections() gets a
        // fresh connection with none of the earlier transaction state.
        if (dbc == null || dbc.isClosed()) {
            dbc = ConnectionFactory.getConnection();
        }
        return dbc;
    }

    /**
     * @return the authcontext associated with this server context
     */
    public AuthContext getAuthContext() {
        return authctx;
    }

    /**
     * Enable or disable auto-commit (enabled by default).
     *
     * @param ac if <code>true</code>, commit each operation.
     */
    public void setAutoCommit(boolean ac) {
        this.autoCommit = ac;
    }

    void setAuthContext(AuthContext actx) {
    	this.authctx = actx;
    }
    
    public List<Lock> getLocks() {
    	return this.acquiredLocks;
    }
    
    public void setLocks(List<Lock> newlyAcquiredLocks) {
    	this.acquiredLocks = newlyAcquiredLocks;
    }
    
    /**
     * Resets the text formatter.
     */
    public void resetTextFormatter() {
        tf = null;
    }

    /**
     * @return the user-specified or system default locale.
     */
    public ULocale getLocale() {
        // An explicit locale wins. Otherwise the user's locale is rebuilt on every call and never
        // cached here.
        if (locale != null) {
            return locale;
        }
        // create the user's locale
        UserDBO user = getAuthContext().getUser();
        if (user != null) {
            String lang = user.getLocale();
            if (!TextUtils.isEmpty(lang)) {
                return new ULocale(lang);
            }
        }
        // Used when there is no user or the user's locale string is empty.
        return ULocale.getDefault();
    }

    /**
     * Set the locale to something other than the locale associated with the current user.
     * @param locale the locale to set in the user's session, or <code>null</code> to use the user's locale.
     */
    public void setLocale(ULocale locale) {
        this.locale = locale;

        // regenerate the textformatter, now that the locale is set
        tf = null;
    }

    /**
     * @return the user-specified or system default time zone.
     */
    public TimeZone getTimeZone() throws ServiceException {
    	int offset=0;
    	String offsetstring = null;
        // Only the explicit override is cached; the user-derived zone is looked up again on every
        // call.
        if (tzone != null) {
            return tzone;
        }
        // create the user's time zone
        UserDBO user = getAuthContext().getUser();
        if (user != null) {
            // This local shadows the field, so the override check above uses the field, not this
            // value.
            String tzone = user.getTimeZone();
            TimeZoneDBO tzDBO = TimeZoneManager.findById(this,tzone);
           if(tzDBO!=null){
            	offset = tzDBO.getGmtOffset();
            	// The offset is in seconds: 19800 gives "GMT+5:30", -18000 "GMT-5:00".
            	offset = offset/60;
            	offsetstring = String.format("GMT%c%d:%02d", offset < 0 ? '-' : '+', Math.abs(offset) / 60, Math.abs(offset) % 60);
             
            	if (!TextUtils.isEmpty(tzone)) {
            	
            		return TimeZone.getTimeZone(offsetstring);
            	}
            }
        }
        // Reached when there is no user, no matching time zone record, or an empty zone id.
        return TimeZone.getDefault();
    }

    /**
     * Set the time zone to something other than the time zone associated with the current user.
     * @param tzone the time zone to set in the user's session.
     */
    public void setTimeZone(TimeZone tzone) {
        this.tzone = tzone;

        // regenerate the textformatter, now that the timezone is set
        tf = null;
    }

    /**
     * @return the text formatter associated with the user's locale
     */
    public TextFormatter getTextFormatter() throws ServiceException {
        // Cached until setLocale, setTimeZone or resetTextFormatter clears it, so a change to the
        // user's own settings shows only after a reset.
        if (tf == null) {
            tf = new TextFormatter(getLocale(), getTimeZone());
        }
        return tf;
    }

    /**
     * @param aLocaleStr the locale (language + country + variant) as a string
     * @param tzoneStr the time zone as a string
     * @return a text formatter for the specified locale and time zone
     */
    public TextFormatter getTextFormatter(String aLocaleStr, String tzoneStr) throws ServiceException {
    	
        // An empty argument falls back to this context's value. Only when both are empty is the
        // cached formatter returned; every other case builds a new, uncached one.
        if (TextUtils.isEmpty(aLocaleStr)) {
            if (TextUtils.isEmpty(tzoneStr)){
                return getTextFormatter();
            }
            return new TextFormatter(getLocale(), TimeZone.getTimeZone(tzoneStr));
        }      
        if (TextUtils.isEmpty(tzoneStr)) {
            return new TextFormatter(new ULocale(aLocaleStr), getTimeZone());
        }
        return new TextFormatter(new ULocale(aLocaleStr), TimeZone.getTimeZone(tzoneStr));
    }

    /**
     * Rolls back, then closes the JDBC connection associated with this service context.
     */
    void release() {
        // Rollback and close are tried separately, so a failed rollback still lets the close run.
        // Called from the cleaner thread.
        try {
            rollback();
         } catch (DBException dbe) {
            log.warning("!!!" + dbe);
        }

        try {
            closeDBConnections();
         } catch (DBException dbe) {
            log.warning("!!!" + dbe);
        }
        // Cleared even if closing failed, so the next getDBConnection opens a new connection.
        dbc = null;
    }

    /**
     * Rolls back and closes this context's open connection, if any, unless a
     * transaction has been started on it.
     *
     * @throws DBException if an error occurs while rolling back or closing the database connection.
     */
    void detach() throws DBException {
        // A connection with a started transaction is left open and kept, so the transaction
        // survives.
        if (dbc != null && !dbc.getTransactionStarted()) {
            dbc.rollback();
            dbc.close();
            dbc = null;
        }
    }

    /**
     * Rolls back this context's open connection, if any.
     *
     * @throws DBException if an error occurs while rolling back the database connection.
     */
    public void rollback() throws DBException {
        if (log.isLoggable(Level.FINEST)) {
            log.finest("Rolling back " + this + "'s DB connection");
        }
        try {
            // Does nothing when there is no connection or it is already closed.
            if (dbc != null && !dbc.isClosed()) {
                dbc.rollback();
            }
        } finally {
        }
    }

    /**
     * Closes this service context's database connection.
     *
     * @throws DBException if an error occurs while closing the connection.
     */
    public void closeDBConnections() throws DBException {
        if (log.isLoggable(Level.FINEST)) {
            log.finest("Closing " + this + "'s DB connections");
        }
        try {
            // Does nothing when there is no connection or it is already closed.
            if (dbc != null && !dbc.isClosed()) {
                dbc.close();
            }
        } finally {
        }
    }

    /**
     * Adds an audit message to this context.
     * @param msgKey the message key.
     * @param args optional message arguments.
     */
    public MessageDBO logAudit(String msgKey, String... args) throws ServiceException {
        return logMessage(MessageDBO.Severity.AUDIT, msgKey, args);
    }

    /**
     * Adds an info message to this context.
     * @param msgKey the message key.
     * @param args optional message arguments.
     */
    public MessageDBO logInfo(String msgKey, String... args) throws ServiceException {
        return logMessage(MessageDBO.Severity.INFO, msgKey, args);
    }

    /**
     * Adds a warning message to this context.
     * @param msgKey the message key.
     * @param args optional message arguments.
     */
    public MessageDBO logWarning(String msgKey, String... args) throws ServiceException {
        return logMessage(MessageDBO.Severity.WARNING, msgKey, args);
    }

    /**
     * Adds an error message to this context.
     * @param msgKey the message key.
     * @param args optional message arguments.
     */
    public MessageDBO logError(String msgKey, String... args) throws ServiceException {
        return logMessage(MessageDBO.Severity.ERROR, msgKey, args);
    }

    public MessageDBO logMessage(MessageDBO.Severity severity, String msgKey, String... args) throws ServiceException {
       return logMessage(new MessageDBO(severity, msgKey, args));
    }

    /**
     * Adds an audit message to this context with the specified indirection mask.
     * @param mask the indirection mask.
     * @param msgKey the message key.
     * @param args optional message arguments.
     */
    public MessageDBO logAudit(int mask, String msgKey, String... args) throws ServiceException {
        return logMessage(mask, MessageDBO.Severity.AUDIT, msgKey, args);
    }

    /**
     * Adds an info message to this context with the specified indirection mask.
     * @param mask the indirection mask.
     * @param msgKey the message key.
     * @param args optional message arguments.
     */
    public MessageDBO logInfo(int mask, String msgKey, String... args) throws ServiceException {
        return logMessage(mask, MessageDBO.Severity.INFO, msgKey, args);
    }

    /**
     * Adds a warning message to this context with the specified indirection mask.
     * @param mask the indirection mask.
     * @param msgKey the message key.
     * @param args optional message arguments.
     */
    public MessageDBO logWarning(int mask, String msgKey, String ... args) throws ServiceException {
        return logMessage(mask, MessageDBO.Severity.WARNING, msgKey, args);
    }

    /**
     * Adds an error message to this context with the specified indirection mask.
     * @param mask the indirection mask.
     * @param msgKey the message key.
     * @param args optional message arguments.
     */
    public MessageDBO logError(int mask, String msgKey, String... args) throws ServiceException {
        return logMessage(mask, MessageDBO.Severity.ERROR, msgKey, args);
   }

    public MessageDBO logMessage(int mask, MessageDBO.Severity severity, String msgKey, String... args) throws ServiceException {
    	MessageDBO msg = new MessageDBO(severity, msgKey, args);
    	msg.setIndirectionMask(mask);
    	return logMessage(msg);
    }

    public MessageDBO logMessage(MessageDBO message) throws ServiceException {
    	// Persisted first; if create throws, nothing is added to this context's list.
    	MessageDBO msg = MessageManager.create(this,message);
    	this.messages.add(msg);
    	return msg;
    }
    
    public List<MessageDBO> clearLog() {
    	// The caller gets the accumulated list, and later messages go to a fresh one.
    	List<MessageDBO> messages = this.messages;
    	this.messages = new ArrayList<MessageDBO>();
    	return messages;
    }
    
    static final class SessionCleaner extends Thread {
        private SessionCleaner() {
            super("ServicesLayer[SessionCleaner]");
            // Daemon, so this endless loop does not keep the JVM alive.
            setDaemon(true);
        }

        static final SessionCleaner instance = new SessionCleaner();

        @Override
        public void run() {
            for (;;) {
                try {
                    // Blocks until a context is enqueued. Failures are logged and the loop
                    // continues.
                    ServerContext ctx = (ServerContext)queue.remove();
                    ctx.release();
                } catch (Exception ex) {
                    log.log(Level.SEVERE, "!!!", ex);
                }
            }
        }
    }

    static {
        // Starts once, when this class is initialized.
        SessionCleaner.instance.start();
    }
}
