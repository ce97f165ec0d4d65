package com.brinonix.services.server.api;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.dbo.MessageDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.commands.AccessCommands;
import com.brinonix.services.server.api.commands.AdaptorCommands;
import com.brinonix.services.server.api.commands.AuthCommands;
import com.brinonix.services.server.api.commands.BuildClassCommands;
import com.brinonix.services.server.api.commands.BuildCommands;
import com.brinonix.services.server.api.commands.CollectorCommands;
import com.brinonix.services.server.api.commands.CronCommands;
import com.brinonix.services.server.api.commands.EngineCommands;
import com.brinonix.services.server.api.commands.EnvironmentCommands;
import com.brinonix.services.server.api.commands.FilterCommands;
import com.brinonix.services.server.api.commands.GeoCommands;
import com.brinonix.services.server.api.commands.ICommandProvider;
import com.brinonix.services.server.api.commands.LdapCommands;
import com.brinonix.services.server.api.commands.LinkCommands;
import com.brinonix.services.server.api.commands.LogCommands;
import com.brinonix.services.server.api.commands.ManifestCommands;
import com.brinonix.services.server.api.commands.ProjectCommands;
import com.brinonix.services.server.api.commands.RegisterCommands;
import com.brinonix.services.server.api.commands.ResultCommands;
import com.brinonix.services.server.api.commands.SelectorCommands;
import com.brinonix.services.server.api.commands.SemaphoreCommands;
import com.brinonix.services.server.api.commands.ServerAuthCommands;
import com.brinonix.services.server.api.commands.ServerCommands;
import com.brinonix.services.server.api.commands.SimpleCommands;
import com.brinonix.services.server.api.commands.StepCommands;
import com.brinonix.services.server.api.commands.SysConfigCommands;
import com.brinonix.services.server.api.commands.TagVarCommands;
import com.brinonix.services.server.api.commands.TemplateCommands;
import com.brinonix.services.server.api.commands.TimeZoneCommands;
import com.brinonix.services.server.api.commands.TransactionCommands;
import com.brinonix.services.server.api.commands.UserCommands;
import com.brinonix.services.server.util.RequiredLockList;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Routes each API request to the provider registered for its command code, enforcing login and
 * acquiring locks before the provider runs.
 */
public class APICommandProcessor
{
    private static final Logger log = Logger.getLogger(APICommandProcessor.class.getName());
    
    /**
     * Order matters: when two providers claim the same command code, the one listed earlier keeps
     * it.
     */
    private static final ICommandProvider[] PROVIDERS = new ICommandProvider[]
    {
        AccessCommands.instance,
        AdaptorCommands.instance,
        AuthCommands.instance,
        BuildCommands.instance,
        BuildClassCommands.instance,
        CollectorCommands.instance,
        CronCommands.instance,
        EngineCommands.instance,
        EnvironmentCommands.instance,
        FilterCommands.instance,
        GeoCommands.instance,
        LdapCommands.instance,
        LinkCommands.instance,
        LogCommands.instance,
        ManifestCommands.instance,
        ProjectCommands.instance,
        RegisterCommands.instance,
        ResultCommands.instance,
        ServerCommands.instance,
        ServerAuthCommands.instance,
        SelectorCommands.instance,
        SemaphoreCommands.instance,
        SimpleCommands.instance,
        SysConfigCommands.instance,
        StepCommands.instance,
        TagVarCommands.instance,
        TemplateCommands.instance,
        TimeZoneCommands.instance,
        TransactionCommands.instance,
        UserCommands.instance
    };
    
    private static final Map<Integer,ICommandProvider> COMMAND_MAP = initCommands();
    
    private static Map<Integer,ICommandProvider> initCommands()
    {
        // The capacity is only a sizing hint; the map grows past it if more codes are registered.
        Map<Integer,ICommandProvider> map = new HashMap<Integer,ICommandProvider>(179);
        for (int i = 0; i < PROVIDERS.length; i++)
        {
            ICommandProvider provider = PROVIDERS[i];
            String name = PROVIDERS[i].getClass().getName();
            int[] commands = provider.getCommandList();
            // A provider with a null or empty command list registers nothing and is only warned
            // about.
            if (commands == null || commands.length == 0)
                log.warning("Provider does not define any commands: " + name);
            else
            {
                for (int j = 0; j < commands.length; j++)
                {
                    // Command code 0 is reserved as the invalid command
                    if (commands[j] == 0)
                    {
                        log.severe("!!! TRIED TO REGISTER COMMAND_INVALID !!! " + name);
                    }
                    else
                    {
                        // put returns the previous owner, which is then restored, so the first
                        // registration of a code always wins.
                        Integer cmd = new Integer(commands[j]);
                        ICommandProvider oldProvider = map.put(cmd, provider);
                        if (oldProvider != null)
                        {
                            map.put(cmd, oldProvider);
                            // The same provider listing a code twice stops its registration here,
                            // so the codes after the duplicate in its list are not registered.
                            if (provider == oldProvider)
                            {
                                log.severe("!!! DUPLICATE PROVIDER !!! " + name);
                                break;
                            }
                            log.severe("!!! DUPLICATE COMMAND CODE !!! 0x" + TextUtils.fixedHex(cmd.intValue(), 8) + " (using " + oldProvider.getClass().getName() + ", not " + name + ")");
                        }
                    }
                }
            }
        }
        return map;
    }
    
    /**
     * Handles one request. Codes above zero need an authenticated context, and negative codes may
     * run before login. Code 0 is never registered, so it always fails as a bad command.
     */
    public static void process(APIServerConnection conn, APIRequest req) throws IOException, ServiceException
    {
        ServerContext ctx = conn.getServerContext();
        ctx.getDBConnection();

        AuthContext auth = ctx.getAuthContext();
        // Requests sharing one auth context run one at a time, including the provider call and
        // writing its output.
        synchronized (auth)
        {
            int cmd = req.getCommand();
            // The login check comes before the lookup, so an unauthenticated caller gets access
            // denied for both known and unknown positive codes.
            if (cmd > 0 && !auth.isAuthenticated())
            {
                log.warning("Unauthenticated attempt to use command 0x" + TextUtils.fixedHex(cmd, 8));
                throw new APIException("APIAccessDenied");
            }

            ICommandProvider provider = COMMAND_MAP.get(cmd);
            if (provider == null)
            {
                log.warning("BAD COMMAND: " + TextUtils.fixedHex(cmd, 8));
                throw new APIException("APIIncorrectArgs");
            }
            
            // Commits pending work before the command runs, so the caller's commit or rollback
            // covers only this command.
            ctx.getDBConnection().commit();

            // Only one line is logged per request; FINEST passes true to append and FINER passes
            // false.
            if (log.isLoggable(Level.FINEST)) {
                StringBuilder sb = new StringBuilder(128);
                req.append(sb, true).append(" -> ").append(provider);
                log.finest(sb.toString());
            }
            else if (log.isLoggable(Level.FINER)) {
                StringBuilder sb = new StringBuilder(128);
                req.append(sb, false).append(" -> ").append(provider);
                log.finer(sb.toString());
            }
            
            // Locks are stored in the context before invoke so the caller's finally block releases
            // them even if invoke throws.
            RequiredLockList locks = provider.getRequiredLocks(cmd);
            if (locks != null)
                ctx.setLocks(locks.acquireLocks());

            provider.invoke(conn, req);
            
            // Messages the command logged are sent after its output. A null or empty list writes
            // nothing.
            List<MessageDBO> msgs = ctx.clearLog();
            if (msgs != null && msgs.size() > 0)
                conn.writeEntry("*info", msgs);
        }
    }
}
