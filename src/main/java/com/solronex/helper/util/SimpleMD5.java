/*
 * Hashes a string with MD5 and renders the 16-byte digest as a lowercase hex string.
 */
package com.solronex.helper.util;

import java.security.MessageDigest;

public class SimpleMD5 {

    public static String MD5(String md5) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            // ISO-8859-1 gives one byte per char, so the byte count equals md5.length(), as the
            // update call assumes.
            byte[] dataByte = md5.getBytes("iso-8859-1");

            md.update(dataByte, 0, md5.length());

            byte[] digest = md.digest();

            return convertToHex(digest);
        } catch (Exception e)
        {
            // Any exception yields this fixed marker instead of a hash.
            return "MD5notsupported";
        }
    }

    /**
     * Converts the byte-array into a hex-string
     *
     * @param data The data to converte
     * @return hexString
     */


    public static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        int b;
        int


                i = 0;
        while (i <
                data.length) {
            // Masking after the shift drops sign-extension bits, keeping the nibble in 0..15.
            b =((int)
                    data[i] >>> 4) & 0x0F;
            int j = 0;
            // first pass emits the high nibble, second pass the low nibble
            while (true) {
                // Nibbles 0-9 map to '0'-'9' and 10-15 to 'a'-'f'; byte 0xA3 becomes "a3".
                if (
                        (0 <=
                                b) && (9 >= b)) {
                    b +=
                            '0';
                } else {
                    b -= 10;
                    b +=
                            'a';
                }
                buf.append((char)
                        b);
                b =((int)
                        data[i]) & 0x0F;
                // Stops after two characters per byte.
                if (

                        1 <=
                                j)
                    break;
                j++;
            }
            i++;
        }

        return new String (buf);
    }
}
