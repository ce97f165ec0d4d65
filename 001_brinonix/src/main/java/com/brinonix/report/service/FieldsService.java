/*
 * Answers a request for the fields of a data set held by the session's report design. It selects
 * the named data set into the design, then writes one HTML option per column, optionally filtered
 * by data type, with labels in the session user's language. A design must already be in the
 * session, or MissingSessionDataException is thrown.
 */
package com.brinonix.report.service;

import com.brinonix.birt.Column;
import com.brinonix.birt.ReportDesign;
import com.brinonix.birt.ReportLibrary;
import com.brinonix.html.Option;
import com.brinonix.report.BaseReportServlet;
import com.brinonix.report.exception.MissingSessionDataException;
import com.brinonix.report.resources.BFResourceLocator;
import com.brinonix.report.user.User;
import com.brinonix.services.common.text.TextUtils;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.birt.report.model.api.command.LibraryException;

/**
 * Service to pull columns for selected dataset
 *
 *
 */
public class FieldsService extends BaseReportServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String dataSetName = request.getParameter("dataSetName");
		if (dataSetName != null) {
			// The container read the parameter as ISO-8859-1, so getBytes restores the raw bytes
			// one per character and they are decoded again as UTF-8: a two-byte UTF-8 letter
			// arrives as two characters and comes back as one.
			dataSetName = new String(dataSetName.getBytes("ISO8859_1"), "UTF-8"); //Otherwise lost charaters like Ü & Ö
		}
		String dataType = request.getParameter("dataType");
		ReportDesign design = (ReportDesign) request.getSession().getAttribute("reportDesign");
		if (design == null) {
			throw new MissingSessionDataException("reportDesign");
		}
		User user = (User)request.getSession().getAttribute("user");
		// With no name given and no data set already chosen there is nothing to list, so the
		// response is left empty.
		if ((dataSetName == null) && (design.getDataSet() == null)) {
		    return;
		}
		response.setContentType("text; charset=utf-8");

		// When only a previously chosen data set exists, the else branch replies with an error
		// text instead of listing its columns.
		if (dataSetName != null) {
			design.setResourceLocator(new BFResourceLocator(request.getSession().getServletContext()));
			try {
				design.addUpdateDataSet(dataSetName);
			} catch (LibraryException e) {
				throw new ServletException(e);
			}
			List<Column> columns = ReportLibrary.getAvailableColumns(design.getDataSet());
			// Any value of blank, even an empty one, puts an empty option first.
			if (request.getParameter("blank") != null) {
			    response.getOutputStream().print(new Option("", "", false).getHtml());
			}
            for (Column column : columns) {     
                // An empty dataType keeps every column; otherwise a column passes on an exact type
                // match or, for "numeric", on an integer, float or decimal column.
                if (TextUtils.isEmpty(dataType) || dataType.equals(column.getDataType()) || numeric(dataType, column.getDataType())) {
                    // Columns without a display name are never offered.
                    if (column.getDisplayName() != null) {
                        response.getOutputStream().print(new Option(column.getName(), column.getLocalizedDisplayName(user.getLang()), false).getHtml());
                    }
                }
            }
            response.getOutputStream().flush();
		} else {
		    response.getOutputStream().print("Error loading fields"); 		    
		}

		
	}
	
	/**
	 * @param dt The requested dataType
	 * @param cdt The column's dataType
	 * @return boolean
	 */
	private static boolean numeric(String dt, String cdt) {
	    // The caller only gets here with a non-empty dt, so in practice this returns true just for
	    // a column whose type is empty.
	    if (TextUtils.isEmpty(dt) || TextUtils.isEmpty(cdt)) {
	        return true;	        
	    }
	    // With dt "numeric", cdt "decimal" gives true and cdt "string" false; any other dt, such
	    // as "integer", falls through to false and is left to the caller's exact match.
	    if (dt.equals("numeric")) {
	        return cdt.equals("integer") || cdt.equals("float") || cdt.equals("decimal");
	    }
	    return false;
	}
}
