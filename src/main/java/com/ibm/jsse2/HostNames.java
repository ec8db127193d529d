/*
 * Extracts the host part of a principal name.
 */
package com.ibm.jsse2;

import java.security.Principal;

/**
 * Reads the host name out of a principal's name, such as the host of a Kerberos service principal.
 */
public final class HostNames {

   private HostNames() {
   }

   // The part between "service/" and "@REALM" when present, else the whole name.
   public static String fromPrincipal(Principal p) {
      String name = p.getName();
      // Without a slash, indexOf gives -1, so start is 0 and the whole name is searched:
      // "svc/node1@R" gives "node1", and "node1" stays "node1".
      int start = name.indexOf('/') + 1;
      int end = name.indexOf('@', start);
      return name.substring(start, end == -1?name.length():end);
   }
}
