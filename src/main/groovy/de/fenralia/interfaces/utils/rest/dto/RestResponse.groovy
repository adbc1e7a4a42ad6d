/*
 * Holds the outcome of a batch of REST record operations: record counts, the internal ids returned
 * and the errors collected. toString gives a summary sentence, and mergeRestResponse adds two such
 * outcomes together.
 */
package de.fenralia.interfaces.utils.rest.dto

class RestResponse {
    Integer totalNumberOfRecords = 0
    Integer numberOfSuccessfulRecords = 0
    Integer numberOfFailedRecords = 0
    List<Integer> internalIds = []

    List<RestResponseError> restErrors = []

    @Override
    String toString() {
        String message = "Out of ${totalNumberOfRecords} records, ${numberOfSuccessfulRecords} records were successful and ${numberOfFailedRecords} records failed."
        // When there are no errors (empty or null list) only the summary sentence is returned;
        // otherwise each error follows on its own CRLF-separated line.
        return restErrors ? "${message}\r\n${restErrors.join("\r\n")}" : message
    }

    /**
     * Null counts are treated as 0 and null lists as empty, so totals 3 and null merge to 3; lists
     * are concatenated with the first response's entries first.
     */
    static RestResponse mergeRestResponse(RestResponse restResponse1, RestResponse restResponse2) {
        return new RestResponse(
            totalNumberOfRecords: (restResponse1.totalNumberOfRecords ?: 0) + (restResponse2.totalNumberOfRecords ?: 0),
            numberOfSuccessfulRecords: (restResponse1.numberOfSuccessfulRecords ?: 0) + (restResponse2.numberOfSuccessfulRecords ?: 0),
            numberOfFailedRecords: (restResponse1.numberOfFailedRecords ?: 0) + (restResponse2.numberOfFailedRecords ?: 0),
            internalIds: (restResponse1.internalIds ?: []) + (restResponse2.internalIds ?: []),
            restErrors: (restResponse1.restErrors ?: []) + (restResponse2.restErrors ?: []),
        )
    }
}
