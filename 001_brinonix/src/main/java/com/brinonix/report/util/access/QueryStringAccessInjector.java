/*
 * Expands "$x" markers in a query string using the given user: replaceAll copies the text between
 * markers and replaceVariable supplies each replacement, so "$L" becomes a level filter, "$$" a
 * single "$", and any other letter vanishes.
 */
package com.brinonix.report.util.access;

import com.brinonix.report.user.User;
import com.brinonix.services.common.text.TextUtils;

public class QueryStringAccessInjector {
	public static final String SUBST_CHAR = "$";

	public static String inject(String queryString, User user) {
		if (queryString == null) {
			return null;
		} else {
			return replaceAll(queryString, user);
		}
	}

	private static String replaceAll(String sql, User user) {
		int pos = sql.indexOf(SUBST_CHAR);
		if (pos < 0) return sql;
		int start = 0;
		int end = sql.length() - 1;
		StringBuilder sb = new StringBuilder(sql.length());

		do {
			if (pos > start) {
				sb.append(sql, start, pos);
			}
			
			// A lone "$" as the last character has no letter after it, so it is kept and copied by
			// the tail append below; "a$" stays "a$".
			if (pos == end) {  // EOF substitution string
				start = pos;
				break;
			}
			
			char type = sql.charAt(++pos);
			sb.append(replaceVariable(type, user));
			start = ++pos;
			pos = sql.indexOf(SUBST_CHAR, start);
		} while (pos >= 0);
		
		if (start <= end) {
			sb.append(sql, start, end + 1);
		}
		return sb.toString();
	}

	private static String replaceVariable(char type, User user) {
		switch(type) {
            // creates the fragment to match to "bf_access" table for a specific user
            case 'L':
                if(user.getUid() == 1) {
                    return "IS NOT NULL";
                }
                String s = user.getAccess().getLevelString();
                // Levels 2 and 5 give "IN (2,5)"; with no levels, "= -1" keeps the fragment valid
                // SQL instead of an empty "IN ()".
                return TextUtils.isEmpty(s) ? "= -1" : "IN (" + s + ")";
            case '$':
                    return SUBST_CHAR;
	        default: // default is to just return empty string for non-existing user parameter
	                return "";
        }
	}
}
