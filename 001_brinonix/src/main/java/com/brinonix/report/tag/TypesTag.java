/*
 * Writes one option per report library type for the session user, using either the custom types or
 * the standard ones, optionally inside a named option group. An option is preselected when the
 * report design held in the session has a dataset and the type name begins with that dataset's
 * name.
 */
package com.brinonix.report.tag;

import com.brinonix.birt.QREngine;
import com.brinonix.birt.ReportDesign;
import com.brinonix.html.tag.OptionsTag;
import com.brinonix.report.ReportHelper;
import com.brinonix.report.user.User;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.JspTagException;

import org.eclipse.birt.report.model.api.IDesignEngine;

public class TypesTag extends OptionsTag {

	private boolean isCustom;
	private String groupName;

	public int doStartTag() throws JspTagException {
		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspTagException {

		User user = (User)pageContext.getSession().getAttribute("user");
		ReportDesign design = (ReportDesign) pageContext.getSession().getAttribute("reportDesign");
		IDesignEngine engine = QREngine.getDesignEngine(pageContext.getServletContext());
		List<String> types = null;

		try {

			if (isCustom) {
				types = ReportHelper.getCustomTypes(engine, user);
			} else {
				types = ReportHelper.getTypes(engine, user);
			}

			// The group header is skipped when there are no types, so an empty list produces no
			// output.
			if ((groupName != null) && (!types.isEmpty())) {
				writeOptGroup(groupName);
			}
			
			Iterator i = types.iterator();
			while (i.hasNext()) {
				String type = (String)i.next();
				// The value is the type name up to .rptlibrary, so defects.rptlibrary gives
				// defects; the label is the localized library name.
				writeOption(type.substring(0, type.indexOf(".rptlibrary")), ReportHelper.getLocalizedLibName(type, user.getLang()), design != null && design.getDataSet() != null && type.startsWith(design.getDataSet().getName()));
			}

		} catch (IOException e) {
			throw new JspTagException(e);
		} 

		// Resetting the attributes after use keeps a pooled handler from carrying them into its
		// next use.
		isCustom = false;
		groupName = null;
		return EVAL_PAGE;

	}

	public void setIsCustom(String isCustom) {
		// Only the text true, in any case, sets the flag.
		this.isCustom = Boolean.valueOf(isCustom);
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

}
