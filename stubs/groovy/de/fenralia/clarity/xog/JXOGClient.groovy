/*
 * Replacement for the maker's XOG client: posts the XOG request to the host's XOG endpoint.
 */
package de.fenralia.clarity.xog

import com.niku.union.security.UserSessionControllerFactory
import host.HostSettings

import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

class JXOGClient implements ITDXogClient {
    String user
    // opened with the first call and kept for the later ones
    String sessionId

    JXOGClient(String user) {
        this.user = user
    }

    String callXog(String xml) {
        sessionId = sessionId ?: UserSessionControllerFactory.instance.init(user)?.sessionId
        String xogUrl = HostSettings.restBaseUrl.replace('/ppm/rest/v1', '/niku/xog')
        HttpRequest request = HttpRequest.newBuilder(URI.create(xogUrl)).header('authToken', sessionId ?: '')
                .POST(HttpRequest.BodyPublishers.ofString(xml)).build()
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()
    }
}
