/*
 * Holds the connection, bind and trust store settings that LDAPService reads when it opens a
 * connection.
 */
package de.fenralia.interfaces.ldap.dto

import de.fenralia.interfaces.ldap.dto.enums.TrustStoreTypeEnum
import groovy.transform.ToString

@ToString(includeNames = true)
class LDAPProperties {

    String hostname
    String port
    String bindDN
    String bindPassword
    TrustStoreTypeEnum trustStoreType
    String keystorePath
    String keystorePassword

}
