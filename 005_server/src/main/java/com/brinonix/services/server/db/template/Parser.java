/*
 * Turns template text into a tree of Text and Tag elements under a Template root. The public parse
 * reads every line, drops lines that start with "--", and joins the rest into one buffer. The
 * private recursive parse then walks that buffer. Each call fills one parent tag and returns
 * whatever text follows that parent's closing tag, and the caller carries on from that remainder.
 */
package com.brinonix.services.server.db.template;

import com.brinonix.services.server.db.template.element.Text;
import com.brinonix.services.server.db.template.element.tag.If;
import com.brinonix.services.server.db.template.element.tag.Loop;
import com.brinonix.services.server.db.template.element.tag.Tag;
import com.brinonix.services.server.db.template.element.tag.Unless;
import com.brinonix.services.server.db.template.element.tag.Variable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Parser {
    
    // <TMPL_VAR "vname">
    // <TMPL_IF "condition"> content </TMPL_IF>
    // <TMPL_UNLESS "condition"> content </TMPL_UNLESS>
    // <TMPL_LOOP "lname"> content </TMPL_LOOP>
    
    private static final Pattern OPEN_TAG     = Pattern.compile("<(\\w*) ([\"|_](\\w*)[\"|_]){0,1}\\/{0,1}>");
    /**
     * Each single whitespace character, tabs included, becomes one space. Runs of spaces are not
     * collapsed.
     */
    private static final Pattern EXTRA_SPACE  = Pattern.compile("\\s");
    
    private Parser() {}

    /**
     * Lines are appended with no separator between them. Text at the end of one line therefore
     * runs straight into the start of the next.
     */
    public static Template parse(Reader input) {
        Template tmpl = new Template();
        BufferedReader reader = new BufferedReader(input);
        StringBuilder sb = new StringBuilder(); 

        try {
            String line = reader.readLine();

            while (line != null) {
                if (line.startsWith("--")) {
                    // comment line, skipped
                }
                else {
                    Matcher m = EXTRA_SPACE.matcher(line);
                    line = m.replaceAll(" ");
                    sb.append(line);
                }
                line = reader.readLine();
            }
        }
        catch (IOException ioe) {
        }
        
        parse(tmpl, sb); 
        return tmpl;
    }
    
    /**
     * Rebuilds the buffer after each step, so the position always starts at 0. The root Template's
     * name is empty, which makes its closing pattern "</>". Example: for a b c, the text "a " is
     * added, the If body is parsed recursively until "</TMPL_IF>" and yields the text "b", the
     * returned remainder is "c", and that becomes the final Text.
     */
    private static StringBuilder parse(Tag parent, StringBuilder sb) {
        Pattern closeTag = Pattern.compile("</" + parent.getName() + ">");

        while (sb.length() > 0) {
            Matcher tag    = OPEN_TAG.matcher(sb);
            Matcher closer = closeTag.matcher(sb);
            
            if (tag.find()) {
                int index = tag.start();
                
                // A closing tag that comes before the next opening tag ends this parent. Any text
                // before it is kept, and the rest of the buffer goes back to the caller.
                if (closer.find() && closer.start() < index) {
                    if (closer.start() > 0)
                        parent.add(new Text(sb.substring(0, closer.start())));
                    return new StringBuilder(sb.substring(closer.end()));
                }
                if (index > 0)
                    parent.add(new Text(sb.substring(0, index))); 					

                String tagName = tag.group(1);
                String info    = tag.group(3);
                Tag t = null;
                
                if ("TMPL_VAR".equals(tagName)) {
                    t = new Variable(info, parent);
                }
                else if ("TMPL_LOOP".equals(tagName)) {
                    t = new Loop(info, parent);
                } 
                else if ("TMPL_IF".equals(tagName)) {
                    t = new If(info, parent);
                }
                else if ("TMPL_UNLESS".equals(tagName)) {
                    t = new Unless(info, parent);
                }
                // An opening tag with an unrecognised name is consumed without producing any
                // element.
                sb = new StringBuilder(sb.substring(tag.end()));
                
                if (t != null) {
                    if (t.isContainer()) { 									
                        // The container's body is parsed first. The text after its closing tag
                        // then replaces this buffer.
                        sb = parse(t, new StringBuilder(sb)); 
                    }
                    parent.add(t);
                }
            }
            else if (closer.find()) {
                if (closer.start() > 0)
                    parent.add(new Text(sb.substring(0, closer.start())));
                return new StringBuilder(sb.substring(closer.end()));                
            }
            else {
                // With no opening or closing tag left, all remaining text becomes one Text element
                // and parsing of this level ends.
                parent.add(new Text(sb.substring(0))); 
                break;
            }
        }
        return sb;
    }
    
}
