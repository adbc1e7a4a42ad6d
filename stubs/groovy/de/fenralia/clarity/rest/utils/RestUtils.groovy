/*
 * Replacement for the maker's REST helpers: the REST base URL setting and a multipart/form-data body.
 */
package de.fenralia.clarity.rest.utils

import host.HostSettings

import java.net.http.HttpRequest
import java.nio.file.Files
import java.nio.file.Path

class RestUtils {
    static String getRestBaseUrl() {
        return HostSettings.restBaseUrl
    }

    static HttpRequest.BodyPublisher bodyPublisherOfMimeMultipartData(Map data, String boundary) {
        List<byte[]> parts = []
        data.each { key, value ->
            parts << "--${boundary}\r\nContent-Disposition: form-data; name=\"${key}\"".toString().bytes
            if (value instanceof Path) {
                parts << "; filename=\"${value.fileName}\"\r\nContent-Type: application/octet-stream\r\n\r\n".toString().bytes
                parts << Files.readAllBytes(value)
                parts << '\r\n'.bytes
            } else {
                parts << "\r\n\r\n${value}\r\n".toString().bytes
            }
        }
        parts << "--${boundary}--\r\n".toString().bytes
        return HttpRequest.BodyPublishers.ofByteArrays(parts)
    }
}
