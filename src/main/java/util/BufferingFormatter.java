/*
 * Plain concatenation with no separator added, so the prefix must carry its own.
 */
package util;

/**
 * Formats a buffering percentage for the page, e.g. "1:" and 42 give "1:42".
 */
public final class BufferingFormatter {

  public static String format(int percent, String prefix) {
    return prefix + percent;
  }
}
