/*
 * Decides per option whether a debug trace is on, reading javax.net.debug each time it is asked.
 */
package com.ibm.jsse2;

import java.util.Arrays;

/**
 * Debug traces, switched on by naming their options in the javax.net.debug system property.
 */
final class Debug {

   private Debug() {
   }

   static Debug getInstance(String option) {
      return isOn(option)?new Debug():null;
   }

   static boolean isOn(String option) {
      String options = System.getProperty("javax.net.debug");
      // Options are separated by commas, colons or whitespace and must match a whole token:
      // "ssl:record" turns on "record" but not "rec".
      return options != null && Arrays.asList(options.split("[,:\\s]+")).contains(option);
   }
}
