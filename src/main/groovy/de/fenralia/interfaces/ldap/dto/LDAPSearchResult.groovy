/*
 * Carries one page of a paged LDAP search: its entries, their count and the cookie for the next
 * page.
 */
package de.fenralia.interfaces.ldap.dto

import com.unboundid.asn1.ASN1OctetString
import com.unboundid.ldap.sdk.SearchResultEntry
import groovy.transform.ToString

@ToString(includeNames = true)
class LDAPSearchResult {
    Integer entryCount
    Boolean hasMoreResults
    ASN1OctetString resumeCookie
    List<SearchResultEntry> entries
}
