package com.brinonix.report.servlet.filter;

import com.brinonix.report.file.FileTreeHelper;
import com.brinonix.report.resources.BFBundleFactory;
import com.brinonix.report.servlet.listener.SessionActivationListener;
import com.brinonix.report.user.User;
import com.brinonix.report.util.ConnectionFactory;
import com.brinonix.services.common.text.TextUtils;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Ensures that the user is logged in before continuing, redirects to
 * the console if a session isn't found
 *
 */
public class AuthenticationFilter implements Filter {

    private FilterConfig filterConfig;

    /**
     * Destroys any objects created during init()
     */
    public void destroy() {
        this.filterConfig = null;
    }

    /**
     * Resolves the session ID from the request or the session and loads the matching user.
     * If no session ID or no user is found, redirects to the console URL.
     * 
     * @param request
     * @param response
     * @param chain
     * @throws IOException
     * @throws ServletException
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    	String sessionIdFromSession;
    	String sessionIdFromRequest;
        String sessionId;
        User user;
        // getSession(true) creates a session when none exists, so the attribute reads and writes
        // below never need a null check.
        HttpSession session = ((HttpServletRequest)request).getSession(true);

        user = (User)session.getAttribute("user");

        sessionIdFromSession = (String)session.getAttribute("sessionId");
        sessionIdFromRequest = getSessionIdFromRequest((HttpServletRequest) request);
        // A non-empty request value wins over the ID cached in the session. The literal string
        // "null" counts as absent, the same rule getSessionIdFromRequest uses for its multipart
        // fallback.
        sessionId = (!TextUtils.isEmpty(sessionIdFromRequest) && !("null".equals(sessionIdFromRequest)) ? sessionIdFromRequest : sessionIdFromSession);

        // This runs before the redirect checks, so the listener is registered even on sessions
        // that end up redirected.
        checkSessionActivationListener(session);
        if (TextUtils.isEmpty(sessionId)) {
            // No session ID found in the request or the session
            ((HttpServletResponse)response).sendRedirect(BFBundleFactory.getBundle().getConsoleURL(request));
            return;
        }

        // The database is queried only when the ID differs from the one cached in the session,
        // which includes a first request where no ID is cached yet. Otherwise the "user" attribute
        // from the session is reused.
        if (!sessionId.equals(sessionIdFromSession)) {
            user = getUserFromDB(sessionId, (HttpServletRequest)request);
        }

        // The user is null when no session row matches the ID, or when a matching cached ID has no
        // "user" attribute.
        if (user == null) {
            // No authenticated user for this session
            ((HttpServletResponse)response).sendRedirect(BFBundleFactory.getBundle().getConsoleURL(request));
            return;
        }
        // The ID and the user are stored together, so the next request carrying the same ID skips
        // the database.
        session.setAttribute("sessionId", sessionId);
        session.setAttribute("user", user);
        try {
            user.refreshAccess(session.getServletContext());
        } catch (SQLException e) {
            throw new ServletException(e);
        }
        FileTreeHelper.checkHomeDirectory(user);

        chain.doFilter(request, response);
    }

    /**
     * Get the user object from the Brinonix DB using the specified session ID
     *
     * @param sessionId
     * @param request
     * @return User
     * @throws ServletException
     */
    private User getUserFromDB(String sessionId, HttpServletRequest request) throws ServletException {
        // Returns null when no bf_sessions row joins to a bf_users row. Only the first row is
        // used. SQLException is rethrown as ServletException.
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String username;
        int uid;
        String login;
        String level;
        String lang;
        ULocale locale;
        String tz;
        String dateFmt;

        try {
            conn = ConnectionFactory.getConnection(request.getSession().getServletContext());
            ps = conn.prepareStatement("select bf_name, u.bf_userid, bf_login, bf_lang, bf_tzone, bf_datefmt, bf_level " +
                            "from bf_sessions s, bf_users u where s.bf_id = ? and s.bf_userid = u.bf_userid");
            ps.setString(1, sessionId);
            rs = ps.executeQuery();
            if (rs.next()) {
                username = rs.getString(1);
                uid = rs.getInt(2);
                login = rs.getString(3);
                lang = rs.getString(4);
                tz = rs.getString(5);
                dateFmt = rs.getString(6);
                level = rs.getString(7);

                // A null bf_lang falls back to the JVM default locale.
                locale = ULocale.getDefault();
                if (lang != null) {
                    locale = new ULocale(lang);
                }
                return new User(username, uid, login, level, locale, tz, dateFmt);
            }
            return null;
        } catch (SQLException e) {
            throw new ServletException(e);
        } finally {
            // Close errors are ignored so they cannot replace the returned user or the exception
            // already thrown.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * For multipart requests a sessionId form field may not appear through getParameter. It is
     * then read from the map that MultipartFormFilter stores, which exists only if that filter ran
     * earlier in the chain.
     */
    private String getSessionIdFromRequest(HttpServletRequest request) {
    	String sessionIdFromRequest;
        sessionIdFromRequest = request.getParameter("sessionId");
        if ((TextUtils.isEmpty(sessionIdFromRequest) || (sessionIdFromRequest.equals("null"))) && ServletFileUpload.isMultipartContent(request)) {
            Map requestParams = (Map)request.getAttribute("multipartRequestParams");
            if (requestParams != null) {
                sessionIdFromRequest = (String)requestParams.get("sessionId");
            }
        }
        return sessionIdFromRequest;
    }

    /**
     * Checks to see if an SessionActivationListener has been added to the current sessions's session attributes
     * If one is not present, adds one.
     * @param session
     */
    private void checkSessionActivationListener(HttpSession session) {
        // A listener is added only when none is present, so repeated requests keep the existing
        // instance.
        HttpSessionActivationListener sessListener = (HttpSessionActivationListener)session.getAttribute("SessionActivationListener");
        if (sessListener == null) {
            session.setAttribute("SessionActivationListener", new SessionActivationListener());
        }
    }

    /**
     * Initalizes the filter class
     *
     * @param filterConfig
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
    }
}
