package com.brinonix.services.server;

import com.brinonix.services.common.ServiceException;

/**
 * This class provides GNU style command line option parsing.
 * <br>
 * For example:
 * <pre>
 * if (args == null)
 * {
 *     System.err.println("Usage: prog [OPTIONS] [ARG0 [ARG1 [ARG2...]]]");
 *     System.exit(1);
 * }
 * boolean verbose = false;
 * boolean help = false;
 * File file = null;
 *
 * try
 * {
 *     // Start by getting the options.
 *     String[] nonOptionArgs = GetOpts.parse(OPTION_LIST, args, this);
 *
 *     // Next, get the parameters.
 *     for(int i=0; i &lt; nonOptionArgs.length; i++)
 *     {
 *         String s = nonOptionArgs[i];
 *         // ... do stuff with it ...
 *     }
 * }
 * catch(Exception e)
 * {
 *     e.printStackTrace();
 *     System.exit(1);
 * }
 * </pre>
 */
public abstract class GetOpts
{
	/**
	 * Executes the command line parser.
	 *
	 * @param options For short options (single-hyphen options using only single characters), use letters with
	 *                optional colon following any option that takes an argument.  Where possible, long option equivalents may
	 *                be provided.  Note that neither hyphens nor whitespace are permitted in the option list
	 *                (long options are double-hyphen style only).
	 * @param args    Arguments passed to "main()".
	 * @param cb      Callback for handling each argument.
	 * @return String[] - The array of parameters to the program, or a zero length array if there are none.
	 * @throws ServiceException Thrown for an invalid option list, unknown options or missing option arguments.
	 */
    public static String[] parse(String options, String[] args, Callback cb)
            throws ServiceException
    {
        // Check input params.
        if ((options == null) || (args == null))
        {
            throw new ServiceException("APIIncorrectArgs");
        }
        // ':' marks the option letter before it as taking an argument, so the list may not start
        // with ':' or contain "::"; hyphens and whitespace are rejected as well.
        if ((options.indexOf(':') == 0) || (options.indexOf('-') >= 0) || (options.indexOf(' ') >= 0) || (options
                .indexOf('\t') >= 0) || (options.indexOf('\n') >= 0) || (options.indexOf('\f') >= 0) || (options.indexOf('\r') >= 0) || (options.indexOf("::") >= 0))
        {
            throw new ServiceException("APIIncorrectArgs");
        }

        for (int i = 0; i < args.length; )
        {
            String arg = args[i];
            if (arg == null)
            {
                throw new ServiceException("APIIncorrectArgs");
            }
            int len = arg.length();
            // A lone "-" or any word not starting with '-' is the first parameter; it and
            // everything after it are returned unparsed, so {"-x", "file", "-p"} yields {"file",
            // "-p"}.
            if ((len < 2) || (arg.charAt(0) != '-'))
            {
                // First non-option argument: the rest are parameters.
                return fix(args, i);
            }
            i++;
            if (arg.charAt(1) == '-')
            {
                String arg2 = null;

                if (len == 2)
                {
                    // "--" ends the options and is itself dropped.
                    return fix(args, i);
                }
                arg = arg.substring(2);
                int eq = arg.indexOf('=');
                // Only the first '=' splits, so "--host=a=b" gives name "host" and argument "a=b";
                // with no '=' the argument is null, and "--=x" keeps "=x" as the name. Long names
                // are not checked against the option list, so the callback must reject unknown
                // ones.
                if (eq > 0)
                {
                    arg2 = arg.substring(eq + 1);
                    arg = arg.substring(0, eq);
                }
                if (cb != null)
                {
                    cb.handleOption(arg, arg2);
                }
            }
            else
            {
                // Short options may be bundled: with "hxH:p:s:P", "-xP" reports x and then P.
                for (int j = 1; j < len; j++)
                {
                    char c = arg.charAt(j);
                    // ':' is the argument marker in the option list, so it can never be an option
                    // letter.
                    if (c == ':')
                    {
                        throw new ServiceException("APIIncorrectArgs");
                    }
                    int pos = options.indexOf(c);
                    if (pos < 0)
                    {
                        throw new ServiceException("APIIncorrectArgs");
                    }
                    pos++;
                    // An option taking an argument uses the rest of its word or, if that is empty,
                    // the next word, so "-p8080" and "-p 8080" are the same. Letters after it in a
                    // bundle become its argument, not further options.
                    if ((pos < options.length()) && (options.charAt(pos) == ':'))
                    {
                        String ncl = arg.substring(j + 1);
                        if (ncl.length() == 0)
                        {
                            // An argument-taking option at the end of the last word, with nothing
                            // left to consume, is an error.
                            if (i >= args.length)
                            {
                                throw new ServiceException("APIIncorrectArgs");
                            }
                            ncl = args[i++];
                        }
                        if (cb != null)
                        {
                            cb.handleOption(c, ncl);
                        }
                        // If we get an option needing arguments,
                        // then we skip the rest of them.
                        break;
                    }
                    if (cb != null)
                    {
                        cb.handleOption(c, null);
                    }
                }
            }
        }
        // Every word was an option, so there are no parameters.
        return new String[0];
    }

    // Extract the runtime args intact.
    private static String[] fix(String[] args, int offset) throws ServiceException
    {
        // Shouldn't have gotten this far, but one last sanity check...
        if (args == null)
        {
            throw new ServiceException("APIIncorrectArgs");
        }
        int len = args.length - offset;
        // Offset 0 means the first word was already a parameter, so the caller gets the same array
        // back rather than a copy.
        if (offset <= 0)
        {
            return args;
        }
        // len is 0 when "--" was the last word.
        if (len > 0)
        {
            String[] ret = new String[len];
            System.arraycopy(args, offset, ret, 0, len);
            return ret;
        }
        return new String[0];
    }

    /**
	 * This callback interface is used to pass each option encountered in the GetOpt to the application.
	 */
	public static interface Callback
	{
		/**
		 * Called for a short option (single hyphen).
		 *
		 * @param opt The character option.
		 * @param arg The argument, if any, to that option.
		 */
		public abstract void handleOption(char opt, String arg) throws ServiceException;

		/**
		 * Called for a long option (double hyphen).
		 *
		 * @param opt The long option name (without the double hyphen prefix).
		 * @param arg The option's argument.
		 * @throws ServiceException May be thrown for any reason.
		 */
		public abstract void handleOption(String opt, String arg) throws ServiceException;
	}
}
