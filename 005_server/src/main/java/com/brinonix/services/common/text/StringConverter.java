package com.brinonix.services.common.text;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Converts strings to and from their UTF-8 bytes.
 */
public final class StringConverter {

	private static final StringConverter INSTANCE = new StringConverter();

	private StringConverter() {
	}

	public static StringConverter get() {
		return INSTANCE;
	}

	public ByteBuffer toUtf8(String s) {
		return ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8));
	}

	public String fromUtf8(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}
}
