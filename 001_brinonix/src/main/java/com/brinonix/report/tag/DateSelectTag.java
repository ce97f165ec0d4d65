/*
 * Renders two groups of month, day and year drop-downs for the session user's date format and
 * language. The From group is preselected to the date seven days ago and the To group to today.
 * The order of the three selects follows the user's calendar order. Their names carry the Start or
 * End prefix plus the tag's type attribute, which is how ReportParamsTag later rebuilds the chosen
 * dates. Both groups share the same Option arrays: the From HTML is produced first, then the
 * selected flags are moved before the To HTML is built.
 */
package com.brinonix.report.tag;

import com.brinonix.html.Label;
import com.brinonix.html.Option;
import com.brinonix.html.Select;
import com.brinonix.report.LocalizationCache;
import com.brinonix.report.user.User;
import com.brinonix.report.util.DateFormatUtil;
import com.ibm.icu.text.SimpleDateFormat;

import java.io.IOException;
import java.util.Date;
import java.util.ResourceBundle;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class DateSelectTag extends TagSupport {
	
	private String type;

	public int doEndTag() throws JspTagException {
		
		User user = (User)pageContext.getSession().getAttribute("user");
		SimpleDateFormat monthFormat = new SimpleDateFormat("MM");
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd");
		SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
		Date today = new Date();
		// Months are zero-based indexes into the month-name array; for example, March formats as
		// 03 and becomes 2.
		int todayMonth = Integer.parseInt(monthFormat.format(today)) - 1;
		int todayDate = Integer.parseInt(dateFormat.format(today));
		int todayYear = Integer.parseInt(yearFormat.format(today));
		// seven days in milliseconds
		Date oneWeekAgo = new Date(today.getTime() - 604800000L);
		int oneWeekAgoMonth = Integer.parseInt(monthFormat.format(oneWeekAgo)) - 1;
		int oneWeekAgoDate = Integer.parseInt(dateFormat.format(oneWeekAgo));
		int oneWeekAgoYear = Integer.parseInt(yearFormat.format(oneWeekAgo));
		
		ResourceBundle bundle = LocalizationCache.getBundle(user.getLang());
		
		String[] monthNames = DateFormatUtil.getMonthsForFormat(user.getDatefmt(), user.getLang());

		Option[] months = new Option[monthNames.length];
		for(int i=0;i<monthNames.length;i++) {
			months[i] = new Option(i + "", monthNames[i], oneWeekAgoMonth == i);
		}

		Option[] days = new Option[31];
		for(int i=1;i<32;i++) {
			// Days 1 to 31 are offered for every month. The shown text is zero-padded only for the
			// padded day format, so 7 shows as 07, while the value stays 7.
			days[i-1] = new Option(i + "", DateFormatUtil.PADDED_DAY_FMT.equals(DateFormatUtil.getDayFormat(user.getDatefmt())) && i < 10 ? "0" + i : "" + i, oneWeekAgoDate == i);
		}
		
		// getYear() returns the year minus 1900, so this offers 2000 through the current year; in
		// 2024 the array holds 25 entries, at indices 0 to 24.
		Option[] years = new Option[new Date().getYear() + 1901 - 2000];
		for(int i=2000;i<(new Date().getYear() + 1901);i++) {
			years[i-2000] = new Option(i + "", i + "", oneWeekAgoYear == i);
		}
		
		char[] order = DateFormatUtil.calendarOrder(user.getDatefmt(), user.getLang()).toCharArray();
		
		try {
			pageContext.getOut().write(new Label(bundle.getString("jsp.option.query.from")).getHtml());
			pageContext.getOut().write(getSelects("Start", order, months, days, years));
			pageContext.getOut().write("<br>");
			pageContext.getOut().write(new Label(bundle.getString("jsp.option.query.to")).getHtml());
			// Clearing before setting matters: when the week-ago and today values coincide, as
			// with the same month, the later setSelected(true) keeps that option selected.
			months[oneWeekAgoMonth].setSelected(false);
			months[todayMonth].setSelected(true);
			days[oneWeekAgoDate - 1].setSelected(false);
			days[todayDate - 1].setSelected(true);
			years[oneWeekAgoYear - 2000].setSelected(false);
			years[todayYear - 2000].setSelected(true);
			pageContext.getOut().write(getSelects("End", order, months, days, years));
		} catch (IOException e) {
			throw new JspTagException(e);
		}
		
		return EVAL_PAGE;
		
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	private String getSelects(String labelPfx, char[] order, Option[] months, Option[] days, Option[] years) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < order.length; i++) {
			// Characters other than M, d and y in the calendar order add nothing to the output.
			switch(order[i]) {
				case 'M': sb.append(new Select("month", labelPfx + "Date_month_" + type, months).getHtml()); break;
				case 'd': sb.append(new Select("date", labelPfx + "Date_date_" + type, days).getHtml()); break;
				case 'y': sb.append(new Select("year", labelPfx + "Date_year_" + type, years).getHtml()); break;
			}
		}
		return sb.toString();
	}

}
