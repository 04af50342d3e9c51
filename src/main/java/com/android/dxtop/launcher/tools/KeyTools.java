/*
 * Encodes a string of decimal digits by replacing each digit with a letter picked at random from
 * that digit's KEYS entry, so one value can encode differently on each call. Decoding maps each
 * letter to the index of the first entry that contains it. getKey separately combines two strings
 * into a number through String.hashCode.
 */
package com.android.dxtop.launcher.tools;

import java.util.Random;

public class KeyTools {
  // Each index is a digit; any letter of its entry stands for that digit.
  private static final String[] KEYS = {
    "fjpsV", "FQqwp", "tyzlq", "dJAbT", "aBUSR", "hxMEH", "NLCi", "PXZnv", "GYDre", "cgkOW"
  };

  public static String decrypt(String encodedText) throws NullPointerException {
    StringBuilder decodedText = new StringBuilder();
    for (char letter : encodedText.toCharArray()) {
      decodedText.append(lookupDecryptionValue(letter));
    }
    return decodedText.toString();
  }

  public static String encrypt(String value) {
    Random random = new Random();
    StringBuilder builder = new StringBuilder();
    for (char letter : value.toCharArray()) {
      builder.append(lookupEncryptionValue(random, letter));
    }
    return builder.toString();
  }

  public static long getKey(String first, String second) {
    return Math.abs((first.hashCode() + " and " + second).hashCode());
  }

  private static Integer lookupDecryptionValue(char target) {
    String strTarget = String.valueOf(target);
    // The search runs from index 0 upward, so a letter present in several entries decodes to the
    // lowest index. A letter found in no entry returns null, which append writes as the text null.
    for (int i = 0; i < KEYS.length; i++) {
      if (KEYS[i].contains(strTarget)) {
        return i;
      }
    }
    return null;
  }

  private static char lookupEncryptionValue(Random random, char value) {
    // A character that is not a decimal digit gives Character.digit -1, and indexing KEYS with it
    // throws.
    String key = KEYS[Character.digit(value, 10)];
    return key.charAt(random.nextInt(key.length()));
  }
}
