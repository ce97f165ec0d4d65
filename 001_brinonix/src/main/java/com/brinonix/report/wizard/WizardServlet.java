/*
 * Drives a report-building wizard across several requests, keeping the design being edited and its
 * single table or chart item in the session attributes "reportDesign" and "reportItem".
 * processRequest reads the "command" parameter: save streams a rendered export, open redirects to
 * a read-only render view, cancel clears the session state, and edit or new load or create a
 * design. It then applies any title, data set, format, column, group, sort and filter parameters
 * to the item, and a run command writes the design to a temp file and redirects to render it. Any
 * other path forwards to the page named by "goto".
 */
package com.brinonix.report.wizard;

import com.brinonix.birt.ChartHelper;
import com.brinonix.birt.Column;
import com.brinonix.birt.Filter;
import com.brinonix.birt.IReportItemHelper;
import com.brinonix.birt.QREngine;
import com.brinonix.birt.ReportDesign;
import com.brinonix.birt.ReportLibrary;
import com.brinonix.birt.TableHelper;
import com.brinonix.report.BaseReportServlet;
import com.brinonix.report.LocalizationCache;
import com.brinonix.report.PermissionsHelper;
import com.brinonix.report.birt.engine.BirtEngine;
import com.brinonix.report.file.FileInfo;
import com.brinonix.report.file.FileTreeHelper;
import com.brinonix.report.resources.BFResourceLocator;
import com.brinonix.report.tag.RenderTag;
import com.brinonix.report.user.User;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.report.util.html.parser.HTMLParser;
import com.brinonix.report.util.io.Writer;
import com.brinonix.report.util.io.zip.ZipWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.model.api.IDesignEngine;
import org.eclipse.birt.report.model.api.SessionHandle;
import org.eclipse.birt.report.model.api.command.LibraryException;

/**
 * Servlet to handle wizard starting to finish
 */
public class WizardServlet extends BaseReportServlet {
	private static final long serialVersionUID = -346278534307786275L;

	// attributes
	public static final String ATTR_FORMAT_LIST = WizardServlet.class.getName() + "#formats";
	public static final String ATTR_ERROR = WizardServlet.class.getName() + "#error";

	// params
	public static final String PARAM_TITLE = "title";
	public static final String PARAM_TYPE = "dataSetName";
	public static final String PARAM_FORMAT = "format";
	public static final String PARAM_FILTERS = "filters";
	public static final String PARAM_FILTER_EXPR = "filter_expr_";
	public static final String PARAM_FILTER_OPER = "filter_operator_";
	public static final String PARAM_FILTER_VALUE = "filter_value_";
	public static final String PARAM_FILTER_TEXT = "filter_isText";
	public static final String PARAM_SET_FILTERS = "setFilters";
	public static final String PARAM_LIMIT_ROWS = "limitRows";
	public static final String PARAM_ENTRIES = "entries";
	public static final String PARAM_FIELDS = "fields";
	public static final String PARAM_GROUPS = "groups";
	public static final String PARAM_SET_GROUPS = "setGroups";
	public static final String PARAM_SORT = "sort";
	public static final String PARAM_SORT_COL_PREFIX = "sortColumn_";
	public static final String PARAM_SORT_DIR_PREFIX = "sortDir_";
	public static final String PARAM_PARAMS = "params";
	public static final String PARAM_OUTPUT_FORMAT = "outFormat";
	public static final String PARAM_SERIES_X = "seriesX";
	public static final String PARAM_SERIES_Y = "seriesY";
	public static final String PARAM_SERIES_X_LABEL = "seriesXlabel";
	public static final String PARAM_SERIES_Y_LABEL = "seriesYlabel";

	// commands
	public static final String PARAM_COMMAND = "command";
	public static final String PARAM_GOTO = "goto";
	public static final String COMMAND_OPEN = "open";
	public static final String COMMAND_CANCEL = "cancel";
	public static final String COMMAND_EDIT = "edit";
	public static final String COMMAND_NEW = "new";
	public static final String COMMAND_RUN = "run";
	public static final String COMMAND_SAVE = "save";

	/**
	 * Report item type enumeration
	 */
	public enum ReportItemType {
		TABLE, BAR_CHART, PIE_CHART, LINE_CHART
	};

	/**
	 * Processing Request
	 * 
	 * @param request servlet request instance
	 * @param response servlet response instance
	 * @throws IOException IO Error
	 * @throws ServletException Servlet Error
	 */
	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {

		// Set first so every forwarded page answers as UTF-8 XML; save replaces it with its own
		// content type.
		response.setContentType("text/xml; charset=UTF-8");

		String command = request.getParameter(PARAM_COMMAND);
		User user = (User) request.getSession().getAttribute("user");

		// An empty command is treated like a missing one, so none of the command branches match.
		if ("".equals(command))
			command = null;

		// The item from an earlier step; it stays null until a format is chosen or an existing
		// report is edited.
		IReportItemHelper item = (IReportItemHelper) request.getSession().getAttribute("reportItem");

		// Save runs before the design engine is set up because it only renders a report already on
		// disk.
		if (COMMAND_SAVE.equals(command)) {
			save(request, response, item);
			return;
		}

		if (COMMAND_OPEN.equals(command)) {
			// Clears any design in progress so an opened report is not mixed with wizard state.
			request.getSession().setAttribute("reportDesign", null);
			File file = new FileInfo(request.getParameter("fileInfo")).getFile();

			// A public report needs the EditPublicReports permission; without it the error
			// attribute is set and processing falls through to the goto page.
			if (FileTreeHelper.isPublic(file) && !PermissionsHelper.hasPublicPermission("EditPublicReports", user)) {
				request.setAttribute(ATTR_ERROR, LocalizationCache.getBundle(user.getLang()).getString(
						"jsp.error.wizard.run.permission.denied"));
			} else {
				String fileInfo = request.getParameter("fileInfo");
				
				// With two or more colons, only the text after the last colon is URL-encoded, e.g.
				// "temp::a b.rptdesign" becomes "temp::a+b.rptdesign"; a value with a single colon
				// is left as is.
				if (fileInfo.lastIndexOf(':') > 0 && fileInfo.indexOf(':') != fileInfo.lastIndexOf(':')) {
					fileInfo = fileInfo.substring(0, fileInfo.lastIndexOf(':') + 1) + URLEncoder.encode(fileInfo.substring(fileInfo.lastIndexOf(':') + 1), "UTF-8");
				}
				
				sendRedirect("/quickReport/jsp" + "/wizard/render.jsp?" + "fileInfo" + "=" + fileInfo + "&" + "readOnly" + "=true", response);
				return;
			}
		}

		String goTo = request.getParameter(PARAM_GOTO);

		// Default page when the client names no next step.
		if (goTo == null)
			goTo = "/jsp/wizard" + "/start.jsp";

		ReportDesign design = (ReportDesign) request.getSession().getAttribute("reportDesign");

		IDesignEngine engine = QREngine.getDesignEngine(request.getSession().getServletContext());

		// A fresh model session per request, in the user's language, with resources resolved from
		// that user's own folder.
		SessionHandle sessionHandle = engine.newSessionHandle(user.getLang());
		sessionHandle.setResourceFolder(new FileInfo("user", null, user.getLogin(), null).getFile()
				.getCanonicalPath());

		if (COMMAND_CANCEL.equals(command)) {
			cancel(request, response, goTo);
			return;
		}

		if (COMMAND_EDIT.equals(command)) {
			File reportFile = new FileInfo(request.getParameter("fileInfo")).getFile();

			// Same public-report permission rule as for open; on denial the design in the session
			// is left unchanged.
			if (FileTreeHelper.isPublic(reportFile) && !PermissionsHelper.hasPublicPermission("EditPublicReports", user)) {
				request.setAttribute(ATTR_ERROR, LocalizationCache.getBundle(user.getLang()).getString(
						"jsp.error.wizard.edit.permission.denied"));
			} else {
				design = new ReportDesign(sessionHandle);

				design.openDesign(reportFile.getAbsolutePath());
				request.getSession().setAttribute("reportDesign", design);

				// A design that holds a table is edited as a table; only otherwise is its chart
				// used.
				item = design.getTable() != null ? design.getTable() : design.getChart();
				request.getSession().setAttribute("reportItem", item);
			}
		}

		if (COMMAND_NEW.equals(command)) {
			design = new ReportDesign(sessionHandle);
			// Passing null starts an empty design rather than reading a file.
			design.openDesign(null);
			request.getSession().setAttribute("reportDesign", design);

			// A new design starts with no item, so the next format step builds a fresh one.
			item = null;
			request.getSession().setAttribute("reportItem", item);
		}

		// Without a design, from the session or from edit or new, there is nothing to update, so
		// the wizard restarts.
		if (design == null) {
			forward("/jsp/wizard" + "/start.jsp", request, response);
			return;
		}

		if (!isEmpty(request.getParameter(PARAM_TITLE))) {
			// The title is stripped so it can also serve as a file name.
			design.addUpdateTitle(TextUtils.stripForFilename(request.getParameter(PARAM_TITLE)));
		}

		if (!isEmpty(request.getParameter(PARAM_TYPE))) {
			// The locator is attached before the data source and data set are added from the
			// library.
			design.setResourceLocator(new com.brinonix.report.resources.BFResourceLocator(request.getSession()
					.getServletContext()));

			String type = request.getParameter(PARAM_TYPE);

			try {
				design.addUpdateDataSource(type);
				design.addUpdateDataSet(type);
			} catch (LibraryException e) {
				throw new ServletException(e);
			}
		}

		if (!isEmpty(request.getParameter(PARAM_FORMAT))) {
			String format = request.getParameter(PARAM_FORMAT);

			// Kept in the session so later pages know whether a table or chart is being built.
			request.getSession().setAttribute(WizardServlet.PARAM_FORMAT, format);

			if (!isEmpty(request.getParameter(PARAM_TYPE))) {
				// Column choices are only honored when the same request names the data set.
				List<com.brinonix.birt.Column> availableColumns = ReportLibrary.getAvailableColumns(design.getDataSet());
				ArrayList<Column> columns = new ArrayList<Column>();

				// Compared case-insensitively with "table"; any other format is taken as a chart
				// type and passed to setType.
				if (ReportItemType.TABLE.toString().toLowerCase().equals(format.toLowerCase())) {
					if (item == null)
						item = new TableHelper();

					List<String> colNames = getListParameter(request, PARAM_FIELDS);
					// Columns keep the order of the fields parameter; an unknown name is dropped
					// silently.
					for (String name : colNames) {
						for (Column column : availableColumns) {
							if (column.getName().equals(name))
								columns.add(column);
						}
					}

				} else {
					if (item == null) {
						ChartHelper chart = new ChartHelper();
						chart.setType(format);
						chart.addUpdateSortDirection("Ascending");

						item = chart;
					}

					if (request.getParameter(PARAM_SERIES_X) != null) {
						Column column = new Column();
						column.setName(request.getParameter(PARAM_SERIES_X));

						// The lookup relies on Column's equality, with only the name set on the
						// probe column.
						int i = availableColumns.indexOf(column);

						if (i >= 0)
							columns.add(availableColumns.get(i));
					}

					if (request.getParameter(PARAM_SERIES_Y) != null) {
						Column column = new Column();
						column.setName(request.getParameter(PARAM_SERIES_Y));

						int i = availableColumns.indexOf(column);

						if (i >= 0)
							columns.add(availableColumns.get(i));
					}
				}

				// For a chart the list holds X before Y, each only if found, so it may have zero,
				// one or two entries.
				item.addUpdateColumns(columns);
			}
		}

		if (item != null) {

			// The setGroups flag lets an empty groups list clear the groups, while a request
			// without the flag leaves them alone.
			if (request.getParameter(PARAM_SET_GROUPS) != null) {
				List<String> colNames = getListParameter(request, PARAM_GROUPS);
				List<Column> groupCols = new ArrayList<Column>();

				for (String name : colNames) {
					for (Column column : ReportLibrary.getAvailableColumns(design.getDataSet())) {
						if (column.getName().equals(name))
							groupCols.add(column);
					}
				}

				item.addUpdateGroupColumns(groupCols);
			}

			if (request.getParameterValues(PARAM_SORT) != null) {
				HashMap<String, String> sortColumns = new HashMap<String, String>();
				Enumeration e = request.getParameterNames();
				String paramName;

				while (e.hasMoreElements()) {
					paramName = (String) e.nextElement();

					// Sort parameters pair up by suffix: sortColumn_2=price with sortDir_2=desc
					// puts price mapped to desc; if two suffixes name the same column, the one
					// enumerated later wins.
					if (paramName.startsWith(PARAM_SORT_COL_PREFIX)) {
						String idx = paramName.substring(PARAM_SORT_COL_PREFIX.length());
						sortColumns.put(request.getParameter(paramName), request.getParameter(PARAM_SORT_DIR_PREFIX
								+ idx));
					}
				}

				// A HashMap keeps no order, so the sort columns reach the item in no set order.
				item.addUpdateSortedColumns(sortColumns);
			}

			// Filters are rebuilt from scratch each time setFilters is sent, so filters left out
			// of the request are removed.
			if (request.getParameterValues(PARAM_SET_FILTERS) != null) {
				List<Filter> filters = new ArrayList<Filter>();
				Enumeration e = request.getParameterNames();
				String paramName;

				while (e.hasMoreElements()) {
					paramName = (String) e.nextElement();

					if (paramName.startsWith(PARAM_FILTER_EXPR)) {
						String idx = paramName.substring(PARAM_FILTER_EXPR.length());
						// The suffix after filter_expr_ ties together the operator, text flag and
						// value fields of one filter row.
						Filter filter = makeFilter(request, idx);

						if (filter != null)
							filters.add(filter);
					}
				}

				if (item != null)
					item.addUpdateFilters(filters);

				// The limit stays 0 unless limitRows is non-blank; then entries is parsed, and a
				// non-numeric entries value throws NumberFormatException.
				int fetch = 0;

				if (!isEmpty(request.getParameter(PARAM_LIMIT_ROWS)))
					fetch = Integer.parseInt(request.getParameter(PARAM_ENTRIES));

				item.setFetchLimit(fetch);
			}

			if (COMMAND_RUN.equals(command)) {

				// Applied before the item is written into the design.
				if (user.getDatefmt() != null)
					design.setCustomDateFormat(user.getDatefmt(), user.getLang());

				String rptFormat = "";
				// The item goes into the design only at run time; earlier steps change just the
				// session item.
				if (item instanceof TableHelper) {
					design.addUpdateTable((TableHelper) item, false);
					rptFormat = "table";
				} else if (item instanceof ChartHelper) {
					design.addUpdateChart(design.getDataSet().getName(), "500", "800", (ChartHelper) item);
					rptFormat = "chart";
				}
				if (!design.isRunnable()) {
					request.setAttribute(ATTR_ERROR, LocalizationCache.getBundle(user.getLang()).getString(
							"jsp.error.wizard.run.noway"));
				} else {
				// One temp report per session, named by the session id, so a new run overwrites
				// the previous one.
				String tempRptName = request.getSession().getId() + ".rptdesign";
				FileTreeHelper.saveTempReport(design, request.getSession().getId());
				sendRedirect("/quickReport/jsp" + "/wizard/render.jsp?" + "fileInfo" + "=" + "temp" + "::"
						+ tempRptName + "&" + "readOnly" + "=false&" + PARAM_FORMAT + "=" + rptFormat, response);
				return;
				}
			}
		}

		// Stored again because this request may have created or replaced the item.
		request.getSession().setAttribute("reportItem", item);

		forward(goTo, request, response);

	}

	/**
	 * Renders the report named by fileInfo in the requested output format and streams it as a
	 * download, a table as the rendered document and a chart as its image files. Nothing is
	 * written when the session has no item.
	 */
	private void save(HttpServletRequest request, HttpServletResponse response, IReportItemHelper item) throws IOException,
			ServletException {
		String outputFormat = request.getParameter(PARAM_OUTPUT_FORMAT);

		// Re-reads the parameter's bytes as ISO-8859-1 and decodes them as UTF-8, recovering a
		// UTF-8 name that was decoded as Latin-1.
		File report = new FileInfo(new String(request.getParameter("fileInfo").getBytes("ISO8859_1"), "UTF8"))
				.getFile();

		if (item != null) {
			if (item instanceof TableHelper) {
				response.setContentType("application/x-unknown");
				response
						.setHeader("Content-Disposition", "attachment; filename=" + report.getName().replace(".rptdesign", "") + "."
								+ outputFormat);

				try {
					RenderTag.renderToStream(BirtEngine.getBirtEngine(request.getSession().getServletContext()), response
							.getOutputStream(), report.getAbsolutePath(), outputFormat, true, Collections.EMPTY_MAP, request, "table");
				} catch (EngineException e) {
					throw new ServletException(e);
				}
			} else if (item instanceof ChartHelper) {
				response.setContentType("image/png");

				// Chart output is buffered so its HTML can be scanned for image references instead
				// of being sent directly.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				try {
					RenderTag.renderToStream(BirtEngine.getBirtEngine(request.getSession().getServletContext()), baos, report
							.getAbsolutePath(), outputFormat, true, Collections.EMPTY_MAP, request, "chart");

					List<String> imageSrcUrls = HTMLParser.getImageSourceLocations(baos.toByteArray());

					// If no image sources are found, nothing is written beyond the headers.
					if (imageSrcUrls != null && imageSrcUrls.size() > 0) {

						if (imageSrcUrls.size() == 1) {
							String imageSrc = imageSrcUrls.get(0);

							response
									.setHeader("Content-Disposition", "attachment; filename=" + report.getName().replace(".rptdesign", "")
											+ "." + imageSrc.substring(imageSrc.length() - 3));

							Writer.writeFileToStream(new File(request.getSession().getServletContext().getRealPath(
									stripImageSrc(imageSrc))), response.getOutputStream());
						} else {
							// Several images are bundled into one zip named after the report.
							response.setContentType("application/zip");
							response.setHeader("Content-Disposition", "attachment; filename="
									+ report.getName().replace(".rptdesign", "") + ".zip");

							List<File> files = new ArrayList<File>();

							for (String url : imageSrcUrls) {
								files.add(new File(request.getSession().getServletContext().getRealPath(stripImageSrc(url))));
							}

							ZipWriter.writeFilesToZipStream(files, response.getOutputStream());
						}
					}
				} catch (EngineException e) {
					throw new ServletException(e);
				}
			}
		}
	}

	/**
	 * "/quickReport" is 12 characters long, so "/quickReport/img/a.png" becomes "/img/a.png", a
	 * path that getRealPath resolves inside the servlet context; other sources are returned
	 * unchanged.
	 */
	private String stripImageSrc(String imageSrc) {
		return imageSrc.startsWith("/quickReport") ? imageSrc.substring(12) : imageSrc;
	}

	private void cancel(HttpServletRequest request, HttpServletResponse response, String goTo) throws IOException,
			ServletException {
		// Both attributes are cleared so the next request starts with no design and no item.
		request.getSession().setAttribute("reportDesign", null);
		request.getSession().setAttribute("reportItem", null);

		forward(goTo, request, response);
	}

	/**
	 * Returns the parameter's values with blanks removed, or an immutable empty list when the
	 * parameter is absent, so callers can loop over it without a null check.
	 */
	private List<String> getListParameter(HttpServletRequest request, String paramName) {
		if (request.getParameterValues(paramName) != null) {
			List<String> fields = new ArrayList<String>(Arrays.asList(request.getParameterValues(paramName)));

			// remove(Object) drops only the first match, so the loop repeats until none is left:
			// ["a","","b",""] gives ["a","b"].
			while (fields.contains(""))
				fields.remove("");

			return fields;
		}

		return Collections.EMPTY_LIST;
	}

	/**
	 * Builds one filter from its indexed fields and returns it only if Filter considers it valid,
	 * otherwise null so the caller skips it.
	 */
	private Filter makeFilter(HttpServletRequest request, String idx) {
		Filter filter = new Filter();

		String expr = request.getParameter(PARAM_FILTER_EXPR + idx);
		String oper = request.getParameter(PARAM_FILTER_OPER + idx);
		// A checked box sends "on", which selects a literal text value; otherwise the value names
		// another data set column.
		boolean isText = "on".equalsIgnoreCase(request.getParameter(PARAM_FILTER_TEXT + idx));

		String value = isText ? request.getParameter(PARAM_FILTER_VALUE + "text_" + idx) : request.getParameter(PARAM_FILTER_VALUE
				+ "select_" + idx);

		// Blank parts become null so validation can reject an incomplete row; the expression
		// "price" becomes dataSetRow['price'].
		filter.setExpression(isEmpty(expr) ? null : "dataSetRow['" + escapeScript(expr) + "']");
		filter.setOperator(isEmpty(oper) ? null : oper);
		// A text value is wrapped in double quotes as a string literal, e.g. O'Neil becomes
		// "O\'Neil"; a selected value becomes a column reference.
		filter.setValue1(isEmpty(value) ? null : isText ? "\"" + escapeScript(value) + "\"" : "dataSetRow['" + escapeScript(value) + "']");

		return filter.isValid() ? filter : null;
	}

	/**
	 * Escapes a value so it stays a literal inside a quoted report script string.
	 */
	private String escapeScript(String str) {
		// Backslashes are doubled first, so the backslashes added for quotes are not doubled
		// again.
		return str.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");
	}

	private boolean isEmpty(String str) {
		// Blank means null, empty, or made up only of whitespace, as matches tests the whole
		// string.
		return str == null || str.equals("") || str.matches("\\s+");
	}
}
