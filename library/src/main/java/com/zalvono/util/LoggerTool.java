/*
 * Logs a message at info level, centred between dashes in a 105-character row, framed by full rows
 * of dashes.
 */
package com.zalvono.util;

import org.slf4j.Logger;

public class LoggerTool {

  public static void logPrettyInfoMessage(Logger logger, String message) {
    String infoSpacer = new String(new char[105]).replace('\0', '-');
    int textLength = message.length() + 2;
    // For example, a 5-character message gives 49 dashes on each side.
    int beforeSpace = Math.max(0, (infoSpacer.length() - textLength) / 2);
    logger.info("\n\n" + infoSpacer + "\n" +
        infoSpacer.substring(0, beforeSpace) + " " + message + " " + infoSpacer.substring(Math.min(infoSpacer.length(), beforeSpace + textLength)) + "\n" +
        infoSpacer + "\n");
  }
}
