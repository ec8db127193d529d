// Stand-in for the runtime's X.500 name, which no registry serves: it parses the encoded name with
// the JDK's X500Principal and reads its attributes with LdapName.
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.security.Principal;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.directory.Attribute;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class X500Name implements Principal {

   // The attribute keyword that X500Principal gives the common name, OID 2.5.4.3, in RFC 2253 form.
   public static final String commonName_oid = "CN";

   private final X500Principal principal;

   public X500Name(byte[] encoded) throws IOException {
      try {
         this.principal = new X500Principal(encoded);
      } catch (IllegalArgumentException e) {
         throw new IOException(e);
      }
   }

   // The attribute of the given type in the most specific RDN that has one, or null.
   public DerValue findMostSpecificAttribute(String type) {
      try {
         List<Rdn> rdns = new LdapName(this.principal.getName(X500Principal.RFC2253)).getRdns();
         for(int index = rdns.size() - 1; index >= 0; index--) {
            Attribute attribute = rdns.get(index).toAttributes().get(type);
            if(attribute != null) {
               return new DerValue(attribute.get().toString());
            }
         }
         return null;
      } catch (Exception e) {
         return null;
      }
   }

   @Override
   public String getName() {
      return this.principal.getName();
   }
}
