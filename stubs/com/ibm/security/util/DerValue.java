// Stand-in for the runtime's DER value, which no registry serves: here only the string value of
// a name attribute, as X500Name finds it.
package com.ibm.security.util;

import java.io.IOException;

public class DerValue {

   private final String value;

   public DerValue(String value) {
      this.value = value;
   }

   public String getAsString() throws IOException {
      return this.value;
   }
}
