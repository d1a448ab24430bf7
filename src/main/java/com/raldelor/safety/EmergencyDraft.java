/*
 * Normalizes a typed phone number and throws IllegalArgumentException unless it is one number of 3
 * to 15 digits.
 */
package com.raldelor.safety;

public final class EmergencyDraft {
  private EmergencyDraft() {}

  public static String number(String raw) {
    if (raw == null) throw new IllegalArgumentException();
    String value = raw.replaceAll("[ ()-]", "");
    // Once spaces, parentheses and hyphens are stripped, (555) 012-3456 becomes 5550123456. Dots,
    // letters and commas fail.
    if (!value.matches("\\+?[0-9]{3,15}")) {
      throw new IllegalArgumentException("Enter one phone number without extensions, separators or URI data.");
    }
    return value;
  }
}
