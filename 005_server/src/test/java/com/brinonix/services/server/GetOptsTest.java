/*
 * Drives GetOpts.parse with Main's option list and records, in order, each option the callback
 * receives as name=arg. The cases cover bundled letters, attached and separate arguments, long
 * options split at their first '=', stopping at the first non-option and at --, and the
 * APIIncorrectArgs refusal.
 */
package com.brinonix.services.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brinonix.services.common.ServiceException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GetOptsTest {

    private final List<String> seen = new ArrayList<String>();

    private final GetOpts.Callback cb = new GetOpts.Callback() {
        public void handleOption(char opt, String arg) {
            seen.add(opt + "=" + arg);
        }

        public void handleOption(String opt, String arg) {
            seen.add(opt + "=" + arg);
        }
    };

    /**
     * seen is cleared first so that each assertion sees the options of one run only. The return
     * value is the unparsed rest of the arguments.
     */
    private String[] parse(String... args) throws ServiceException {
        seen.clear();
        return GetOpts.parse(Main.OPTION_LIST, args, cb);
    }

    @Test
    public void parsesMainsOptions() throws ServiceException {
        // Parsing stops at "file", so the later "-h" is returned untouched rather than handled.
        // --host=a=b splits only at its first '='.
        String[] rest = parse("-xP", "-p8080", "-s", "3967", "--host=a=b", "--tpmax=5", "file", "-h");
        assertEquals("[x=null, P=null, p=8080, s=3967, host=a=b, tpmax=5]", seen.toString());
        assertArrayEquals(new String[] { "file", "-h" }, rest);
        // an argument-taking letter swallows the rest of its bundle
        parse("-pxP");
        assertEquals("[p=xP]", seen.toString());
        // -- ends option parsing and is itself dropped, so "-p" comes back as a plain argument.
        assertArrayEquals(new String[] { "-p" }, parse("-x", "--", "-p"));
        assertEquals("[x=null]", seen.toString());
    }

    @Test
    public void refusesUnknownOrIncompleteOptions() {
        // Each case must be refused: an unknown letter, -p with no argument after it, and ':' used
        // as an option letter.
        for (String[] args : new String[][] { { "-z" }, { "-x", "-p" }, { "-x:" } }) {
            try {
                parse(args);
                fail(String.join(" ", args));
            } catch (ServiceException se) {
                assertEquals("APIIncorrectArgs", se.getMessageObject().getMessageKey());
            }
        }
    }
}
