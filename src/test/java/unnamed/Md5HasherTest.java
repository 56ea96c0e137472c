/*
 * Checks Md5Hasher against the JDK's MD5 of the ISO-8859-1 bytes of three strings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import org.junit.Test;

public class Md5HasherTest {
    @Test
    public void matchesMessageDigest() throws Exception {
        for (String s : new String[] {"", "abc", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRST"}) {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1));
            // %032x keeps leading zero digits, and the 56-character input makes MD5 padding spill
            // into a second 64-byte block.
            assertEquals(String.format("%032x", new BigInteger(1, digest)), new Md5Hasher().hash(s));
        }
    }
}
