/*
 * Wraps a session-bound REST client with helpers for reading, writing and copying object
 * instances. Construction opens a user session and builds the client. Every request then runs
 * makeRestCall → makeRestCallWithSessionTimeOutHandling → makeRestCallWithoutFailureHandling →
 * doMethod: the inner layer picks the client verb and the outer layers retry, throw on failure and
 * parse the body. Paged reads recurse through doGetInBatches. Writes split their payload list into
 * batches and merge each parsed response into one result. init() replaces the shared
 * securityIdentifier and clarityRestClient fields, which every request reads.
 */
package de.fenralia.interfaces.utils.rest

import com.niku.union.security.SecurityIdentifier
import com.niku.union.security.UserSessionControllerFactory

import de.fenralia.clarity.logging.CommonLogger
import de.fenralia.clarity.rest.ClarityRestClient
import de.fenralia.clarity.rest.RestResponse
import de.fenralia.clarity.rest.utils.RestUtils
import de.fenralia.interfaces.actuals.dto.Investment
import de.fenralia.interfaces.odf.dto.ConfigInstance
import de.fenralia.interfaces.odf.dto.OdfAttribute
import de.fenralia.interfaces.odf.dto.OdfObject
import de.fenralia.interfaces.odf.dto.StgMasterInstance
import de.fenralia.interfaces.utils.StringUtils
import de.fenralia.interfaces.utils.rest.dto.RestGetResponse

import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import java.math.BigInteger
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.sql.Connection

class CommonRestUtils {
    CommonLogger cmnLogger
    String username
    String restBaseUrl
    Connection connection
    ClarityRestClient clarityRestClient
    /**
     * Set by init(). Its sessionId is handed to the client, and cleanSession() clears its session
     * properties.
     */
    SecurityIdentifier securityIdentifier

    /**
     * Stores the passed settings (falling back to the default REST base URL) and finally calls init().
     * @param cmnLogger
     */
    CommonRestUtils(String username, CommonLogger cmnLogger, String restBaseUrl = null, Connection connection = null) {

        this.cmnLogger = cmnLogger
        this.username = username
        // A null or empty base URL falls back to RestUtils.restBaseUrl, because Groovy truth
        // treats both as false.
        this.restBaseUrl = restBaseUrl ?: RestUtils.restBaseUrl
        this.connection = connection

        // init() runs last so that the user, logger, base URL and connection are already set when
        // the client is built from them.
        init()
    }

    CommonRestUtils(CommonLogger cmnLogger) {
        // Delegates with the 'admin' user, the default base URL and no connection.
        this('admin', cmnLogger)
    }

    /**
     * Opens a session for the user and creates the REST client with the session id.
     */
    void init() {
        // The session is opened before the client is created because the client is built with its
        // session id. A falsy result aborts construction with an exception.
        securityIdentifier = UserSessionControllerFactory.instance.init(username)
        if (!securityIdentifier) {
            throw new Exception("Could not initialize SecurityIdentifier.")
        }

        clarityRestClient = new ClarityRestClient(username, connection, cmnLogger, restBaseUrl, securityIdentifier.sessionId)
    }

    /**
     * Closes the client first, then clears the properties of the session it used.
     */
    void cleanSession() {
        clarityRestClient.close()
        securityIdentifier.clearSessionProperties()
    }

    /**
     * For a single request, an unsuccessful response (after the one session retry) raises an
     * exception carrying the raw response, the payload or 'empty', and the response JSON. A
     * successful response is returned through parseBody. By default the body is read as a String.
     */
    Object makeRestCall(String restURL, String payload, String requestType, Map<String, Object> headers = null, HttpResponse.BodyHandler bodyHandler = HttpResponse.BodyHandlers.ofString(), HttpRequest.BodyPublisher bodyPublisher = null) {
        
        RestResponse response = makeRestCallWithSessionTimeOutHandling(restURL, payload, requestType, headers, bodyHandler, bodyPublisher)
        
        if (!response.succeeded) {
            throw new Exception("REST call failed: $response.rawResponse, " +
                    "Payload was ${payload ? ": " + payload : ' empty'}, " +
                    "Response Body: " + response.json())
        }

        return parseBody(response.rawResponse)
    }

    /**
     * Picks the result from the body's runtime type: a non-blank String is parsed as JSON into
     * maps and lists, and any other body that is not a String goes to JsonSlurper.parse. For
     * example, the body {"a":1} yields [a:1], and a blank body or a null response yields null.
     */
    static Object parseBody(HttpResponse response) {
        if (response != null) {
            // Matching on the class name catches any InputStream implementation, such as the one
            // the ofInputStream handler in getInputStreamFromAttachment produces, and returns it
            // unread.
            if (0 <= response.body().getClass().toString().indexOf("InputStream")) {
                return response.body()
            } else {
                if (response.body() instanceof String && !response.body().toString().trim().isEmpty()) {
                    return new JsonSlurper().parseText(response.body() as String)
                } else if (!(response.body() instanceof String)) {
                    return new JsonSlurper().parse(response.body())
                }
            }
        }
        return null
    }
    
    // Re-initialises the session and retries once when the session has expired (401/302)
    private Object makeRestCallWithSessionTimeOutHandling(String restURL, String payload, String requestType, Map<String, Object> headers = null, HttpResponse.BodyHandler bodyHandler = HttpResponse.BodyHandlers.ofString(), HttpRequest.BodyPublisher bodyPublisher = null) {
        RestResponse response = makeRestCallWithoutFailureHandling(restURL, payload, requestType, headers, bodyHandler, bodyPublisher)
        
        if (!response.succeeded) {
            // Only 401 and 302 are treated as an expired session. Any other failure is returned
            // unchanged for makeRestCall to report.
            if (response.statusCode == 401 || response.statusCode == 302) {
                // The old client is closed and its session cleared, then init() replaces both before
                // the single retry. The retry's response is returned whether or not it succeeded.
                cleanSession()
                init()
                response = makeRestCallWithoutFailureHandling(restURL, payload, requestType, headers, bodyHandler, bodyPublisher)
            }
        }
        return response
    }

    private RestResponse makeRestCallWithoutFailureHandling(String restURL, String payload, String requestType, Map<String, Object> headers = null, HttpResponse.BodyHandler bodyHandler = HttpResponse.BodyHandlers.ofString(), HttpRequest.BodyPublisher bodyPublisher = null) {
        RestResponse response = doMethod(restURL, payload, requestType, headers, bodyHandler, bodyPublisher)
        
        // A falsy response from doMethod becomes an exception here, so the layers above always
        // receive a RestResponse.
        if (!response) {
            throw new Exception("${requestType} call failed for endpoint \"${restURL}\", and payload \"${payload}\"" + ": Response is empty.")
        }
        
        return response
    }

    /**
     * Maps the request type to a client verb: 'PUT' is sent as PUT_AS_PATCH, GET drops the payload
     * and body publisher, and an unknown type throws. Calling this directly skips the session
     * retry and the failure checks.
     */
    RestResponse doMethod(String restURL, String payload, String requestType, Map<String, Object> headers = null, HttpResponse.BodyHandler bodyHandler = HttpResponse.BodyHandlers.ofString(), HttpRequest.BodyPublisher bodyPublisher = null) {
        switch (requestType) {
            case 'GET':
                return clarityRestClient.GET(restURL, null, headers, bodyHandler)
            case 'PUT':
            case 'PUT_AS_PATCH':
                return clarityRestClient.PUT_AS_PATCH(restURL, payload, headers, bodyHandler, bodyPublisher)
            case 'POST':
                return clarityRestClient.POST(restURL, payload, headers, bodyHandler, bodyPublisher)
            case 'DELETE':
                return clarityRestClient.DELETE(restURL, payload, headers, bodyHandler, bodyPublisher)
            default:
                throw new Exception("Invalid request type ${requestType} passed to make Rest call for endpoint \"${restURL}\", and payload \"${payload}\"")
        }
    }

    Object getInputStreamFromAttachment(String attachmentUrl) {
        String restUrl = attachmentUrl.contains("/ppm/rest/v1") ? attachmentUrl.substring(attachmentUrl.indexOf("/ppm/rest/v1") + "/ppm/rest/v1".length(), attachmentUrl.length()) : attachmentUrl
        Map headers = ["Accept": "application/octet-stream"]

        // Combined with ofInputStream, parseBody returns the unread stream, which the caller then
        // reads and closes.
        return makeRestCall(restUrl, '', 'GET',  headers, HttpResponse.BodyHandlers.ofInputStream(), HttpRequest.BodyPublishers.noBody())
    }

    Object uploadFile(String objectApiAlias, Integer instanceDbId, String attributeApiAlias, Path filePath) {
        // The multipart fields name the target instance id, its object alias and the attribute,
        // and the file itself is sent under "file".
        Map multiPart = [resourceId: instanceDbId, resourceName:objectApiAlias, resourceType:'ODF', attributeName:attributeApiAlias, file: filePath]
        // A random 256-bit number in decimal serves as the multipart boundary. It is passed both
        // to the Content-Type header and to the body publisher, so both use the same value.
        String boundary = new BigInteger(256, new Random()).toString()
        Map headers = ["Content-Type": "multipart/form-data; boundary=$boundary", Referer: "${RestUtils.getRestBaseUrl()}/pm"]

        return makeRestCall("/virtual/attachments/", '', 'POST',  headers, null, RestUtils.bodyPublisherOfMimeMultipartData(multiPart, boundary))
    }

    /**
     * Fetches one page, then recurses with offset advanced by batchSize while batchSize + offset
     * is below the reported totalCount, merging each page into the previous result. For example,
     * batchSize 100 and totalCount 250 request offsets 0, 100 and 200, and at offset 200 the check
     * 300 < 250 fails and stops. Recursion depth grows with the page count.
     */
    RestGetResponse doGetInBatches(Class targetClass, String endpoint, String filter, String fields, Integer batchSize, Integer offset = 0) {
        RestGetResponse restGetResponse = doGet(targetClass, endpoint, filter, fields, batchSize, offset)
        if (batchSize + offset < restGetResponse.totalCount) {
            return RestGetResponse.mergeRestGetResponse(restGetResponse, doGetInBatches(targetClass, endpoint, filter, fields, batchSize, offset + batchSize))
        } else {
            return restGetResponse
        }
    }

    RestGetResponse doGetInBatches(String endpoint, String filter, String fields, Integer batchSize) {
        // Uses Object as the target class and starts at offset 0.
        return doGetInBatches(Object, endpoint, filter, fields, batchSize, 0)
    }

    RestGetResponse doGet(Class targetClass, String endpoint, String filter, String fields, Integer limit, Integer offset = 0) {
        // Appends paging to the prepared filter string. For example, limit 50 and offset 100 end
        // the URL with "&limit=50&offset=100".
        String restUrl = "/${endpoint}?${StringUtils.prepareRestFilterString(filter, fields)}&limit=$limit&offset=${offset}"
        Map parsedResponse = makeRestCall(restUrl, '', 'GET') as Map

        // The parsed map, URL, offset and target class go to JsonUtils.parseGetResponse. Any
        // errors it reports make the call throw instead of returning a partial page.
        RestGetResponse restGetResponse = JsonUtils.parseGetResponse(restUrl, parsedResponse, offset, targetClass)

        if (restGetResponse.restErrors) {
            throw new Exception("REST GET Call failed for URL: $restUrl, Errors: $restGetResponse.restErrors")
        }

        return restGetResponse
    }

    RestGetResponse doGet(String endpoint, String filter, String fields, Integer limit) {
        // Single page at offset 0 with Object as the target class.
        return doGet(Object, endpoint, filter, fields, limit, 0)
    }

    List<OdfAttribute> getAttributes(OdfObject odfObject, Integer batchSize) {

        // Queries describeAttributes filtered by the object's apiAlias and requests the fields
        // OdfAttribute lists. Each result is then linked back to odfObject, and a null results
        // list yields null.
        RestGetResponse restGetResponse = doGetInBatches(OdfAttribute, "describeAttributes", OdfAttribute.getFilter(odfObject.apiAlias), new OdfAttribute().apiAnnotatedFields, batchSize)

        return restGetResponse.results?.collect { OdfAttribute odfAttribute ->
            odfAttribute.odfObject = odfObject
            return odfAttribute
        }
    }

    ConfigInstance getConfigInstance(String odfObjectApiAlias, Integer instanceDbId) {
        // Both typed getters load the same master instance map and convert it into the requested
        // class with JsonUtils.parseJsonResult.
        return JsonUtils.parseJsonResult(getMasterInstance(odfObjectApiAlias, instanceDbId),ConfigInstance)
    }

    StgMasterInstance getStgMasterInstance(String odfObjectApiAlias, Integer instanceDbId) {
        return JsonUtils.parseJsonResult(getMasterInstance(odfObjectApiAlias, instanceDbId),StgMasterInstance)
    }

    Map<String,Object> getMasterInstance(String odfObjectApiAlias, Integer instanceDbId) {
        // Plain GET on "/<alias>/<id>", for example "/someObject/42", returned as the parsed map.
        return makeRestCall("/${odfObjectApiAlias}/$instanceDbId", '','GET') as Map
    }

    RestGetResponse getSubobjectInstances(Class targetClass, String masterObjectApiAlias, Integer masterInstanceDbId, String subobjectApiAlias, String filter, String fields, Integer batchSize, Integer offset = 0) {
        // The subobject collection path is the master alias, then the master id, then the
        // subobject alias, and it is paged like any other batched read.
        return doGetInBatches(targetClass, "${masterObjectApiAlias}/${masterInstanceDbId}/$subobjectApiAlias", filter, fields, batchSize, offset)
    }

    RestGetResponse getSubobjectInstances(String masterObjectApiAlias, Integer masterInstanceDbId, String subobjectApiAlias, String filter, String fields, Integer batchSize) {
        // Uses Object as the target class and starts at offset 0.
        return getSubobjectInstances(Object, masterObjectApiAlias, masterInstanceDbId, subobjectApiAlias, filter, fields, batchSize, 0)
    }

    de.fenralia.interfaces.utils.rest.dto.RestResponse insertInstance(String restUrlToWriteInstances, Map<String, Object> instancePayload, Boolean assignInstanceRights = false) {
        // Wraps the payload in a one-element list with batch size 1, so exactly one POST is sent.
        return insertInstances(restUrlToWriteInstances, [instancePayload], assignInstanceRights, 1)
    }

    de.fenralia.interfaces.utils.rest.dto.RestResponse insertInstances(String restUrlToWriteInstances, List<Map<String, Object>> instancesPayloadList, Boolean assignInstanceRights, Integer restBatchSize) {
        return upsertInstances("POST", restUrlToWriteInstances, instancesPayloadList, assignInstanceRights, restBatchSize)
    }

    de.fenralia.interfaces.utils.rest.dto.RestResponse insertInstances(String restUrlToWriteInstances, List<Map<String, Object>> instancesPayloadList, Integer restBatchSize) {
        return insertInstances(restUrlToWriteInstances, instancesPayloadList, false, restBatchSize)
    }

    de.fenralia.interfaces.utils.rest.dto.RestResponse updateInstances(String restUrlToWriteInstances, List<Map<String, Object>> instancesPayloadList, Boolean assignInstanceRights, Integer restBatchSize) {
        // Updates use "PUT", which doMethod sends as PUT_AS_PATCH.
        return upsertInstances("PUT", restUrlToWriteInstances, instancesPayloadList, assignInstanceRights, restBatchSize)
    }

    de.fenralia.interfaces.utils.rest.dto.RestResponse updateInstances(String restUrlToWriteInstances, List<Map<String, Object>> instancesPayloadList, Integer restBatchSize) {
        return updateInstances(restUrlToWriteInstances, instancesPayloadList, false, restBatchSize)
    }

    /**
     * collate splits the list into chunks of restBatchSize, and each chunk becomes one request.
     * Its JSON carries the assignInstanceRights directive under _metadata and the chunk under "d".
     * For example, 250 payloads with batch size 100 send 100, 100 and 50. An empty list sends
     * nothing and returns the fresh RestResponse. If a batch fails, makeRestCall throws after
     * earlier batches were sent, and the merged result is not returned.
     */
    de.fenralia.interfaces.utils.rest.dto.RestResponse upsertInstances(String requestType, String restUrlToWriteInstances, List<Map<String, Object>> instancesPayloadList, Boolean assignInstanceRights, Integer restBatchSize) {
        de.fenralia.interfaces.utils.rest.dto.RestResponse restResponse = new de.fenralia.interfaces.utils.rest.dto.RestResponse()

        instancesPayloadList.collate(restBatchSize).each { List<Map<String, Object>> instancesPayloadList_Batch ->

            Map payloadMap = [
                    _metadata: [
                            _directives: [
                                    assignInstanceRights: assignInstanceRights,
                            ]
                    ],
                    d        : instancesPayloadList_Batch
            ]
            String payload = JsonOutput.toJson(payloadMap)

            Map parsedResponse = makeRestCall(restUrlToWriteInstances, payload, requestType) as Map
            // Each batch's parsed response is folded into the running result, so the returned
            // object covers all batches.
            restResponse = de.fenralia.interfaces.utils.rest.dto.RestResponse.mergeRestResponse(restResponse, JsonUtils.parseCustomInstanceResponse(parsedResponse))
        }
        return restResponse
    }

    de.fenralia.interfaces.utils.rest.dto.RestResponse upsertInstances(String requestType, String restUrlToWriteInstances, List<Map<String, Object>> instancesPayloadList, Integer restBatchSize) {
        // Same as the full overload with assignInstanceRights set to false.
        return upsertInstances(requestType, restUrlToWriteInstances, instancesPayloadList, false, restBatchSize)
    }

    de.fenralia.interfaces.utils.rest.dto.RestResponse createTasks(Investment investment, Map payloadMap) {
        // Posts the payload to the investment's tasks collection, built from its typeApiAlias and
        // id, and parses the reply like an instance write.
        Map parsedResponse = makeRestCall("/$investment.typeApiAlias/$investment.id/tasks", JsonOutput.toJson(payloadMap), "POST") as Map
        return JsonUtils.parseCustomInstanceResponse(parsedResponse)
    }

    de.fenralia.interfaces.utils.rest.dto.RestResponse copySubobjectInstance(String masterObjectApiAlias, Integer masterInstanceDbId, String subobjectApiAlias, Integer subobjectInstanceDbId, Map payloadMap) {
        // Copies a subobject instance through the "/copy/..." path with async=false in the query.
        // The reply is parsed like an instance write.
        Map parsedResponse = makeRestCall("/copy/$masterObjectApiAlias/$masterInstanceDbId/$subobjectApiAlias/$subobjectInstanceDbId?async=false", JsonOutput.toJson(payloadMap), "POST") as Map
        return JsonUtils.parseCustomInstanceResponse(parsedResponse)
    }
}
