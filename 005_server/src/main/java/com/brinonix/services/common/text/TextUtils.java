package com.brinonix.services.common.text;

import com.ibm.icu.util.Calendar;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class TextUtils {
	private TextUtils() {
		// Do not use
	}
	
	private final static String[] EMPTY = new String[0];
	
	
	
	public static final boolean isEmpty(String s) {
		return (s == null) || (s.trim().length() == 0);
	}
	
	public static String[] split(String s, char delim) {
		if (s == null) return null;
		if (s.length() == 0) return EMPTY;
		
		int pos = s.indexOf(delim);
		if (pos < 0) return new String[] { s };
		List<String> list = new ArrayList<String>();
		do {
			list.add(s.substring(0, pos));
			s = s.substring(pos + 1);
			pos = s.indexOf(delim);
		} while (pos >= 0);
		list.add(s);
		return list.toArray(new String[list.size()]);
	}
	
	public static String join(char delim, String... args) {
		if (args == null) return null;
		if (args.length == 0) return "";
		StringBuilder sb = new StringBuilder();
		for (String s : args) {
			sb.append(s).append(delim);
		}
		return sb.deleteCharAt(sb.length() - 1).toString();
	}
	
	public static String fixedHex(long value, int width) {
		String s = Long.toHexString(value).toUpperCase();
		int len = s.length();
		if (len > width) return s.substring(len - width, len);
		StringBuilder sb = new StringBuilder(width);
		for (; len < width; len++) {
			sb.append('0');
		}
		return sb.append(s).toString();
	}
	
	/**
	 * Appends a string to the given builder padded to the given width
	 * 
	 * @param sb is the builder to append to. Not null
	 * @param s is the string to append - ok to be null or empty -- if null, empty is used
	 * @param width is the width of the desired output. A negative value is taken
	 * 					as the magnitude and means left justified. Zero means nothing added
	 * @return the passed in string builder
	 */
	public static StringBuilder appendFixed(StringBuilder sb, String s, int width) {
		if (width == 0) return sb;
		if (s == null) s = "";
		boolean left = width < 0;
		if (left) width = -width;
		sb.ensureCapacity(sb.length() + width);
		int delta = width - s.length();
		if (delta <= 0) return sb.append(s, 0, width);
		if (left) sb.append(s);
		for (int i = 0; i < delta; i++) {
			sb.append(' ');
		}
		if (!left) sb.append(s);
		return sb;
	}
	
	/**
	 * Encrypts the plain text string according our obfuscator
	 */
	public static String bf_encrypt(String pt) {
		Random rand = new Random();
		StringConverter sc = StringConverter.get();
		ByteBuffer ptb = sc.toUtf8(pt);
		int len = ptb.remaining();
		if (len > 116) {
			throw new RuntimeException("Invalid length " + len);
		}
		byte ctb[] = new byte[(len < 16) ? 26 : len + 10];
		
		int idx = 0;
		while (idx < 8) {
			ctb[idx++] = (byte)(rand.nextInt(255) + 1);
		}
		
		ctb[idx++] = 0;
		ctb[idx++] = (byte)(255 - len);
		
		for (int i = 0; i < len; i++) {
			ctb[idx++] = (byte)(ptb.get(i) ^ ctb[i & 0x07]);
		}
		
		for (int i = len; i < 16; i++) {
			ctb[idx++] = (byte)(rand.nextInt(256));
		}
		
		return new String(Hex.bytesToHex(ctb, 0, idx)).toLowerCase();
	}
	
	/**
	 * converts the given object to an integer
	 * 
	 * @param value the object
	 * @param def the default vaue
	 * 
	 * @return a converted integer, or the default
	 */
	public static int toInt(Object value, int def) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		} else if (value instanceof Character) {
			return (Character)value;
		} else {
			return toInt(String.valueOf(value), def);
		}
	}
	
	/**
	 * converts the given string to an integer
	 * @param value the string to convert
	 * @param def the default value to use if conversion fails
	 * @return a valid integer value, or the default value
	 */
	public static int toInt(String value, int def) {
		try {
			if (value == null) return def;
			return Integer.parseInt(value);
		} catch ( NumberFormatException e ) {
			return def;
		}
	}
	
	/**
	 * converts the given object to a long
	 * 
	 * @param value the object
	 * @param def the default vaue
	 * 
	 * @return a converted long, or the default
	 */
	public static long toLong(Object value, long def) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		} else if (value instanceof Character) {
			return (Character)value;
		} else {
			return toLong(String.valueOf(value), def);
		}
	}
	
	/**
	 * converts the given string to a long
	 * @param value the string to convert
	 * @param def the default value to use if conversion fails
	 * @return a valid long value, or the default value
	 */
	public static long toLong(String value, long def) {
		try {
			if (value == null) return def;
			return Long.parseLong(value);
		} catch ( NumberFormatException e ) {
			return def;
		}
	}
	
	/**
	 * converts the given object to a double
	 * 
	 * @param value the object
	 * @param def the default vaue
	 * 
	 * @return a converted double, or the default
	 */
	public static double toDouble(Object value, double def) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		} else if (value instanceof Character) {
			return (Character)value;
		} else {
			return toDouble(String.valueOf(value), def);
		}
	}
	
	/**
	 * converts the given string to a double
	 * @param value the string to convert
	 * @param def the default value to use if conversion fails
	 * @return a valid double value, or the default value
	 */
	public static double toDouble(String value, double def) {
		try {
			if (value == null) return def;
			return Double.parseDouble(value);
		} catch ( NumberFormatException e ) {
			return def;
		}
	}
	
	/**
	 * converts the given object to a character
	 * @param value the object to convert
	 * @param def the default value to use if conversion fails
	 * @return a valid character value, or the default value
	 */
	public static char toChar(Object value, char def) {
		if (value instanceof Character) {
			return ((Character) value).charValue();
		} else {
			return ((value == null) ? def : toChar(String.valueOf(value), def));
		}
	}
	
	/**
	 * converts the given string to a character
	 * @param value the string to convert
	 * @param def the default value to use if conversion fails
	 * @return a valid character value, or the default value
	 */
	public static char toChar(String value, char def) {
		try {
			if ((value == null) || (value.length() <= 0)) return def;
			return value.charAt(0);
		} catch ( NumberFormatException e ) {
			return def;
		}
	}
	
	/**
	 * converts the given object to a boolean 
	 * @param value the object to convert
	 * @param def the default value to use if the conversion fails
	 * @return a converted boolean value, or the default value if invalid
	 */
	public static boolean toBoolean(Object value, boolean def) {
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		} else {
			return ((value == null) ? def : toBoolean(String.valueOf(value), def));
		}		
	}
	
	/**
	 * converts the given string to a boolean 
	 * @param value the string to convert
	 * @param def the default value to use if the conversion fails
	 * @return a converted boolean value, or the default value if invalid
	 */
	public static boolean toBoolean(String value, boolean def) {
		if ((value == null) || (value.length() == 0)) return def;
		
		switch (value.charAt(0)) {
		case '1': case 't': case 'T': case 'y': case 'Y':
			return true;
		case '0': case 'f': case 'F': case 'n': case 'N':
			return false;
		default:
			return def;
		}
	}
	
	/**
	 * converts the given string to a string that isn't null
	 * @param value the string to convert
	 * @param def the default value to use if the original is null
	 * @return a valid string, or the default value
	 */
	public static String toString(String value, String def) {
		return value != null ? value : def;
	}
	
	/**
	 * converts the given object into a string
	 * @param value the object
	 * @param def the default value
	 * @return a valid string, or the default value
	 */
	public static String toString(Object value, String def)	{
		try {
			if (value == null) return def;
			return value.toString();
		} catch (RuntimeException re) {
			return def;
		}
	}
	
	public static <E extends Enum<E>> E toEnum(Class<E> cl, Object value) {
		return ((value instanceof String) ? toEnum(cl, (String)value) : null);
	}
	
	public static <E extends Enum<E>> E toEnum(Class<E> cl, String value) {
		if (value == null) return null;
		return (E)Enum.valueOf(cl, value);
	}
	
	/**
	 * converts a unix timestamp into a java Date object
	 * 
	 * @param value the unix timestamp (seconds since Jan 1, 1970)
	 * @return a Date object, or null if it wasn't a valid timestamp
	 */
	public static Date toDate(Object value) {
		if (value instanceof Date) {
			return (Date)value;
		} else if (value instanceof Calendar) {
			return ((Calendar)value).getTime();
		} else if (value instanceof java.util.Calendar) {
			return ((java.util.Calendar)value).getTime();
		} else {
			int number = toInt(value, 0);
			return (number <= 0) ? null : new Date(number * 1000L /* sec to msec */);
		}
	}
	
	/**
	 * Converts a java Date object into a unix timestamp
	 * 
	 * @param value the date to convert
	 * @return the unix timestamp, or 0 if it is invalid
	 */
	public static int toTimestamp(Object value) {
		if (value instanceof Date) {
			return (int)(((Date)value).getTime() / 1000L  /* msec to sec */);
		} else if (value instanceof Calendar) {
			return (int)(((Calendar)value).getTimeInMillis() / 1000L  /* msec to sec */);
		} else if (value instanceof java.util.Calendar) {
			return (int)(((java.util.Calendar)value).getTimeInMillis() / 1000L  /* msec to sec */);
		} else {
			return toInt(value, 0);
		}
	}
	
	/**
	 * strips a filename from invalid chars
	 * 
	 * @param suspectFileName the filename to strip
	 * @return a correct filename
	 */
	public static String stripForFilename(String suspectFileName) {
		if (!isEmpty(suspectFileName)) {
			if (suspectFileName.length() > 80) {
				suspectFileName = suspectFileName.substring(0,79);
			}
			String[] badStrings = {">","<","\\?","\\\\","/",":","\"","\\|"};
			for(String badString : badStrings) {
				suspectFileName = suspectFileName.replaceAll(badString, "");
			}
		}
		return suspectFileName;
	}
	
	/**
	 * returns filename without the paths, does nothing if no path delimiter is present.
	 * does not check if filename with directory alone is sent.
	 */
	public static String getFilenameOnly( String filename ) {
		if ( filename != null && filename.length() > 0 ) {
			int idx = filename.lastIndexOf("/");
			idx = Math.max(idx, filename.lastIndexOf("\\"));
			if ( idx != filename.length() - 1 && idx >= 0 ) {
				filename = filename.substring(idx + 1);
			}
		}
		return filename;
	}
	
	/**
	 * utf8 encodes a string
	 * @param string to encode
	 * @return utf8 encoded string
	 */
	public static String utf8Encode(String string) {
		if(string == null)
			return null;
		try {
			return new String(string.getBytes("ISO8859_1"),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			//this will never ever happen
			throw new RuntimeException("This should never ever happen", e);
		}
	}
	
	/**
	 * strips and utf8 encodes a string
	 * @param string to encode
	 * @return stripped and encoded string
	 */
	public static String stripAndUtf8Encode(String string) {
		return stripForFilename(utf8Encode(string));
	}
	
	public static String escapeQuotes(String stringWithQuotes) {
		return escapeSingleQuotes(escapeDoubleQuotes(stringWithQuotes));
	}

	public static String escapeSingleQuotes(String stringWithQuotes) {
		return stringWithQuotes = stringWithQuotes.replaceAll("'","\\\\'");
	}

	public static String escapeDoubleQuotes(String stringWithQuotes) {
		return stringWithQuotes = stringWithQuotes.replaceAll("\"","\\\\\"");
	}
} // EOF TextUtils
