/*
 * Converts between the REST API's JSON and the program's DTOs, and builds JSON-ready payloads and
 * values for outgoing requests. Incoming records are mapped onto a target class by walking its
 * API-annotated properties from SharedUtils. Each property's value is read either by its API alias
 * or through a staging-to-target mapping, then cast by parseJsonValue. Response maps from GET and
 * from write requests become response objects that carry counts, internal IDs and
 * RestResponseError entries. A separate chain parses a JSON string into a DTO, prefixes nested
 * keys with slash-joined paths and flattens nested lists into one row map per leaf record; every
 * method is static and no state is kept between calls.
 */
package de.fenralia.interfaces.utils.rest

import de.fenralia.interfaces.cmn.dto.enums.InterfaceSourceTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceStatusEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceTypeEnum
import de.fenralia.interfaces.nmc.dto.User
import de.fenralia.interfaces.odf.dto.OdfAttribute
import de.fenralia.interfaces.odf.dto.StgToTgt
import de.fenralia.interfaces.res.dto.Resource
import de.fenralia.interfaces.shared.InterfaceConstant
import de.fenralia.interfaces.shared.dto.ClassProperty
import de.fenralia.interfaces.shared.dto.Entity
import de.fenralia.interfaces.utils.SharedUtils
import de.fenralia.interfaces.utils.StringUtils
import de.fenralia.interfaces.utils.rest.dto.EntityRestResponse
import de.fenralia.interfaces.utils.rest.dto.RestGetResponse
import de.fenralia.interfaces.utils.rest.dto.RestResponse
import de.fenralia.interfaces.utils.rest.dto.RestResponseError

import groovy.json.JsonParserType
import groovy.json.JsonSlurper

import java.text.NumberFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

import org.apache.groovy.json.internal.LazyMap

class JsonUtils {
    /**
     * Every new master object starts with the NEW status id and an explicit null message, so the
     * z_message key is always present. Type and source are stored as their enum ids, so a null
     * type or source fails before the map is built.
     */
    static Map<String, Object> getPayloadToCreateMasterObject(InterfaceTypeEnum type, InterfaceSourceTypeEnum source,
                                               String code, String name, String fileName, String configInstanceCode) {
        return [
                'code': code,
                'name': name,
                'z_file_name': fileName,
                'z_intfc_type': type.id,
                'z_src_type': source.id,
                'z_cfg_inst_code': configInstanceCode,
                'z_status': InterfaceStatusEnum.NEW.id,
                'z_message': null
        ]
    }

    /**
     * Builds a value of the form prefix, connector, timestamp. Only the prefix part is shortened
     * to make room, and the limit it gets is the attribute's dataSize minus the timestamp length:
     * a dataSize of 40 and a 23-character timestamp pass 17 as the limit.
     */
    static String generateValue(OdfAttribute attribute, String prefix, String connector, Boolean trim,
                                Boolean truncateOnExceedingLength) {
        String isoCurrentDateAsString = LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern(InterfaceConstant.ISO_DATE_PATTERN_MSEC)
                        .withResolverStyle(ResolverStyle.STRICT))

        String codePrefix = StringUtils.truncateStringByByteSize("${prefix}${connector}",
                attribute.dataSize - isoCurrentDateAsString.length(), trim, truncateOnExceedingLength)
        // The timestamp is appended whole and is never cut, so the variable part of the value
        // stays complete.
        return "${codePrefix}${isoCurrentDateAsString}"
    }

    /**
     * Parses a list of JSON results to a key attribute ID - value DTO (Entity) map.
     *
     * @return A key attribute ID - DTO value map.
     */
    static <T> Map<Integer, T> parseJsonResults(ArrayList jsonResults, Class<T> targetClass) {
        // Records are keyed by their _internalId, so two records with the same id keep only the
        // later one. A null list returns null rather than an empty map.
        return jsonResults?.collectEntries { result ->
            [(result._internalId as Integer): parseJsonResult(result as Map, targetClass)]
        }
    }

    static <T> Map<Integer, T> parseJsonResults(ArrayList jsonResults, Class<T> targetClass,
                                                Map<String, StgToTgt> tgtClassVarToStgToTgtInstanceMap) {
        // Both lookups are resolved once for the whole list and reused for every record, instead
        // of once per record as in the single-record overload.
        List apiAnnotatedClassProperties = SharedUtils.getApiAnnotatedClassProperties(targetClass)
        List virtualFields = SharedUtils.VIRTUAL_API_ANNOTATED_PROPERTIES.get(targetClass.canonicalName)

        return jsonResults?.collectEntries { result ->
            [(result._internalId as Integer): parseJsonResult(
                    result as Map,
                    targetClass,
                    apiAnnotatedClassProperties,
                    virtualFields,
                    tgtClassVarToStgToTgtInstanceMap
            )]
        }
    }

    /**
     * Needs a public no-argument constructor on the target class. Each annotated property is read
     * from the JSON under its apiAlias and cast to the property's data type before it is set.
     */
    static <T> T parseJsonResult(Map<String, Object> jsonResult, Class<T> targetClass) {
        def item = targetClass.getDeclaredConstructor().newInstance()
        List apiAnnotatedClassProperties = SharedUtils.getApiAnnotatedClassProperties(targetClass)
        List virtualFields = SharedUtils.VIRTUAL_API_ANNOTATED_PROPERTIES.get(targetClass.canonicalName)

        apiAnnotatedClassProperties.each { ClassProperty property ->
            def value = parseJsonValue(property.dataType, jsonResult.get(property.apiAlias))

            // we have a value, or we have no value assigned to a virtual field
            if (value || !virtualFields?.contains(property.name)) {
                item.setProperty(property.name, value)
            }
        }
        return item
    }

    /**
     * Convenience overload that resolves the annotated properties and virtual fields, then
     * delegates to the five-argument variant.
     */
    static <T> T parseJsonResult(Map<String, Object> jsonResult, Class<T> targetClass,
                                 Map<String, StgToTgt> tgtClassVarToStgToTgtInstanceMap) {
        List apiAnnotatedClassProperties = SharedUtils.getApiAnnotatedClassProperties(targetClass)
        List virtualFields = SharedUtils.VIRTUAL_API_ANNOTATED_PROPERTIES.get(targetClass.canonicalName)

        return parseJsonResult(jsonResult, targetClass, apiAnnotatedClassProperties, virtualFields,
                tgtClassVarToStgToTgtInstanceMap)
    }

    /**
     * Reads each property from the JSON under the staging attribute API name mapped to the
     * property name, not under the property's own alias.
     */
    static <T> T parseJsonResult(Map<String, Object> jsonResult, Class<T> targetClass,
                                 List<ClassProperty> apiAnnotatedClassProperties, List<String> virtualFields,
                                 Map<String, StgToTgt> tgtClassVarToStgToTgtInstanceMap) {
        def item = targetClass.getDeclaredConstructor().newInstance()

        apiAnnotatedClassProperties.each { ClassProperty property ->
            def value = parseJsonValue(property.dataType,
                    jsonResult.get(tgtClassVarToStgToTgtInstanceMap.get(property.name)?.stgAttrApi))

            // we have a value, or we have no value assigned to a virtual field
            if (value || !virtualFields?.contains(property.name)) {
                item.setProperty(property.name, value)
            }
        }
        return item
    }

    /**
     * Unwraps lookup-style values before casting. A lazily parsed map holding values yields a list
     * of each entry's cast id, for example values 3 and 5 give a list of two cast ids. A map
     * holding only id yields its single cast id, and anything else is cast as it stands.
     */
    static Object parseJsonValue(Class targetClass, Object value) {
        if (value instanceof LazyMap && (value.containsKey('values') || value.containsKey('id'))) {
            // When a map carries both keys, values wins and id is ignored.
            return value.containsKey('values') ?
                    value?.values?.collect { SharedUtils.castValue(targetClass, it.id) } :
                    SharedUtils.castValue(targetClass, value.id)
        }

        return SharedUtils.castValue(targetClass, value)
    }

    /**
     * Converts a given value to the attribute's data type in a JSON accepted format.
     * Depending on the attribute - date, long, string or multi-valued - will return the accordingly converted values as:
     *      - null
     *      - Boolean
     *      - String
     *      - List
     *
     * @param attribute The OdfAttribute for which this value is meant for. The function's behaviour is determined by
     *  this OdfAttribute.
     * @param value The value to convert to JSON format. Can be a single value string or a string consisting of
     * comma-separated values.
     *
     * @return Null for an empty value, Boolean if the given value is of data type boolean, String for an ordinary
     * single value e. g. for String and Date attributes, and a List of Strings in case of multi-valued/multi-choice
     * attributes.
     */
    static Object toJsonValue(OdfAttribute attribute, Locale locale = Locale.GERMAN, String value) {
        // Only number and string attributes are converted; any other data type gets the raw string
        // back unchanged.
        switch (attribute.dataType) {
            case 'number':
                if (attribute.extendedDataType == 'boolean') {
                    // Boolean attributes are stored as numbers here: only 'true' or '1' give true,
                    // and every other input, null included, gives false.
                    return (value == 'true' || value == '1')
                }
                if (attribute.isMultiValued) {
                    // A blank or null multi-valued input becomes null rather than an empty list.
                    return value?.trim() ? parseListLiteral(value) : null
                }
                // Parsing follows the locale, so with the default German locale '1.234,5' becomes
                // 1234.5. An empty or null value gives null, and text that does not start with a
                // number throws a ParseException.
                return value ? NumberFormat.getInstance(locale).parse(value) : null
            case 'string':
                if (attribute.isMultiValued) {
                    return value?.trim() ? parseListLiteral(value) : null
                }
                // Single-valued strings pass through unchanged, so an empty string stays empty and
                // is not turned into null.
                return value
        }
        return value
    }

    private static Object parseListLiteral(String value) {
        // The lax parser also accepts relaxed syntax such as unquoted strings. The result is
        // whatever the literal holds, so a bare number yields a number, not a list.
        return new JsonSlurper().setType(JsonParserType.LAX).parseText(value.trim())
    }

    /**
     * Parses a response's message from a GET request. Returned values can either be a list of values e. g. class
     * ApiAnnotatedUser, or a list of records in JSON format.
     *
     * @param endpoint The endpoint used which the request was sent to.
     * @param parsedResponse The parsed response from a GET request.
     * @param offset The offset used to get the response. Used to induce paged response results for better handling
     * of longer response messages.
     * @param targetClass The (optional) target class of the response values. If empty, then the result values are
     * treated not as classes, but as JsonSlurper Lists.
     * @return A class RestGetResponse.
     */
    static RestGetResponse parseGetResponse(String endpoint, Map<String, Object> parsedResponse, Integer offset,
                                            Class targetClass = Object) {
        // Stays empty unless the response itself is an error, in which case it holds one error
        // built from the top-level fields.
        List restErrors = []

        if (parsedResponse.containsKey('errorCode')) {
            RestResponseError restError = new RestResponseError(
                    resourceId: parsedResponse.resourceId,
                    httpStatus: parsedResponse.httpStatus,
                    errorMessage: parsedResponse.errorMessage,
                    errorCode: parsedResponse.errorCode,
                    requestData: parsedResponse.requestData as Map
            )

            restErrors = [restError]
        }

        // Paging fields are copied even for an error response; missing ones end up null.
        return new RestGetResponse(
                endpoint: endpoint,
                totalCount: parsedResponse?._totalCount as Integer,
                pageSize: parsedResponse?._pageSize as Integer,
                offset: offset,
                recordsReturned: parsedResponse?._recordsReturned as Integer,
                next: parsedResponse?._next,
                // if targetClass is provided then we expect an array of classes, otherwise an array of JsonSlurper Maps
                results: (targetClass && targetClass != Object) ?
                        parsedResponse._results.collect { Map<String, Object> result -> parseJsonResult(result, targetClass) } :
                        parsedResponse._results as List,
                restErrors: restErrors
        )
    }

    /**
     * Parses a response's message from a PUT/POST/DELETE request. The response message is composed of
     * - successfully processed requests: this is a list of all updated resources with their IDs.
     * - non-successfully processed requests: this is a list of error messages per rejected resource.
     *
     * @param parsedResponse The parsed response from a PUT/POST/DELETE request.
     * @return A RestResponse.
     */
    static RestResponse parseCustomInstanceResponse(Map<String, Object> parsedResponse) {
        // Handles three response shapes in order: a single created or updated record carrying
        // _internalId, a single top-level error carrying errorCode, and a batch with _results and
        // _errors lists.
        if (parsedResponse.containsKey('_internalId')) {
            Integer internalId = parsedResponse._internalId as Integer
            return new RestResponse(
                    totalNumberOfRecords: 1,
                    numberOfSuccessfulRecords: 1,
                    internalIds: [internalId]
            )
        } else {
            if (parsedResponse.containsKey('errorCode')) {
                String errorCode = parsedResponse.errorCode
                // An empty request body counts as zero records; every other single error counts as
                // one failed record.
                Integer totalNumberOfRecords = errorCode == 'api.emptyRequestBody' ? 0 : 1

                RestResponseError restError = new RestResponseError(
                        resourceId: parsedResponse.resourceId,
                        httpStatus: parsedResponse.httpStatus,
                        errorMessage: parsedResponse.errorMessage,
                        errorCode: parsedResponse.errorCode,
                        requestData: parsedResponse.requestData as Map
                )

                return new RestResponse(
                        totalNumberOfRecords: totalNumberOfRecords,
                        numberOfFailedRecords: totalNumberOfRecords,
                        restErrors: [restError]
                )
            } else {
                // Missing lists default to empty, so their counts become 0 instead of failing.
                List parsedResponseSuccessfulResults = (parsedResponse?._results as List) ?: []
                List parsedResponseErrors = (parsedResponse?._errors as List) ?: []
                Integer numberOfSuccessfulRecords = parsedResponseSuccessfulResults.size()
                Integer numberOfFailedRecords = parsedResponseErrors.size()

                // Each batch error is copied field by field; unlike the single-error case,
                // requestData is taken as it stands.
                List restErrors = parsedResponseErrors.collect { error ->
                    new RestResponseError(
                            resourceId: error.resourceId,
                            httpStatus: error.httpStatus,
                            errorMessage: error.errorMessage,
                            errorCode: error.errorCode,
                            requestData: error.requestData
                    )
                }

                // Totals are successes plus failures: two results and one error give 3, 2 and 1.
                // The spread on _internalId collects one id per successful result, in order.
                return new RestResponse(
                        totalNumberOfRecords: numberOfSuccessfulRecords + numberOfFailedRecords,
                        numberOfSuccessfulRecords: numberOfSuccessfulRecords,
                        numberOfFailedRecords: numberOfFailedRecords,
                        internalIds: parsedResponseSuccessfulResults._internalId,
                        restErrors: restErrors
                )
            }
        }
    }
    /**
     * Parses a response's message from a PUT/POST request tailored for the entities Resource and User. The response
     * message is composed of:
     * - successfully processed requests: this is a list of all updated resources with their IDs.
     * - non-successfully processed requests: this is a list of error messages per rejected resource.
     *
     * @param parsedResponse The parsed response from a PUT/POST request.
     * @return A class EntityRestResponse.
     */
    static EntityRestResponse parseEntityResponse(Class entityClass, Map<String, Object> parsedResponse) {
        // In the error case only restErrors is filled, and the counts keep the response object's
        // defaults.
        if (parsedResponse.containsKey('errorCode')) {
            RestResponseError restError = new RestResponseError(
                    resourceId: parsedResponse.resourceId,
                    httpStatus: parsedResponse.httpStatus,
                    errorMessage: parsedResponse.errorMessage,
                    errorCode: parsedResponse.errorCode,
                    requestData: parsedResponse?.requestData as Map
            )

            return new EntityRestResponse(
                    restErrors: [restError]
            )
        } else {
            List parsedResponseSuccessfulResults = (parsedResponse?._results as List) ?: []
            List parsedResponseErrors = (parsedResponse?._errors as List) ?: []
            Integer numberOfSuccessfulRecords = parsedResponseSuccessfulResults.size()
            Integer numberOfFailedRecords = parsedResponseErrors.size()

            List restErrors = parsedResponseErrors.collect { error ->
                new RestResponseError(
                        resourceId: error.resourceId,
                        httpStatus: error.httpStatus,
                        errorMessage: error.errorMessage,
                        errorCode: error.errorCode,
                        requestData: error.requestData
                )
            }

            // Successful records become Users only when the entity class is User and Resources
            // only when it is Resource. For any other class both lists stay empty while the counts
            // still reflect the results.
            return new EntityRestResponse(
                    totalNumberOfRecords: numberOfSuccessfulRecords + numberOfFailedRecords,
                    numberOfSuccessfulRecords: numberOfSuccessfulRecords,
                    numberOfFailedRecords: numberOfFailedRecords,

                    users: entityClass == User ? parsedResponseSuccessfulResults.collect { result ->
                        new User(
                                _internalId: result._internalId,
                                userName: result.userName
                        )
                    } : [],

                    resources: entityClass == Resource ? parsedResponseSuccessfulResults.collect { result ->
                        new Resource(
                                _internalId: result._internalId,
                                uniqueName: result.uniqueName
                        )
                    } : [],

                    restErrors: restErrors
            )
        }
    }

    /**
     * Parses the string, maps it onto the target class, slashifies its keys and flattens it into
     * rows. The target class must yield an Entity, because parseJsonDTO accepts only that type.
     */
    static List parseAndFlattenJson(String jsonString, Class targetClass) {
        Map json = new JsonSlurper().parseText(jsonString) as Map
        def jsonDTO = parseJsonResult(json, targetClass)
        Map parsedJsonDTO = parseJsonDTO(jsonDTO)
        return flattenJson(parsedJsonDTO)
    }

    /**
     * Creates a flat JSON map from a jsonified DTO.
     */
    static Map parseJsonDTO(Entity jsonDTO) {
        // Reads each field through its apiAlias, so the alias must also be a readable property
        // name on the DTO.
        return jsonDTO.apiAnnotatedFieldsList.collectEntries { ClassProperty classProperty ->
            def value = jsonDTO.getProperty(classProperty.apiAlias)
            [(classProperty.apiAlias): slashifyPath(classProperty.apiAlias, value)]
        }
    }

    /**
     * Prefixes every map key with its parent path, recursing through lists and maps. For example,
     * parent tasks with a list holding name A and sub-list x = 1 becomes tasks/name = A and
     * tasks/sub holding tasks/sub/x = 1. A scalar becomes a one-entry map keyed by the parent
     * path.
     */
    static Object slashifyPath(String parent, Object values) {
        if (values instanceof List) {
            // List elements keep the same parent, because the list itself adds no level to the
            // path.
            return values.collect { valueMap ->
                slashifyPath(parent, valueMap)
            }
        } else if (values instanceof Map) {
            return values.collectEntries { key, value ->
                def newKey = [parent, key].join('/')

                // we have a deeper nested list or map
                if (value instanceof List || value instanceof Map) {
                    // The new key becomes the parent for the deeper level, so paths grow one
                    // segment per nesting.
                    return [(newKey): slashifyPath(newKey, value)]
                } else {
                    return [(newKey): value]
                }
            }
        } else {
            return [(parent): values]
        }
    }

    /**
     * Create a List of all flattened data sets (=maps) from the parsed JSON.
     *
     * @param parsedJsonMap The parsed JSON map.
     * @return A list of flattened maps from the parsed JSON.
     */
    static List flattenJson(Map parsedJsonMap) {
        // Starts from an empty parent map and collects rows into a list that is shared through the
        // recursion.
        List results = []
        traverseParsedJson(parsedJsonMap, [:], results)
        return results
    }

    /**
     * Traverses the parsed and slashified JSON for results.
     *
     * @param parsedJsonMap The parsed JSON map. Double nested list of maps ending in a values() list entry.
     * @param parentMap The maps of non-list values of the more shallow levels.
     * @param results The currently assembled list of results/data sets to export/write as reports.
     */
    static void traverseParsedJson(Map parsedJsonMap, Map parentMap, List results) {
        // Each value is iterated as a list of record maps. A record's scalar fields are added to
        // the fields inherited from the outer levels, and its list fields are walked recursively.
        parsedJsonMap.each { k, v ->
            v.each { thisJsonMap ->
                Map thisMapOfNonList = thisJsonMap.findAll { key, value ->
                    !(value instanceof List)
                }
                // Map addition lets the inner record's value win when a key also exists in the
                // parent.
                Map combinedMap = parentMap + thisMapOfNonList

                Map thisMapOfList = thisJsonMap.findAll { key, value ->
                    value instanceof List
                }

                // Each list field of a record is traversed separately with the same combined map.
                // Rows from one list therefore do not include fields from a sibling list, and a
                // record whose only list is empty produces no row.
                if (thisMapOfList) {
                    traverseParsedJson(thisMapOfList, combinedMap, results)
                } else {
                    // A record with no list fields is a leaf and becomes one row holding its own
                    // and all inherited fields.
                    results.add(combinedMap)
                }
            }
        }
    }
}
