/*
 * Replacement for the maker's REST client: sends HTTP requests with java.net.http to the host's
 * REST base URL, authenticated by the session id.
 */
package de.fenralia.clarity.rest

import de.fenralia.clarity.logging.CommonLogger

import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.sql.Connection

class ClarityRestClient {
    String username
    String restBaseUrl
    String sessionId
    CommonLogger logger
    HttpClient httpClient = HttpClient.newHttpClient()

    ClarityRestClient(String username, Connection connection, CommonLogger logger, String restBaseUrl, String sessionId) {
        this.username = username
        this.logger = logger
        this.restBaseUrl = restBaseUrl
        this.sessionId = sessionId
    }

    RestResponse GET(String url, String payload, Map headers, HttpResponse.BodyHandler bodyHandler) {
        return send('GET', url, payload, headers, bodyHandler, null)
    }

    RestResponse PUT_AS_PATCH(String url, String payload, Map headers, HttpResponse.BodyHandler bodyHandler, HttpRequest.BodyPublisher bodyPublisher) {
        return send('PATCH', url, payload, headers, bodyHandler, bodyPublisher)
    }

    RestResponse POST(String url, String payload, Map headers, HttpResponse.BodyHandler bodyHandler, HttpRequest.BodyPublisher bodyPublisher) {
        return send('POST', url, payload, headers, bodyHandler, bodyPublisher)
    }

    RestResponse DELETE(String url, String payload, Map headers, HttpResponse.BodyHandler bodyHandler, HttpRequest.BodyPublisher bodyPublisher) {
        return send('DELETE', url, payload, headers, bodyHandler, bodyPublisher)
    }

    private RestResponse send(String method, String url, String payload, Map headers, HttpResponse.BodyHandler bodyHandler, HttpRequest.BodyPublisher bodyPublisher) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(restBaseUrl + url.replace(' ', '%20')))
                .header('authToken', sessionId ?: '')
                .header('Content-Type', 'application/json')
        headers?.each { k, v -> builder.setHeader(k as String, v as String) }
        builder.method(method, bodyPublisher ?: (payload ? HttpRequest.BodyPublishers.ofString(payload) : HttpRequest.BodyPublishers.noBody()))
        HttpResponse response = httpClient.send(builder.build(), bodyHandler ?: HttpResponse.BodyHandlers.ofString())
        return new RestResponse(succeeded: response.statusCode() in 200..299, statusCode: response.statusCode(), rawResponse: response)
    }

    void close() {
        httpClient = null
    }
}
