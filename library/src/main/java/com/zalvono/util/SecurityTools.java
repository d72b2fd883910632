package com.zalvono.util;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * A class that holds useful security helpers.
 */
public class SecurityTools {
  /**
   * 21 characters, about 4.39 bits per character.
   */
  private static final String ALPHA_CHARACTERS = "BCDFGHJKLMNPQRSTVWXYZ";

  /**
   * 29 characters, about 4.86 bits per character.
   */
  private static final String ALPHA_NUMERIC_CHARACTERS = "23456789BCDFGHJKLMNPQRSTVWXYZ";

  /**
   * A secure random string. The default length is 32 bytes long and uses the {@link Base64Padding#NONE no padding
   * option} with the {@link Base64Type#URL URL encoder}.
   *
   * @return A secure String.
   */
  public static String secureRandom() {
    // 32 bytes encode to 43 URL-safe characters without padding, or 44 with it.
    return secureRandom(32, Base64Type.URL, Base64Padding.NONE);
  }

  /**
   * A secure random string with a default length of 32 bytes.
   *
   * @param type    The type of Base64 encoding to apply. URL safe is generally recommended.
   * @param padding Whether the Base64 encoding includes padding (= characters). No padding is generally
   *                recommended.
   * @return A secure String.
   */
  public static String secureRandom(Base64Type type, Base64Padding padding) {
    return secureRandom(32, type, padding);
  }

  /**
   * A secure random string with a length of the requested bytes. This uses the {@link Base64Padding#NONE no padding
   * option} with the {@link Base64Type#URL URL encoder}.
   *
   * @param byteLength The length of the random bytes.
   * @return A secure String.
   */
  public static String secureRandom(int byteLength) {
    return secureRandom(byteLength, Base64Type.URL, Base64Padding.NONE);
  }

  /**
   * A secure random string with a length of the requested bytes.
   *
   * @param byteLength The length of the random bytes.
   * @param type       The type of Base64 encoding to apply. URL safe is generally recommended.
   * @param padding    Whether the Base64 encoding includes padding (= characters). No padding is generally
   *                   recommended.
   * @return A secure String.
   */
  public static String secureRandom(int byteLength, Base64Type type, Base64Padding padding) {
    // A byteLength of 0 yields an empty string. A negative one throws NegativeArraySizeException.
    SecureRandom random = new SecureRandom();
    byte[] bytes = new byte[byteLength];
    random.nextBytes(bytes);

    // A null type throws a NullPointerException at the switch.
    Base64.Encoder typeEncoder = switch (type) {
      case STANDARD -> Base64.getEncoder();
      // The MIME encoder inserts CRLF every 76 output characters, so more than 57 random bytes
      // produces line breaks.
      case MIME -> Base64.getMimeEncoder();
      case URL -> Base64.getUrlEncoder();
    };

    Base64.Encoder paddingEncoder = switch (padding) {
      case INCLUDE -> typeEncoder;
      case NONE -> typeEncoder.withoutPadding();
    };

    return paddingEncoder.encodeToString(bytes);
  }

  /**
   * Used to create secure random strings of alpha values. For example:
   * <p>
   * <strong>Example</strong> generated values:
   * <pre class="highlighted"><code>
   * BCXKFVXBLMP
   * TQQGQQCWWDH
   * GRCFKPPWQDB
   * </code></pre>
   *
   * @param length The length of the secure random string to generate.
   * @return A secure random string of alpha characters.
   */
  public static String secureRandomAlpha(int length) {
    return secureString(length, ALPHA_CHARACTERS);
  }

  /**
   * Used to create secure random strings of alphanumeric values. For example:
   * <p>
   * <strong>Example</strong> generated values:
   * <pre class="highlighted"><code>
   * 93BDK6D7PNZP
   * 6HD8VMYDPK5G
   * PVP7Q3D8BQW8
   * </code></pre>
   *
   * @param length The length of the secure random string to generate.
   * @return A secure random string of alphanumeric characters.
   */
  public static String secureRandomAlphaNumeric(int length) {
    return secureString(length, ALPHA_NUMERIC_CHARACTERS);
  }

  /**
   * Used to create secure random strings of numeric values.
   * <p>
   * <strong>Example</strong> generated values:
   * <pre class="highlighted"><code>
   * 4452312526091819479752881131214430
   * 1050375267320108926081076257734398
   * 2553596014470624818002773766413902
   * </code></pre>
   *
   * @param length The length of the secure random string to generate.
   * @return A secure random string of digits.
   */
  public static String secureRandomNumber(int length) {
    SecureRandom random = new SecureRandom();
    StringBuilder builder = new StringBuilder();
    // Appends the decimal digits of whole random longs until long enough, then cuts to length. A
    // length of 0 returns an empty string.
    while (builder.length() < length) {
      builder.append(Math.abs(random.nextLong()));
    }

    return builder.substring(0, length);
  }

  /**
   * Used to create secure random strings from a given set of characters.
   *
   * @param length     The length of the secure random string to generate.
   * @param characters The characters to use in the string.
   * @return A secure random string of the given characters.
   */
  private static String secureString(int length, String characters) {
    SecureRandom random = new SecureRandom();
    StringBuilder builder = new StringBuilder();
    while (builder.length() < length) {
      // Adds exactly one uniformly chosen character per pass, so the final substring only matters
      // for non-positive lengths. A negative length makes substring throw.
      builder.append(characters.charAt(random.nextInt(characters.length())));
    }

    return builder.substring(0, length);
  }

  public enum Base64Padding {
    INCLUDE, NONE
  }

  public enum Base64Type {
    STANDARD, URL, MIME
  }
}
