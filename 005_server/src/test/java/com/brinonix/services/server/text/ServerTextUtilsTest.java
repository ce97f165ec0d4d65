/*
 * Checks that ServerTextUtils.bf_decrypt gives back every plaintext that TextUtils.bf_encrypt
 * made, including empty and non-ASCII text, and throws APIException for altered, non-hex or null
 * input.
 */
package com.brinonix.services.server.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.TextUtils;

import org.junit.Test;

public class ServerTextUtilsTest {

    @Test
    public void decryptInvertsEncrypt() throws APIException {
        for (String pt : new String[] { "", "s3cret", "p\u00e4ss \u20ac w\u00f6rd", "0123456789abcdefghij" }) {
            assertEquals(pt, ServerTextUtils.bf_decrypt(TextUtils.bf_encrypt(pt)));
        }
    }

    @Test
    public void refusesWhatEncryptCannotMake() {
        // Each altered case changes one hex pair of this valid output: characters 16 and 17 encode
        // byte 8, and 18 and 19 encode byte 9.
        String ok = TextUtils.bf_encrypt("abc");
        // byte 8 must be 0; a length beyond the text; not hex
        for (String bad : new String[] { ok.substring(0, 16) + "01" + ok.substring(18),
                ok.substring(0, 18) + "00" + ok.substring(20), "zz", null }) {
            try {
                ServerTextUtils.bf_decrypt(bad);
                // Reached only when no exception was thrown; a null case is reported as "null".
                fail(bad);
            } catch (APIException expected) {
            }
        }
    }
}
