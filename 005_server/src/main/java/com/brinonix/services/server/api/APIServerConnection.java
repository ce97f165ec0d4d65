/*
 * Serves one client connection. process reads complete requests from the buffered connection's
 * read buffer and handles each in turn through a per-connection ServerContext holding the auth
 * context, database connection, acquired locks and collected messages. handleRequest writes a
 * success header, hands the request to APICommandProcessor and writes the footer. It then commits
 * or rolls back when auto-commit is on and releases the locks the processor acquired. report turns
 * failures into error responses, and setAuthToken and logout change the context's login state.
 */
package com.brinonix.services.server.api;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIConnection;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.api.AbstractProtocolImpl;
import com.brinonix.services.common.api.ProtocolException;
import com.brinonix.services.common.io.IBufferedConnection;
import com.brinonix.services.common.io.IBufferedConnectionCallback;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;
import com.brinonix.services.server.lock.Lock;
import com.brinonix.services.server.util.RequiredLockList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APIServerConnection extends APIConnection implements IBufferedConnectionCallback
{
    protected static final Logger log = Logger.getLogger(APIServerConnection.class.getName());

    private final ServerContext ctx = new ServerContext(this);
    
    public APIServerConnection(IBufferedConnection conn) throws IOException
    {
        super(conn);
        conn.setCallback(this);
    }
    
    public ServerContext getServerContext()
    {
        return ctx;
    }
    
    public void process() throws IOException, ProtocolException
    {
        guessProtocol();
        
        ByteBuffer rbuf = buffer.getReadBuffer();
        
        // Loops while unread bytes remain; readRequest returning null means no complete request is
        // available, so the loop stops until more data arrives.
        while (rbuf.remaining() > 0)
        {
            AbstractProtocolImpl proto = getProtocolImpl();
            try
            {
                APIRequest req = proto.readRequest(true);
                if (req != null)
                {
                    AuthContext saved = ctx.getAuthContext();
                    int uid = req.getUserId();
                    // A nonzero user id switches the context to the one returned by setuid for
                    // this request only; the finally block restores the saved context even when
                    // handling throws.
                    if (uid != 0)
                    {
                        ctx.setAuthContext(saved.setuid(this, uid));
                    }
                    try
                    {
                        handleRequest(req);
                    }
                    finally
                    {
                        if (uid != 0)
                            ctx.setAuthContext(saved);
                    }
                }
                else
                {
                    break;
                }
            }
            catch (ProtocolException pe)
            {
                // A protocol error gets an error response, then the protocol is invalidated and
                // the exception rethrown, which leaves the loop and skips the detach below.
                report(pe);
                proto.invalidate();
                throw pe;
            }
            catch (ServiceException se)
            {
                // Service and runtime failures are reported and the loop moves on to the next
                // request in the buffer; a RuntimeException is first wrapped as an APIException.
                report(se);
                log.log(Level.WARNING, "!!!", se);
            }
            catch (RuntimeException re)
            {
                report(new APIException("UnexpectedException", re.toString(), re));
                log.log(Level.WARNING, "!!!", re);
            }
            catch (Error e)
            {
                // An Error is reported the same way as a runtime failure but then rethrown.
                report(new APIException("UnexpectedException", e.toString(), e));
                log.log(Level.SEVERE, "!!!", e);
                throw e;
            }
        }
        
        try
        {
            // Reached when the buffer is drained or no complete request remains; a failure here is
            // only logged.
            ctx.detach();
        }
        catch (ServiceException se)
        {
            log.log(Level.WARNING, "!!!", se);
        }
    }

    private void handleRequest(APIRequest req) throws IOException, ServiceException
    {
        AbstractProtocolImpl proto = getProtocolImpl();
        // ok becomes true only after the footer is written, so an exception from the header, the
        // command or the footer takes the rollback path.
        boolean ok = false;
        try
        {
            // Success response header
            proto.writeHeader(-2147483647, 0);
            
            APICommandProcessor.process(this, req);
            
            proto.writeFooter();
            
            ok = true;
        }
        finally
        {
            try
            {
                // With auto-commit off nothing is committed or rolled back here, and the
                // transaction stays open.
                if (ctx.getAutoCommit())
                {
                    DBConnection dbc = ctx.getDBConnection();
                    if (ok)
                    {
                        try
                        {
                            dbc.commit();
                        }
                        catch (DBException dbe)
                        {
                            // When commit fails, the collected messages are dropped and the
                            // transaction is rolled back, ignoring rollback errors. The original
                            // DBException is then rethrown to process, which reports it.
                            try
                            {
                                ctx.clearLog();
                                dbc.rollback();
                            }
                            catch (DBException e)
                            {
                            }
                            throw dbe;
                        }
                    }
                    else
                    {
                        try
                        {
                            ctx.clearLog();
                            dbc.rollback();
                        }
                        catch (DBException e)
                        {
                        }
                    }
                }
            }
            finally
            {
                // Runs whatever happened above, including a rethrown commit failure; a failure to
                // release is logged, not thrown.
                List<Lock> locks = ctx.getLocks();
                try
                {
                    if (locks != null)
                        RequiredLockList.releaseLocks(locks);
                }
                catch (ServiceException se)
                {
                    log.log(Level.SEVERE, "Exception attempting to release application locks", se);
                }
            }
        }
    }
    
    private void report(ServiceException se) throws IOException
    {
        AbstractProtocolImpl proto = getProtocolImpl();
        try
        {
            // The exception's message object goes to ctx.logMessage and the database connection is
            // committed; a ServiceException from either is logged and the error response is still
            // written, with clearLog's contents as "*info".
            ctx.logMessage(se.getMessageObject());
            ctx.getDBConnection().commit();
        }
        catch (ServiceException e)
        {
            log.log(Level.WARNING, "!!!", e);
        }
        // Error response header
        proto.writeHeader(-2147483646, 0);
        proto.writeEntry("*error", se.getClass().getName());
        proto.writeEntry("*info", ctx.clearLog());
        try
        {
            proto.writeFooter();
        }
        catch (ProtocolException pe)
        {
            // report declares only IOException, so a ProtocolException from the footer is wrapped
            // in an unchecked exception.
            throw new RuntimeException(pe);
        }
    }
    
    protected void setAuthContext(AuthContext authctx)
    {
        ctx.setAuthContext(authctx);
    }
    
    public void setAuthToken(String token) throws ServiceException
    {
        // A second login on an authenticated context is refused with APILoginFailed; otherwise the
        // context is replaced by one built from the session token.
        if (ctx.getAuthContext().isAuthenticated())
        {
            log.warning("Login failed - already authenticated");
            throw new APIException("APILoginFailed");
        }
        ctx.setAuthContext(AuthContext.fromSessionToken(ctx, token));
    }

    public void logout()
    {
        ctx.getAuthContext().logout(getServerContext());
    }
}
