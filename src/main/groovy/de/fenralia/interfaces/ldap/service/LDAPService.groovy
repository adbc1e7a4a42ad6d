/*
 * Opens one LDAP connection from LDAPProperties, with trust chosen by trust store type, and reads
 * search results over it in pages. establishConnection must run before searchEntries, which uses
 * the connection it stores. closeConnection ends that connection. The caller starts with a null
 * cookie and passes each returned resumeCookie back until hasMoreResults is false.
 */
package de.fenralia.interfaces.ldap.service

import com.unboundid.asn1.ASN1OctetString
import com.unboundid.ldap.sdk.LDAPConnection
import com.unboundid.ldap.sdk.LDAPConnectionOptions
import com.unboundid.ldap.sdk.SearchRequest
import com.unboundid.ldap.sdk.SearchResult
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl
import com.unboundid.util.LDAPTestUtils
import com.unboundid.util.ssl.JVMDefaultTrustManager
import com.unboundid.util.ssl.SSLUtil
import com.unboundid.util.ssl.TrustAllTrustManager

import de.fenralia.interfaces.ldap.dto.LDAPProperties
import de.fenralia.interfaces.ldap.dto.LDAPSearchResult
import de.fenralia.interfaces.ldap.dto.enums.TrustStoreTypeEnum

import java.security.KeyStore

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory

class LDAPService {

    LDAPProperties properties
    LDAPConnection connection

    LDAPService(LDAPProperties properties) {

        this.properties = properties

    }

    void establishConnection(){

        LDAPConnectionOptions options = new LDAPConnectionOptions()
        options.followReferrals = true
        final URI uri = new URI(properties.hostname + ":" + properties.port)

        SSLUtil sslUtil = new SSLUtil()

        // A null trust store type matches no case and falls through to the plain connection in
        // default.
        switch(properties.trustStoreType){
            case TrustStoreTypeEnum.UsePathAndPassword:
                new FileInputStream(properties.keystorePath).withCloseable { FileInputStream fs ->
                    final KeyStore keyStore = KeyStore.getInstance(KeyStore.defaultType)
                    keyStore.load(fs, properties.keystorePassword?.toCharArray())

                    final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    // Trust managers built from this keystore accept server certificates that
                    // chain to its entries.
                    trustManagerFactory.init(keyStore)
                    final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers()
                    // Assigns the outer sslUtil, which the code after the switch turns into a
                    // socket factory.
                    return sslUtil = new SSLUtil(trustManagers)
                }
                break
            case TrustStoreTypeEnum.UseJVMDefaultTrustStore:
                sslUtil = new SSLUtil(JVMDefaultTrustManager.getInstance())
                break
            case TrustStoreTypeEnum.TrustAll:
                sslUtil = new SSLUtil(new TrustAllTrustManager())
                break
            default:
                // no trust store configured: plain connection without SSL
                connection = new LDAPConnection(
                        options,
                        uri.getHost(),
                        uri.getPort(),
                        properties.bindDN,
                        properties.bindPassword
                )
                // Returns before the SSL socket factory and bind check below, so this connection
                // always binds with the given DN and password.
                return
        }
        // Reached only from the three SSL cases.
        final SSLSocketFactory socketFactory = sslUtil.createSSLSocketFactory()
        // Under Groovy truth both values must be non-null and non-empty to bind; otherwise the
        // connection opens without binding.
        if (properties.bindDN && properties.bindPassword){
            connection = new LDAPConnection(
                    socketFactory,
                    options,
                    uri.getHost(),
                    uri.getPort(),
                    properties.bindDN,
                    properties.bindPassword
            )
        } else {
            connection = new LDAPConnection(
                    socketFactory,
                    options,
                    uri.getHost(),
                    uri.getPort()
            )
        }
    }

    void closeConnection(){
        // Does nothing if no connection was ever set.
        connection?.close()
    }

    /**
     * resumeCookie is null for the first page, and batchSize caps the entries per page at 100 when
     * omitted.
     */
    LDAPSearchResult searchEntries(SearchRequest searchRequest, ASN1OctetString resumeCookie, Integer batchSize = 100){
        // Replaces any controls already on the request with the paged results control.
        searchRequest.setControls(new SimplePagedResultsControl(batchSize, resumeCookie))
        final SearchResult searchResult = connection.search(searchRequest)
        // Throws an AssertionError if the server sent no paged results control, so the get below
        // finds one.
        LDAPTestUtils.assertHasControl(searchResult, SimplePagedResultsControl.PAGED_RESULTS_OID)
        final SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult)
        return new LDAPSearchResult(
                entryCount: searchResult.getEntryCount(),
                hasMoreResults: responseControl.moreResultsToReturn(),
                resumeCookie: responseControl.getCookie(),
                entries: searchResult.getSearchEntries()
        )
    }
}
