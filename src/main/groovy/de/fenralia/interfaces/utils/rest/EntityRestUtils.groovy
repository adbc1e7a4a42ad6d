/*
 * Reads staging subrecords for one master instance over REST page by page, and writes users,
 * resources and transactions back in fixed-size batches. Reads go through getEntitiesToProcess,
 * which builds the URL from the staging service's master and subobject aliases and throws on any
 * REST error. getEntitiesToProcessInBatches keeps requesting further pages and merges them, and
 * the typed wrappers hand the merged results to JsonUtils with the target-class mapping. Each
 * write splits its list into batches, sends each batch as JSON under key "d" through
 * CommonRestUtils, and folds every parsed reply into one EntityRestResponse.
 */
package de.fenralia.interfaces.utils.rest

import de.fenralia.interfaces.actuals.dto.Transaction
import de.fenralia.interfaces.dept.dto.Department
import de.fenralia.interfaces.nmc.dto.User
import de.fenralia.interfaces.odf.dto.StgSubRecord
import de.fenralia.interfaces.odf.dto.StgToTgt
import de.fenralia.interfaces.odf.service.StagingObjectService
import de.fenralia.interfaces.res.dto.Resource
import de.fenralia.interfaces.utils.StringUtils
import de.fenralia.interfaces.utils.rest.dto.EntityRestResponse
import de.fenralia.interfaces.utils.rest.dto.RestGetResponse

import groovy.json.JsonOutput

class EntityRestUtils {

    CommonRestUtils restUtils
    /**
     * Supplies the master object and subobject whose apiAlias values form every staging read URL
     * built below.
     */
    StagingObjectService stagingObjectService

    EntityRestUtils(CommonRestUtils restUtils, StagingObjectService stagingObjectService){
        this.restUtils = restUtils
        this.stagingObjectService = stagingObjectService
    }

    /**
     * Collects every page first, then parses the merged results into StgSubRecord objects keyed by
     * Integer, without a target-class mapping.
     */
    Map<Integer, StgSubRecord> getStgSubRecordsInBatches(Integer masterInstanceDbId, String filter, String fields, Integer batchSize, Integer offset = 0){
        RestGetResponse restGetResponse = getEntitiesToProcessInBatches(masterInstanceDbId, filter, fields, batchSize, offset)
        return JsonUtils.parseJsonResults(restGetResponse.results, StgSubRecord)
    }

    /**
     * Fetches a single page with no parsing. The request is the same as for resources, because the
     * URL depends only on the staging service's current subobject, not on this method's name.
     */
    RestGetResponse getUsersToProcess(Integer masterInstanceDbId, String filter, String fields, Integer batchSize, Integer offset = 0){
        return getEntitiesToProcess(masterInstanceDbId, filter, fields, batchSize, offset)
    }

    /**
     * The typed wrappers differ only in the class passed on. All pages are fetched first, then
     * parsed with the target-class mapping.
     */
    Map<Integer, User> getUsersToProcessInBatches(Integer masterInstanceDbId, Map<String, StgToTgt> tgtClassVarToStgToTgtInstanceMap, String filter, String fields, Integer batchSize, Integer offset = 0){
        return getEntitiesToProcessInBatches(masterInstanceDbId, User, tgtClassVarToStgToTgtInstanceMap, filter, fields, batchSize, offset)
    }

    Map<Integer, Transaction> getActualsToProcessInBatches(Integer masterInstanceDbId, Map<String, StgToTgt> tgtClassVarToStgToTgtInstanceMap, String filter, String fields, Integer batchSize, Integer offset = 0){
        return getEntitiesToProcessInBatches(masterInstanceDbId, Transaction, tgtClassVarToStgToTgtInstanceMap, filter, fields, batchSize, offset)
    }

    RestGetResponse getResourcesToProcess(Integer masterInstanceDbId, String filter, String fields, Integer batchSize, Integer offset = 0){
        return getEntitiesToProcess(masterInstanceDbId, filter, fields, batchSize, offset)    }

    Map<Integer, Resource> getResourcesToProcessInBatches(Integer masterInstanceDbId, Map<String, StgToTgt> tgtClassVarToStgToTgtInstanceMap, String filter, String fields, Integer batchSize, Integer offset = 0){
        return getEntitiesToProcessInBatches(masterInstanceDbId, Resource, tgtClassVarToStgToTgtInstanceMap, filter, fields, batchSize, offset)
    }

    Map<Integer, Department> getDepartmentsToProcessInBatches(Integer masterInstanceDbId, Map<String, StgToTgt> tgtClassVarToStgToTgtInstanceMap, String filter, String fields, Integer batchSize, Integer offset = 0){
        return getEntitiesToProcessInBatches(masterInstanceDbId, Department, tgtClassVarToStgToTgtInstanceMap, filter, fields, batchSize, offset)
    }

    <T> Map<Integer, T> getEntitiesToProcessInBatches(Integer masterInstanceDbId, Class<T> entityClass, Map<String, StgToTgt> tgtClassVarToStgToTgtInstanceMap, String filter, String fields, Integer batchSize, Integer offset = 0){
        // The whole result set is held in memory before parsing starts.
        RestGetResponse restGetResponse = getEntitiesToProcessInBatches(masterInstanceDbId, filter, fields, batchSize, offset)
        return JsonUtils.parseJsonResults(restGetResponse.results, entityClass, tgtClassVarToStgToTgtInstanceMap)
    }

    /**
     * Recurses one page at a time and merges each page with the rest. Example: with batchSize 100,
     * offset 0 and totalCount 250, calls run at offsets 0, 100 and 200, and the third stops
     * because 300 is not below 250.
     */
    RestGetResponse getEntitiesToProcessInBatches(Integer masterInstanceDbId, String filter, String fields, Integer batchSize, Integer offset = 0) {
        RestGetResponse restGetResponse = getEntitiesToProcess(masterInstanceDbId, filter, fields, batchSize, offset)

        // totalCount comes from the page just fetched, so each level decides for itself whether
        // another page exists.
        if ((batchSize + offset) < restGetResponse.totalCount) {
            // Only create recursive object if we need to
            return RestGetResponse.mergeRestGetResponse(restGetResponse, getEntitiesToProcessInBatches(masterInstanceDbId, filter, fields, batchSize, offset + batchSize))
        } else {
            return restGetResponse
        }
    }

    RestGetResponse getEntitiesToProcess(Integer masterInstanceDbId, String filter, String fields, Integer batchSize, Integer offset = 0){
        // Produces a URL of the form /<masterAlias>/42/<subAlias>?<filter and
        // fields>&limit=100&offset=0, with limit and offset taken straight from the arguments.
        String urlToGetStagingRecords = "/${stagingObjectService.masterObject.apiAlias}/$masterInstanceDbId/${stagingObjectService.subobject.apiAlias}" +
                "?${StringUtils.prepareRestFilterString(filter, fields)}&limit=$batchSize&offset=$offset"

        // A GET is sent with an empty body, and the reply is cast to a Map.
        Map parsedResponseMap = restUtils.makeRestCall(urlToGetStagingRecords, "", "GET") as Map

        RestGetResponse restGetResponse = JsonUtils.parseGetResponse(urlToGetStagingRecords, parsedResponseMap, offset)

        // Any error on any page throws. A batched read is therefore aborted as a whole, and pages
        // already fetched are not returned.
        if (restGetResponse.restErrors) {
            throw new Exception("REST GET Call failed for URL: $urlToGetStagingRecords, Errors: ${restGetResponse.restErrors}")
        }

        return restGetResponse
    }

    /**
     * These four readers go to CommonRestUtils with the entity class and a relative path ("users",
     * "resources") instead of the staging URL built above.
     */
    RestGetResponse getUsers(String filter, String fields, Integer batchSize, Integer offset = 0){
        return restUtils.doGet(User, "users", filter, fields, batchSize, offset)
    }

    RestGetResponse getUsersInBatches(String filter, String fields, Integer batchSize, Integer offset = 0){
        return restUtils.doGetInBatches(User, "users", filter, fields, batchSize, offset)
    }

    RestGetResponse getResources(String filter, String fields, Integer batchSize, Integer offset = 0){
        return restUtils.doGet(Resource, "resources", filter, fields, batchSize, offset)
    }

    RestGetResponse getResourcesInBatches(String filter, String fields, Integer batchSize, Integer offset = 0){
        return restUtils.doGetInBatches(Resource, "resources", filter, fields, batchSize, offset)
    }

    RestGetResponse getResourceAvailability(Integer batchSize, Integer offset = 0){
        // Uses a fixed filter so that only resources flagged z_imported_by_intfc are read, and
        // asks for just the availability field.
        return getResources("z_imported_by_intfc = true", "availability", batchSize, offset)
    }

    EntityRestResponse insertUsers(List<User> users, Map<String, StgToTgt> tgtClassVarToStgToTgtInstanceMap, List<String> includeOnly, Integer restBatchSize){
        // An insert sends no relevant group ids; only updates pass them on.
        return upsertUsers("POST", users, tgtClassVarToStgToTgtInstanceMap, includeOnly, [], restBatchSize)
    }

    EntityRestResponse updateUsers(List<User> users, Map<String, StgToTgt> tgtClassVarToStgToTgtInstanceMap, List<String> includeOnly, List<Integer> relevantGroupDbIds, Integer restBatchSize){
        return upsertUsers("PUT", users, tgtClassVarToStgToTgtInstanceMap, includeOnly, relevantGroupDbIds, restBatchSize)
    }

    /**
     * requestType serves as the HTTP method and is also handed to each user's preparePayload.
     * Example: 250 users with restBatchSize 100 give three calls of 100, 100 and 50. A null or
     * empty list sends nothing and returns an empty response.
     */
    EntityRestResponse upsertUsers(String requestType, List<User> users, Map<String, StgToTgt> tgtClassVarToStgToTgtInstanceMap, List<String> includeOnly, List<Integer> relevantGroupDbIds, Integer restBatchSize){
        EntityRestResponse restResponse = new EntityRestResponse()
        String restUrlToWriteUsers = "/users"

        // Each batch becomes its own request.
        users?.collate(restBatchSize)?.each{List<User> users_Batch ->
            Map payloadMap = [d: users_Batch.collect{User user -> user.preparePayload(requestType, tgtClassVarToStgToTgtInstanceMap, includeOnly, relevantGroupDbIds)}]

            String payload = JsonOutput.toJson(payloadMap)

            Map parsedResponse = restUtils.makeRestCall(restUrlToWriteUsers, payload, requestType) as Map

            // Each batch's parsed reply is merged into the running result, so the caller gets one
            // combined response for all batches.
            restResponse = EntityRestResponse.mergeRestResponse(restResponse, JsonUtils.parseEntityResponse(User, parsedResponse))
        }
        restResponse
    }

    /**
     * isNew only chooses how each resource payload is prepared ("POST" or "PUT"). The request
     * itself is always sent as PUT to /resources.
     */
    EntityRestResponse updateResources(Boolean isNew, List<Resource> resources, Map<String, StgToTgt> tgtClassVarToStgToTgtInstanceMap, List<String> includeOnly, Integer restBatchSize){
        EntityRestResponse restResponse = new EntityRestResponse()
        String restUrlToWriteResources = "/resources"

        resources?.collate(restBatchSize)?.each{List<Resource> resources_Batch ->
            Map payloadMap = [d: resources_Batch.collect{Resource res -> res.preparePayload(isNew ? "POST" : "PUT", tgtClassVarToStgToTgtInstanceMap, includeOnly)}]

            String payload = JsonOutput.toJson(payloadMap)

            // Sent as PUT whatever isNew says.
            Map parsedResponse = restUtils.makeRestCall(restUrlToWriteResources, payload, "PUT") as Map

            restResponse = EntityRestResponse.mergeRestResponse(restResponse, JsonUtils.parseEntityResponse(Resource, parsedResponse))
        }
        restResponse
    }

    /**
     * Transactions are only ever inserted: every payload is prepared as "POST" and sent by POST to
     * /inboundTransactions, with no includeOnly list.
     */
    EntityRestResponse insertTransactions(List<Transaction> transactions, Map<String, StgToTgt> tgtClassVarToStgToTgtInstanceMap, Integer restBatchSize){
        EntityRestResponse restResponse = new EntityRestResponse()
        String restUrlToWriteTransactions = "/inboundTransactions"

        transactions?.collate(restBatchSize)?.each{List<Transaction> transactions_Batch ->
            Map payloadMap = [d: transactions_Batch.collect{Transaction transaction -> transaction.preparePayload("POST", tgtClassVarToStgToTgtInstanceMap)}]

            String payload = JsonOutput.toJson(payloadMap)

            Map parsedResponse = restUtils.makeRestCall(restUrlToWriteTransactions, payload, "POST") as Map

            restResponse = EntityRestResponse.mergeRestResponse(restResponse, JsonUtils.parseEntityResponse(Transaction, parsedResponse))
        }
        restResponse
    }


    // Overloaded wrappers
    EntityRestResponse insertUsers(List<User> users, Map<String, StgToTgt> tgtClassVarToStgToTgtInstanceMap, Integer restBatchSize){
        // Passes an empty includeOnly list to the full insertUsers.
        insertUsers(users, tgtClassVarToStgToTgtInstanceMap, [], restBatchSize)
    }

    EntityRestResponse updateUsers(List<User> users, Map<String, StgToTgt> tgtClassVarToStgToTgtInstanceMap, List<Integer> relevantGroupDbIds, Integer restBatchSize){
        // Passes an empty includeOnly list while keeping the group ids.
        updateUsers(users, tgtClassVarToStgToTgtInstanceMap, [], relevantGroupDbIds, restBatchSize)
    }

    EntityRestResponse upsertUsers(String requestType, List<User> users, Map<String, StgToTgt> tgtClassVarToStgToTgtInstanceMap, List<Integer> relevantGroupDbIds, Integer restBatchSize){
        // Passes an empty includeOnly list with the caller's requestType.
        upsertUsers(requestType, users, tgtClassVarToStgToTgtInstanceMap, [], relevantGroupDbIds, restBatchSize)
    }

    EntityRestResponse updateResources(Boolean isNew, List<Resource> resources, Map<String, StgToTgt> tgtClassVarToStgToTgtInstanceMap, Integer restBatchSize){
        // Passes an empty includeOnly list. The POST/PUT payload rule of the full method still
        // applies.
        updateResources(isNew, resources, tgtClassVarToStgToTgtInstanceMap, [], restBatchSize)
    }

}
