/*
 * Replacement for the maker's REST response: status and raw reply of one HTTP call.
 */
package de.fenralia.clarity.rest

import groovy.json.JsonSlurper

import java.net.http.HttpResponse

class RestResponse {
    Boolean succeeded
    Integer statusCode
    HttpResponse rawResponse

    Object json() {
        def body = rawResponse?.body()
        return body instanceof String && body.trim() ? new JsonSlurper().parseText(body) : null
    }
}
