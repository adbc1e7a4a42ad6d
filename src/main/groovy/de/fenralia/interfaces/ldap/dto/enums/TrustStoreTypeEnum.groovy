/*
 * How LDAPService trusts the directory server's certificate.
 */
package de.fenralia.interfaces.ldap.dto.enums

enum TrustStoreTypeEnum {
    UsePathAndPassword, UseJVMDefaultTrustStore, TrustAll
}
