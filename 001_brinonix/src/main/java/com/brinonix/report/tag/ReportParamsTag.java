/*
 * Forwards report parameters from the current request to the enclosing ParamTagParent, such as
 * RenderTag, when the tag ends. It registers three groups in order. First come request parameters
 * ending in _rpt_param, under their prefix. Next are StartDate and EndDate, built from the date
 * selects. Last are eight localized status labels from the user's bundle.
 */
package com.brinonix.report.tag;

import com.brinonix.html.tag.parent.ParamTagParent;
import com.brinonix.report.LocalizationCache;
import com.brinonix.report.user.User;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ReportParamsTag extends TagSupport {

	private String type;

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
	 */
	public int doStartTag() throws JspTagException {

		return EVAL_BODY_INCLUDE;

	}

	public int doEndTag() throws JspTagException {
		// The parent is checked at the end tag, so the body has already been evaluated when a
		// misplaced tag is reported.
		if (!(getParent() instanceof ParamTagParent))
			throw new JspTagException("ParamTag must be included in a tag that implements ParamTagParent");

		Enumeration e = pageContext.getRequest().getParameterNames();
		while (e.hasMoreElements()) {
			String param = (String) e.nextElement();
			// The name is cut at the first _rpt_param, so project_rpt_param registers as project.
			// Its value gets the same ISO-8859-1 to UTF-8 byte reinterpretation as RenderTag's
			// attributes.
			if (param.endsWith("_rpt_param"))
				try {
					((ParamTagParent) getParent()).registerParam(param.substring(0,param.indexOf("_rpt_param")),
							new String(pageContext.getRequest().getParameter(param).getBytes("ISO8859_1"), "UTF-8"));
				} catch (UnsupportedEncodingException ex) {
					throw new JspTagException(ex);
				}
		}
		// The Start and End selects of <r:dateSelect> with this type give StartDate and EndDate as
		// year-month-day (the selects count months from 0).
		ServletRequest request = pageContext.getRequest();
		// Only the Start year is tested, yet the loop then reads all six fields. For example, year
		// 2020, month 0 and date 5 register 2020-1-5, without zero padding.
		if (type != null && request.getParameter("StartDate_year_" + type) != null) {
			for (String pfx : new String[] { "Start", "End" }) {
				((ParamTagParent) getParent()).registerParam(pfx + "Date", request.getParameter(pfx + "Date_year_" + type) + "-"
						+ (Integer.parseInt(request.getParameter(pfx + "Date_month_" + type)) + 1) + "-" + request.getParameter(pfx + "Date_date_" + type));
			}
		}

		// register the localized status labels as internal report params
		User user = (User)pageContext.getSession().getAttribute("user");
		// The labels are registered last, so with a map-backed parent they replace any same-named
		// value from above. This step requires the session attribute named user.
		ResourceBundle bundle = LocalizationCache.getBundle(user.getLang());
		((ParamTagParent)getParent()).registerParam("_PassValue", bundle.getString("global.pass"));
		((ParamTagParent)getParent()).registerParam("_WarnValue", bundle.getString("global.warn"));
		((ParamTagParent)getParent()).registerParam("_FailValue", bundle.getString("global.fail"));
		((ParamTagParent)getParent()).registerParam("_WaitValue", bundle.getString("global.waiting"));
		((ParamTagParent)getParent()).registerParam("_RunValue", bundle.getString("global.running"));
		((ParamTagParent)getParent()).registerParam("_CompleteValue", bundle.getString("global.completed"));
		((ParamTagParent)getParent()).registerParam("_LockValue", bundle.getString("global.locked"));
		((ParamTagParent)getParent()).registerParam("_ArchiveValue", bundle.getString("global.archived"));
		
		return EVAL_PAGE;
	}

	public void setType(String type) {
		this.type = type;
	}

}
