/*
 * Describes one failed REST record. toString shows only the non-empty fields, each as "name:
 * value", inside square brackets.
 */
package de.fenralia.interfaces.utils.rest.dto

class RestResponseError {
    String resourceId
    String httpStatus
    String errorMessage
    String errorCode
    Map requestData

    @Override
    String toString() {
        "[" +
            (resourceId ? "resourceId: ${resourceId}" : "") +
            (httpStatus ? ", httpStatus: ${httpStatus}" : "") +
            (errorMessage ? ", errorMessage: ${errorMessage}" : "") +
            (errorCode ? ", errorCode: ${errorCode}" : "") +
            (requestData ? ", requestData: ${requestData}" : "") +
        "]"
    }
}
