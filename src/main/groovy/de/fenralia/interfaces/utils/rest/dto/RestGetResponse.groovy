/*
 * Holds one page of a paged GET result: its paging values, the returned records and any errors.
 * succeeded reports whether the page has no errors, and mergeRestGetResponse folds two pages into
 * one.
 */
package de.fenralia.interfaces.utils.rest.dto

class RestGetResponse {
    String endpoint

    Integer totalCount = 0

    Integer pageSize = 0

    Integer offset = 0

    Integer recordsReturned = 0

    String next = null

    List<Object> results = []

    List<RestResponseError> restErrors = []

    @Override
    String toString() {
        return "[endpoint: $endpoint, totalCount: $totalCount, pageSize: $pageSize, offset: $offset, recordsReturned: $recordsReturned, next: $next, results: ${results.toString()}, restErrors: ${restErrors.toString()}]"
    }

    boolean succeeded () {
        // By Groovy truth this is true for an empty or null error list.
        return !restErrors
    }

    /**
     * Null numbers are treated as 0. Totals and offsets take the larger value, while page sizes
     * and returned counts add up. next comes from the page with the greater offset, so offsets 0
     * and 50 take the second page's next, and equal offsets also take the second's. Equal
     * endpoints collapse, giving "a" for "a","a" and "a, b" otherwise.
     */
    static RestGetResponse mergeRestGetResponse(RestGetResponse restGetResponse1, RestGetResponse restGetResponse2) {
        return new RestGetResponse(
            endpoint: [restGetResponse1.endpoint, restGetResponse2.endpoint].unique().join(', '),
            totalCount: [restGetResponse1.totalCount ?: 0, restGetResponse2.totalCount ?: 0].max(),
            pageSize: (restGetResponse1.pageSize ?: 0) + (restGetResponse2.pageSize ?: 0),
            offset: [restGetResponse1.offset ?: 0, restGetResponse2.offset ?: 0].max(),
            recordsReturned: (restGetResponse1.recordsReturned ?: 0) + (restGetResponse2.recordsReturned ?: 0),
            next: ((restGetResponse1.offset ?: 0) > (restGetResponse2.offset ?: 0)) ? restGetResponse1.next : restGetResponse2.next,
            results: (restGetResponse1.results ?: []) + (restGetResponse2.results ?: []),
            restErrors: (restGetResponse1.restErrors ?: []) + (restGetResponse2.restErrors ?: [])
        )
    }
}
