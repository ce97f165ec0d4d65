/*
 * Handles the API login and logout commands for one connection. The login command tries three
 * inputs in a fixed order: an existing session token, then a challenge seed, then a challenge
 * response or plain credentials. A plain credential login is refused unless the system parameter
 * feature_api is 1. Every credential login that succeeds writes a new session token back to the
 * client. Logout audits the current login and ends the connection's session, and each handled
 * command ends by resetting the text formatter.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.dbo.MessageDBO;
import com.brinonix.services.common.dbo.UserDBO;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.text.ServerTextUtils;

import java.io.IOException;

public class AuthCommands extends AbstractCommandProvider {

    public static final AuthCommands instance = new AuthCommands();

    private AuthCommands() {
    }

    private final static int[] COMMAND_LIST = {
            -2147483632,
            17,
    };

    @Override
    public int[] getCommandList() {
        return COMMAND_LIST;
    }

    @Override
    public void invoke(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        AuthContext authctx = ctx.getAuthContext();
        int cmd = req.getCommand();
        switch (cmd) {
        case -2147483632:
            {
                // A client that already holds a token sends it back under *token; the token is
                // attached to the connection and audited, and no credentials are read.
                String token = req.getString("*token");
                if (token != null) {
                    conn.setAuthToken(token);
                    ctx.logAudit("APIUserKeyAuthenticated",
                            new String[] {
                            conn.getServerContext().getAuthContext().getUser().getLogin()
                    });
                    break;
                }
                String seed = req.getString("seed");
                // Step one of the challenge login only issues a challenge and returns, so the
                // client must send a second request carrying "response".
                if (seed != null) {
                    // step 1 - return a challenge
                    conn.writeEntry("challenge", authctx.issueChallenge(seed));
                    break;
                }
                String response = req.getString("response");
                // After the challenge is answered, a SYSTEM login type stops here. Any other login
                // type falls through to the credential login below and skips the feature_api
                // check.
                if (response != null) {
                    authctx.answerChallenge(response);
                    if (authctx.getLoginType() == AuthContext.LoginType.SYSTEM) {
                        ctx.logMessage(
                                1,
                                MessageDBO.Severity.AUDIT, "APIUserAuthenticated",
                                "SystemUser");
                        authctx.becomeSystem();
                        break;
                    }
                } else {
                    // A missing parameter reads as the default 0, so plain credential logins stay
                    // refused unless feature_api is explicitly set to 1.
                    int enabled = ctx.getDBConnection().getSysParamInteger("feature_api", 0);
                    if (enabled != 1) {
                        throw new APIException("APIDisabled");
                    }
                }
                // everyone else comes here
                String domain = req.getString("*domain");
                String user = req.getString("*user");
                String pass = req.getString("*pass");
                try {
                    // The password arrives encrypted. Any decryption failure, including one caused
                    // by a null password, is reported as APIIncorrectArgs.
                    pass = ServerTextUtils.bf_decrypt(pass);
                } catch (Exception apie) {
                    throw new APIException("APIIncorrectArgs");
                }
                UserDBO u = authctx.login(conn, domain, user, pass);
                ctx.logAudit("APIUserAuthenticated", new String[] {
                        u.getLogin()
                });
                ctx.logAudit("SelectedUserByLogin", new String[] {
                        u.getLogin(), u.getEmail()
                });
                // The token written here is what later requests pass back under *token to skip the
                // credential step.
                conn.writeEntry("*token", authctx.createSessionToken(ctx));
                break;
            }
        case 17:
            AuthContext auth = ctx.getAuthContext();
            String user;
            switch (auth.getUserId()) {
            case -1:
                user = "(none)";
            case 0:
                user = "SYSTEM";
                break;
            default:
                break;
            }
            // The audited name comes from the user object, with "(invalid)" recorded when the auth
            // context has no user.
            UserDBO u = auth.getUser();
            user = (u == null) ? "(invalid)" : u.getLogin();
            ctx.logAudit("UserLogout", new String[] { user });
            conn.logout();
            break;
        default:
            throw unknownCommand(cmd);
        }
        // Runs after every command that completes normally, whichever branch handled it.
        ctx.resetTextFormatter();
    }
}
