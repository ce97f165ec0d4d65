/*
 * Renders a BIRT report design to HTML inside a JSP page, and also offers static entry points that
 * render to a file or an output stream. Child parameter tags register values through registerParam
 * between doStartTag, which creates the map, and doEndTag. doEndTag locates the design, renders it
 * to a temporary file, copies that file into the page and deletes it. Both static entry points
 * lead into one private render. It opens the design, rewrites its datasets with a chart-only
 * computed column swap and per-user access injection into query text, then runs a run-and-render
 * task with the user's locale and the collected parameters.
 */
package com.brinonix.report.tag;

import com.brinonix.html.tag.parent.ParamTagParent;
import com.brinonix.report.birt.engine.BirtEngine;
import com.brinonix.report.file.FileInfo;
import com.brinonix.report.resources.BFBundleFactory;
import com.brinonix.report.servlet.listener.PropertiesListener;
import com.brinonix.report.user.User;
import com.brinonix.report.util.access.QueryStringAccessInjector;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLRenderContext;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.PDFRenderContext;
import org.eclipse.birt.report.engine.api.script.ScriptException;
import org.eclipse.birt.report.engine.api.script.element.IDataSet;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ModuleHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;

public class RenderTag extends TagSupport implements ParamTagParent {

	public final static String LOCATION_TEMP = "temp";
	public final static String LOCATION_REPORTS = "reports";
	public final static String LOCATION_MY_REPORTS = "myreports";

	protected static Logger log = Logger.getLogger(RenderTag.class.getName());
	/**
	 * This is either a name containing a colon, resolved through FileInfo, or a path under the
	 * bundled Reports resources.
	 */
	private String reportName;
	/** The format of this tag's report; "chart" changes how some chart elements are computed. */
	private String rptFormat;
	private Map<String,Object> params;

	/**
	 * A fresh map on each start keeps one use's parameters out of the next; registerParam needs
	 * this map, so parameter tags must sit inside this tag's body.
	 */
	public int doStartTag() throws JspTagException {
		params = new HashMap<String,Object>();
		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspTagException {

		try {

			File file;
			if (reportName.contains(":")) {
				file = new FileInfo(reportName).getFile();
			} else {
				// The resource URL's path is percent-encoded, so it is decoded first; for example,
				// %20 in a directory name must become a real space for File.
				file = new File(URLDecoder.decode(
						BFBundleFactory.getResourceUrl("com/brinonix/report/resources/Reports", reportName).getFile()));
			}

			ServletContext sc = pageContext.getServletContext();
			IReportEngine engine = BirtEngine.getBirtEngine(sc);
			// The file is deleted once its content has been copied to the page, or when rendering
			// or copying fails.
			File reportOutputFile = File.createTempFile("html", "" + new Random().nextInt(), PropertiesListener
					.getTempDirectory());
			// This delete covers a render failure, when the file never reaches
			// writeReportOutputAndDeleteFile.
			try {

			// Passing save as false makes the HTML embeddable in the surrounding page.
			render(
					engine,
					reportOutputFile.getAbsolutePath(),
					file.getAbsolutePath(),
					"html",
					false,
					params,
					(HttpServletRequest) pageContext.getRequest(),
					rptFormat);

			writeReportOutputAndDeleteFile(pageContext.getOut(), reportOutputFile);
			} finally {
				reportOutputFile.delete();
			}

		} catch (EngineException e) {
			throw new JspTagException(e);
		} catch (IOException e) {
			throw new JspTagException(e);
		}

		// State is cleared only after a successful render; after an exception, params is replaced
		// by the next doStartTag.
		reportName = null;
		params = null;

		return EVAL_PAGE;

	}

	public String getReportName() {
		return reportName;
	}

	/**
	 * The attribute text is reinterpreted: characters decoded as ISO-8859-1 are turned back into
	 * bytes and decoded as UTF-8. So é, sent as bytes C3 A9 and read as Ã©, becomes é again.
	 */
	public void setReportName(String reportName) throws JspTagException {
		try {
			this.reportName = new String(reportName.getBytes("ISO8859_1"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new JspTagException(e);
		}
	}

	public String getRptFormat() {
		return rptFormat;
	}

	/**
	 * Needed to know for how to handle some chart elements
	 * 
	 * @param rptFormat
	 * @throws JspTagException
	 */
	public void setRptFormat(String rptFormat) throws JspTagException {
		try {
			// This uses the same ISO-8859-1 to UTF-8 byte reinterpretation as setReportName.
			this.rptFormat = new String(rptFormat.getBytes("ISO8859_1"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new JspTagException(e);
		}
	}

	/**
	 * A later value under the same name replaces the earlier one.
	 */
	public void registerParam(String name, Object value) {
		params.put(name, value);
	}

	/**
	 * Renders the output to a file
	 * 
	 * @param birtReportEngine The Report Engine
	 * @param outputFile Output file containing the rendered report
	 * @param reportLoc Report to load
	 * @param reportFormat
	 * @param save
	 * @param params
	 * @param request
	 * @param rptFormat the report's format, "chart" for a chart
	 * @throws EngineException
	 */
	public static void render(
			IReportEngine birtReportEngine,
			String outputFile,
			String reportLoc,
			String reportFormat,
			boolean save,
			Map<String,Object> params,
			HttpServletRequest request,
			String rptFormat) throws EngineException {
		// HTMLRenderOption is used for every format, pdf included; the only difference from
		// renderToStream is that output goes to a named file.
		HTMLRenderOption options = new HTMLRenderOption();
		options.setOutputFileName(outputFile);
		options.setOutputFormat(reportFormat);
		render(birtReportEngine, reportLoc, reportFormat, options, request, save, params, rptFormat);
	}

	public static void renderToStream(
			IReportEngine birtReportEngine,
			OutputStream outStream,
			String reportLoc,
			String reportFormat,
			boolean save,
			Map<String,Object> params,
			HttpServletRequest request,
			String rptFormat) throws EngineException {
		HTMLRenderOption options = new HTMLRenderOption();
		options.setOutputStream(outStream);
		options.setOutputFormat(reportFormat);

		render(birtReportEngine, reportLoc, reportFormat, options, request, save, params, rptFormat);
	}

	/**
	 * Requires a session attribute named user, whose language sets the task locale and whose
	 * access drives query injection. The render context is placed in the application context under
	 * HTML_RENDER_CONTEXT or PDF_RENDER_CONTEXT; any other format gets neither.
	 */
	@SuppressWarnings("unchecked")
	private static void render(
			IReportEngine birtReportEngine,
			String reportLoc,
			String reportFormat,
			HTMLRenderOption options,
			HttpServletRequest request,
			boolean save,
			Map<String,Object> params,
			String rptFormat) throws EngineException {

		// Get the user
		User user = (User) request.getSession().getAttribute("user");

		// Create rendering context
		HashMap contextMap = new HashMap();
		if ("html".equals(reportFormat)) {
			// create a render contect for the renderer
			contextMap.put("HTML_RENDER_CONTEXT",
					createHTMLrenderContext(request));
			// Embeddable output leaves out the outer page structure so it can sit inside the JSP;
			// saved output keeps it.
			options.setEmbeddable(!save);
			options.setMasterPageContent(true);
		} else if ("pdf".equals(reportFormat)) {
			contextMap.put("PDF_RENDER_CONTEXT", createPDFrenderContext());
		}

		// Name of ServletRequest instance
		contextMap.put("BIRT_VIEWER_HTTPSERVET_REQUEST", request);

		// The dataset edits below are made on this design before the task is created from it, so
		// they apply to this run.
		IReportRunnable design = birtReportEngine.openReportDesign(reportLoc);

		((ReportDesignHandle)design.getDesignHandle()).setIncludeResource("com/brinonix/report/resources/Lang/text");

		// The chart rewrite touches computed columns and the access injection touches query text,
		// so the two do not interfere.
		replaceComputedColumnString(design, rptFormat);
		replaceVariablesInQueryStrings(design, user);

		IRunAndRenderTask task = birtReportEngine.createRunAndRenderTask(design);
		// we give to the task the context which references the HTML render
		// context or the PDF render context
		task.setAppContext(contextMap);
		task.setRenderOption(options);
		task.setLocale(user.getLang());
		// Each registered name and value pair becomes a task parameter.
		Iterator<String> i = params.keySet().iterator();
		while (i.hasNext()) {
			String param = i.next();
			task.setParameterValue(param, params.get(param));
		}
		// Closing in finally releases the task even when running it fails.
		try {
			task.run();
		} finally {
			task.close();
		}
	}

	/**
	 * Copies the rendered file, read as UTF-8, into the JSP writer in chunks the size of the
	 * writer's buffer. The file is deleted afterwards whether or not copying succeeded.
	 */
	public static void writeReportOutputAndDeleteFile(JspWriter writer, File reportOutputFile) throws IOException {
		Reader fileReader = new InputStreamReader(new FileInputStream(reportOutputFile), "UTF-8");
		try {
		char[] buffer = new char[writer.getBufferSize()];
		int read = -1;
		// Flushing first pushes page content already buffered ahead of the report. Flushing after
		// each chunk keeps a writer without auto-flush from overflowing its buffer, since each
		// chunk can fill that buffer.
		if (!writer.isAutoFlush()) {
			writer.flush();
		}
		while ((read = fileReader.read(buffer, 0, buffer.length)) > 0) {
			writer.write(buffer, 0, read);
			if (!writer.isAutoFlush()) {
				writer.flush();
			}
		}
		} finally {
			fileReader.close();
			reportOutputFile.delete();
		}
	}

	/**
	 * For a chart format, any dataset computed column whose expression is exactly
	 * Total.count(Total.NO_FILTER, 0) is replaced by the constant 1. For any other format, null
	 * included, nothing changes.
	 */
	private static void replaceComputedColumnString(IReportRunnable reportDesign, String rptFormat) {
		if (reportDesign == null) {
			throw new IllegalArgumentException("Null IReportRunnable provided");
		}
		ModuleHandle moduleHandle = reportDesign.getDesignHandle().getModuleHandle();
		List dataSets = moduleHandle.getAllDataSets();
		if (dataSets != null) {
			// Loop through the datasets
			Iterator iter = dataSets.iterator();
			while (iter.hasNext()) {
				DesignElementHandle deHandle = (DesignElementHandle) iter.next();
				PropertyHandle computedSet = deHandle.getPropertyHandle("computedColumns");

				// All Computed column for this dataset
				Iterator iter2 = computedSet.iterator();
				while (iter2.hasNext()) {
					ComputedColumnHandle cch = (ComputedColumnHandle) iter2.next();
					// Have chart and computed field is Total.count(Total.NO_FILTER, 0)
					if ("chart".equalsIgnoreCase(rptFormat) && cch.getExpression().equals("Total.count(Total.NO_FILTER, 0)")) {
						// Set new string
						try {
							// If the new expression is rejected, the original expression stays in
							// place.
							cch.setExpression("1");
						} catch (SemanticException se) {
							// Ignore any exception encountered here
						}
					}
				}
			}
		} else {
			log.log(Level.WARNING, "No datasets could be found in the current report design.");
		}
	}

	/**
	 * Replaces the tokens in any specified dataset query text with security injections.
	 * @param reportDesign The IReportRunnable object to be processed.
	 */
	private static void replaceVariablesInQueryStrings(IReportRunnable reportDesign, User user) {

		// Each dataset is looked up by name in the design instance, and its query text is passed
		// through QueryStringAccessInjector with the user. A ScriptException is logged, that
		// dataset keeps its original query, and the remaining datasets are still processed.
		if (reportDesign == null)
			throw new IllegalArgumentException("Null IReportRunnable provided");

		ModuleHandle moduleHandle = reportDesign.getDesignHandle().getModuleHandle();
		List dataSets = moduleHandle.getAllDataSets();
		if (dataSets != null) {
			// Loop through the datasets
			Iterator iter = dataSets.iterator();
			while (iter.hasNext()) {
				DesignElementHandle deHandle = (DesignElementHandle) iter.next();
				String dataSetName = deHandle.getName();
				IDataSet dataSet = reportDesign.getDesignInstance().getDataSet(dataSetName);
				try {
					dataSet.setQueryText(QueryStringAccessInjector.inject(dataSet.getQueryText(), user));
				} catch (ScriptException se) {
					log.log(Level.WARNING, "ScriptException while setting query text for dataset for access injection", se);
				}
			}
		} else {
			log.log(Level.WARNING, "No datasets could be found in the current report design.");
		}

	}

	/**
	 * Images produced while rendering HTML are written to the web application's /temp directory
	 * and linked through /quickReport/temp.
	 */
	private static HTMLRenderContext createHTMLrenderContext(HttpServletRequest request) {
		HTMLRenderContext renderContext = new HTMLRenderContext();
		renderContext.setBaseImageURL("/quickReport/temp");
		renderContext.setBaseURL("/quickReport/wizard");
		renderContext.setImageDirectory(request.getSession().getServletContext().getRealPath("/temp"));

		renderContext.setSupportedImageFormats("PNG;GIF;JPG;BMP");
		return renderContext;
	}

	/**
	 * PDF output gets only a base URL and the image formats; no image directory is set.
	 */
	private static PDFRenderContext createPDFrenderContext() {
		PDFRenderContext renderContext = new PDFRenderContext();
		renderContext.setBaseURL("/quickReport/wizard");
		renderContext.setSupportedImageFormats("PNG;GIF;JPG;BMP");

		return renderContext;
	}

}
