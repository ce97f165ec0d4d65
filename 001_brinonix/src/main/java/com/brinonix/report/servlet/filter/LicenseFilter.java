package com.brinonix.report.servlet.filter;

import com.brinonix.report.util.ConnectionFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Determines if QuickReport is allowed to continue based on license. If not,
 * then the only report allowed is the Performance Report. All non-pertinent
 * report viewer options will be therefore blocked from
 * the user. 
 * 
 * 
 */
public class LicenseFilter implements Filter {
    Logger log = Logger.getLogger(LicenseFilter.class.getName());
    
    private FilterConfig filterConfig;
    
    /**
     * Destroys any objects created during init()
     */
    public void destroy() {
        
    }
    
    /**
     * Reads the 'feature_quickreport' value from the 'bf_sysconfig' table and caches it in the session.
     * If the value is "0" or not present, only the allowed report pages may be loaded; other
     * pages are redirected to the performance report.
     * 
     * @param request
     * @param response
     * @param chain
     * @throws IOException
     * @throws ServletException
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
            throws IOException, ServletException {
        // The license is cached per session, so bf_sysconfig is read at most once per session. A
        // changed value is seen only by new sessions.
        String license = (String)((HttpServletRequest)request).getSession().getAttribute("quickReportLicense");
        if (license == null) {
            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                conn = ConnectionFactory.getConnection(((HttpServletRequest)request).getSession().getServletContext());
                ps = conn.prepareStatement("select bf_value from bf_sysconfig where bf_param = ?");
                ps.setString(1, "feature_quickreport");
                rs = ps.executeQuery();
                if (rs.next()) {
                    license = rs.getString(1);
                }
                if (license == null) {
                    // A missing feature_quickreport row or a NULL value counts as unlicensed.
                    license = "0";
                }
                
                // The value is stored in the session only after a successful read. After an
                // SQLException the next request queries again.
                log.log(Level.INFO, "QuickReport licensing found to be " + license);
                ((HttpServletRequest)request).getSession().setAttribute("quickReportLicense", license);
            } catch (SQLException e) {
                throw new ServletException(e);
            } finally {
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
                } catch (SQLException e){}
            }
        }
        // Set the QuickReport license status in the current request so that the UI can determine if 
        // other libs that require this should be displayed
        request.setAttribute("quickReportLicense", license);

        // If not licensed, only the performance report may be displayed
        if (license.equals("0")) {
            // getRequestURL excludes the query string, so only the path decides whether the page
            // is allowed.
            String url = ((HttpServletRequest)request).getRequestURL().toString();
            // Only URLs ending in ".jsp" are restricted, so other resources always pass. The
            // allowed pages are matched by suffix.
            if (url.endsWith(".jsp") && !(url.endsWith("/reports/home.jsp") || url.endsWith("/reports/performance.jsp") ||
            		url.endsWith("/reports/analysis.jsp") || url.endsWith("/reports/queries.jsp") || url.endsWith("/reports/report.jsp") || url.endsWith("/jsp/logout.jsp") 
                    || url.endsWith("/jsp/console.jsp") || url.endsWith("/reports/results.jsp"))) {
                log.log(Level.FINE, "Unlicensed for QuickReport, redirecting to Performance Report");
                ((HttpServletResponse)response).sendRedirect("/quickReport/jsp/reports/home.jsp?reportLocation=reports&reportName=Performance/performance.rptdesign");
                return;
            }
        }
        
        // Any license value other than exactly "0" passes every page.
        chain.doFilter(request, response);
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
