/*
 * Collects the outcome of processing records: success and failure counts, the users and resources
 * involved, and any errors. mergeRestResponse combines two outcomes, and toString gives a one-line
 * summary followed by the errors.
 */
package de.fenralia.interfaces.utils.rest.dto

import de.fenralia.interfaces.nmc.dto.User
import de.fenralia.interfaces.res.dto.Resource

class EntityRestResponse {
    Integer totalNumberOfRecords = 0

    Integer numberOfSuccessfulRecords = 0

    Integer numberOfFailedRecords = 0

    List<User> users = []

    List<Resource> resources = []

    List<RestResponseError> restErrors = []

    @Override
    String toString() {
        String message = "Out of ${totalNumberOfRecords} records, ${numberOfSuccessfulRecords} records were successful and ${numberOfFailedRecords} records failed."
        // Groovy truth makes an empty or null error list return the bare summary; otherwise each
        // error follows on its own CRLF-separated line.
        return  restErrors ? "${message}\r\n${restErrors.join("\r\n")}" : message
    }

    /**
     * Null counts are treated as 0 and null lists as empty, so merging totals of 3 and null gives
     * 3. Lists are joined with +, which builds new lists.
     */
    static EntityRestResponse mergeRestResponse(EntityRestResponse restResponse1, EntityRestResponse restResponse2) {

        return new EntityRestResponse(
            totalNumberOfRecords : (restResponse1.totalNumberOfRecords ?: 0) + (restResponse2.totalNumberOfRecords ?: 0),
            numberOfSuccessfulRecords : (restResponse1.numberOfSuccessfulRecords ?: 0) + (restResponse2.numberOfSuccessfulRecords ?: 0),
            numberOfFailedRecords : (restResponse1.numberOfFailedRecords ?: 0) + (restResponse2.numberOfFailedRecords ?: 0),
            users : (restResponse1.users ?: []) + (restResponse2.users ?: []),
            resources : (restResponse1.resources ?: []) + (restResponse2.resources ?: []),
            restErrors : (restResponse1.restErrors ?: []) + (restResponse2.restErrors ?: [])
        )
    }
}
