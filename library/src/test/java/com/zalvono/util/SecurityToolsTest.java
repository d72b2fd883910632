/*
 * Tests random token helpers: Base64 strings of a given byte count in a chosen alphabet and
 * padding, and strings drawn from fixed letter, letter-and-digit or digit sets.
 */
package com.zalvono.util;

import com.zalvono.util.SecurityTools.Base64Padding;
import com.zalvono.util.SecurityTools.Base64Type;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class SecurityToolsTest {
  @Test
  public void lengthsAndAlphabets() {
    // 43 characters is the unpadded Base64 length of 32 bytes; 16 bytes give 22.
    assertTrue(SecurityTools.secureRandom().matches("[A-Za-z0-9_-]{43}"));
    assertTrue(SecurityTools.secureRandom(16).matches("[A-Za-z0-9_-]{22}"));
    assertTrue(SecurityTools.secureRandom(Base64Type.STANDARD, Base64Padding.INCLUDE).matches("[A-Za-z0-9+/]{43}="));
    String mime = SecurityTools.secureRandom(60, Base64Type.MIME, Base64Padding.NONE);
    // 60 bytes give 80 MIME characters, broken after 76 by \r\n, so 82 in all.
    assertEquals(76, mime.indexOf("\r\n"));
    assertEquals(82, mime.length());
    assertEquals("", SecurityTools.secureRandom(0));
    // A negative count fails when the byte array is made.
    assertThrows(NegativeArraySizeException.class, () -> SecurityTools.secureRandom(-1));

    assertTrue(SecurityTools.secureRandomAlpha(60).matches("[BCDFGHJKLMNPQRSTVWXYZ]{60}"));
    assertTrue(SecurityTools.secureRandomAlphaNumeric(60).matches("[2-9BCDFGHJKLMNPQRSTVWXYZ]{60}"));
    assertTrue(SecurityTools.secureRandomNumber(45).matches("[0-9]{45}"));
    assertEquals("", SecurityTools.secureRandomNumber(0));
  }
}
