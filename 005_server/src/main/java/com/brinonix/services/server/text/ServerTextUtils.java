package com.brinonix.services.server.text;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.Hex;
import com.brinonix.services.common.text.StringConverter;

/**
 * Text helpers only the server needs.
 */
public final class ServerTextUtils {

	private ServerTextUtils() {
	}

	/**
	 * The inverse of TextUtils.bf_encrypt.
	 * @throws APIException when ct is not such a string
	 */
	public static String bf_decrypt(String ct) throws APIException {
		byte[] b;
		try {
			b = Hex.hexToBytes(ct);
		} catch (RuntimeException e) {
			throw APIException.invalid("Password", "Text");
		}
		int len = (b.length < 10) ? -1 : 255 - (b[9] & 0xff);
		if (len < 0 || b[8] != 0 || b.length < len + 10) {
			throw APIException.invalid("Password", "Text");
		}
		byte[] pt = new byte[len];
		for (int i = 0; i < len; i++) {
			pt[i] = (byte) (b[10 + i] ^ b[i & 0x07]);
		}
		return StringConverter.get().fromUtf8(pt);
	}
}
