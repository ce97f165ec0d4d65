/*
 * Parses one SQL template that uses a variable, a loop and conditions, renders it with two sets of
 * data and checks the exact text.
 */
package com.brinonix.services.server.db.template;

import static org.junit.Assert.assertEquals;

import com.brinonix.services.server.db.template.element.VariableMap;
import com.brinonix.services.server.db.template.element.VariableMapList;

import java.io.StringReader;

import org.junit.Test;

public class ParserTest {

    private static VariableMap row(String name) {
        VariableMap m = new VariableMap();
        m.put("col", name);
        return m;
    }

    @Test
    public void rendersVariablesLoopsAndConditions() {
        // The comment line and the line break before TMPL_IF do not appear in the rendered text.
        Template t = Parser.parse(new StringReader(
            "-- a comment line\n"
            + "CREATE TABLE <TMPL_VAR \"table\"> (<TMPL_LOOP \"cols\">"
            + "<TMPL_VAR \"col\"> INT<TMPL_UNLESS \"_last_\">, </TMPL_UNLESS></TMPL_LOOP>)\n"
            + "<TMPL_IF \"pk\"> PK</TMPL_IF><TMPL_UNLESS \"pk\"> NOPK</TMPL_UNLESS>"));
        VariableMapList cols = new VariableMapList();
        // _last_ is set only on the final row, so the comma is written after a and b but not after
        // c.
        cols.add(row("a"));
        cols.add(row("b"));
        cols.add(row("c"));
        VariableMap data = new VariableMap();
        data.put("table", "bf_x");
        data.put("cols", cols);
        assertEquals("CREATE TABLE bf_x (a INT, b INT, c INT) NOPK", t.render(data));
        data.put("pk", "true");
        // With cols given as a plain string, the loop renders as TMPL_LOOP[none], and setting pk
        // switches the output from NOPK to PK.
        data.put("cols", "none");
        assertEquals("CREATE TABLE bf_x (TMPL_LOOP[none]) PK", t.render(data));
    }
}
