// Stand-in for a key held on a PKCS#11 token, a device that is not rebuilt here: no such key is
// made in this library, and there is no token to remove one from.
package com.ibm.pkcs11;

import java.security.Key;

public abstract class P11Key implements Key {

   private static final long serialVersionUID = 1L;

   // Removes the key from its token.
   public void rm() {
   }
}
