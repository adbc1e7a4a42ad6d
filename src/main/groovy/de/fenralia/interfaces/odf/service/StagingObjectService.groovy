/*
 * Loads the master object and its staging subobject definitions for the current interface run and
 * moves staging data between source records, the REST API and the database. The constructor
 * resolves both objects from the context's codes and builds per-object maps from API alias to
 * attribute, which later supply field sizes such as the byte limit of 'z_message'. A master
 * instance is created over REST, then source rows are turned into subobject payloads and inserted
 * in batches. Validation results are written back as updates, and any REST errors are reported on
 * the affected rows or on the master record. Status changes for failed, duplicate or processed
 * staging rows go straight to the database.
 */
package de.fenralia.interfaces.odf.service

import de.fenralia.interfaces.actuals.dto.Transaction
import de.fenralia.interfaces.cmn.dto.enums.InterfaceOperationTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceSourceTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceStatusEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceTypeEnum
import de.fenralia.interfaces.nmc.dto.User
import de.fenralia.interfaces.odf.dto.OdfAttribute
import de.fenralia.interfaces.odf.dto.OdfObject
import de.fenralia.interfaces.odf.dto.SrcToStg
import de.fenralia.interfaces.odf.utils.OdfDatabaseUtils
import de.fenralia.interfaces.res.dto.Resource
import de.fenralia.interfaces.shared.InterfaceContext
import de.fenralia.interfaces.utils.StringUtils
import de.fenralia.interfaces.utils.rest.JsonUtils
import de.fenralia.interfaces.utils.rest.dto.RestResponse
import de.fenralia.interfaces.utils.rest.dto.RestResponseError
import de.fenralia.interfaces.validation.domain.FieldValidationResult
import de.fenralia.interfaces.validation.domain.enums.ValidationStatus

/**
 * Provide methods to grab information from staging/target objects & sub-objects
 * and process that data
 */
class StagingObjectService {

    InterfaceContext ctx
    OdfDatabaseUtils odfDatabaseUtils
    /**
     * Definition of the object named by ctx.masterObjectCode; its apiAlias is the first segment of
     * every REST endpoint built here.
     */
    OdfObject masterObject
    OdfObject subobject
    /**
     * Keyed by API alias, holding only attributes that have one; lookups such as 'z_message',
     * 'code' or 'name' depend on those aliases being defined on the object.
     */
    Map<String, OdfAttribute> masterAttrApiToAttrMap
    Map<String, OdfAttribute> subobjectAttrApiToAttrMap

    /**
     * Builds the database helper from the context's SQL connection and then runs init, so a
     * constructed service always has both objects and both alias maps resolved.
     */
    StagingObjectService(InterfaceContext ctx) {
        this.ctx = ctx
        this.odfDatabaseUtils = new OdfDatabaseUtils(ctx.sql)

        init()
    }

    /**
     * Fetches the master object, picks the staging subobject among its subobjects by code, and
     * loads both attribute lists. It throws before any field is set from them when the subobject
     * is not attached to the master object.
     */
    private void init() {
        masterObject = odfDatabaseUtils.getOdfObject(ctx.masterObjectCode)

        // Covers both a null or empty subobject list and a list without the wanted code.
        if (!masterObject.subObjects || !masterObject.subObjects.find{ it.code == ctx.stagingSubObjectCode}) {
            throw new Exception("Could not find subobject ${ctx.stagingSubObjectCode} for master object ${ctx.masterObjectCode}")
        }

        subobject = masterObject.subObjects.find{ it.code == ctx.stagingSubObjectCode}

        List<OdfAttribute> objectAttributes = odfDatabaseUtils.getOdfAttributes(ctx.masterObjectCode)
        List<OdfAttribute> subobjectAttributes = odfDatabaseUtils.getOdfAttributes(ctx.stagingSubObjectCode)

        // Attributes with a null or empty apiAlias are dropped; if two attributes share an alias,
        // collectEntries keeps the later one.
        masterAttrApiToAttrMap = objectAttributes.findAll{it.apiAlias}.collectEntries{OdfAttribute odfObjectAttribute -> [odfObjectAttribute.apiAlias, odfObjectAttribute]}
        subobjectAttrApiToAttrMap = subobjectAttributes.findAll{it.apiAlias}.collectEntries{OdfAttribute odfSubobjectAttribute -> [odfSubobjectAttribute.apiAlias, odfSubobjectAttribute]}
    }

    /**
     * Throws first if any mapping lacks its staging attribute. Mappings with neither srcIndex nor
     * srcField are left out, and the key is srcField when it is non-empty, otherwise srcIndex. For
     * example, srcField 'Name' with srcIndex 3 gives key 'Name', and srcField null with srcIndex 0
     * gives key 0. A repeated key keeps the later mapping.
     */
    Map<Object, SrcToStg> readSourceKeyToFieldPropertiesMap(List<SrcToStg> srcToStgInstances) {
        validateAttributes(srcToStgInstances)

        return srcToStgInstances.findAll{it.srcIndex != null || it.srcField != null}.collectEntries{[it.srcField ?: it.srcIndex, it]}
    }

    private void validateAttributes(List<SrcToStg> srcToStgInstances) {
        // Gathers the staging API aliases of mappings whose stgAttr is unset; an empty result is
        // falsy, so no exception is raised.
        List<String> missingAttributeCodes = srcToStgInstances.findAll { !it.stgAttr }?.stgAttrApi
        if(missingAttributeCodes) {
            throw new Exception("Could not find API enabled Attribute(s) in ${ctx.stagingSubObjectCode} object: ${missingAttributeCodes}")
        }
    }

    String getMasterObjectInstancesEndpoint() {
        return "/${masterObject.apiAlias}"
    }

    /**
     * Reads ctx.masterInstanceDbId at each call, so the path points at whichever master instance
     * the context holds at that moment.
     */
    String getSubobjectInstancesEndpoint() {
        return "/${masterObject.apiAlias}/${ctx.masterInstanceDbId}/${subobject.apiAlias}"
    }

    /**
     * Writes status and message directly to the database row of the current master instance; the
     * message is limited by the data size of the master's 'z_message' attribute.
     */
    Integer setMasterObjectStatusAndMessage(InterfaceStatusEnum interfaceStatus, String message) {
        return odfDatabaseUtils.setRecordStatusAndMessage(ctx.masterObjectCode, ctx.masterInstanceDbId, interfaceStatus, message, masterAttrApiToAttrMap['z_message'].dataSize)
    }

    Integer setMasterObjectStatus(InterfaceStatusEnum interfaceStatus) {
        return odfDatabaseUtils.setRecordStatus(ctx.masterObjectCode, ctx.masterInstanceDbId, interfaceStatus)
    }

    Integer setMasterObjectMessage(String message) {
        return odfDatabaseUtils.setRecordMessage(ctx.masterObjectCode, ctx.masterInstanceDbId, message, masterAttrApiToAttrMap['z_message'].dataSize)
    }

    /**
     * Creates one master instance over REST and returns its internal id. Code and name are built
     * by JsonUtils from the interface type, and the file name is byte-truncated to fit
     * 'z_file_name'. The file is uploaded into the 'z_file' field only after creation succeeds,
     * and only when uploadFileInObject is true and a file is given.
     */
    Integer createMasterObjectInstance(InterfaceTypeEnum interfaceType, InterfaceSourceTypeEnum interfaceSourceType, File file, Boolean uploadFileInObject) {
        // Get endpoint
        String masterObjectInstancesEndpoint = getMasterObjectInstancesEndpoint()

        // Generate key for instance
        String code = JsonUtils.generateValue(masterAttrApiToAttrMap['code'], interfaceType.id.toString(), '_', true, false)
        String name = JsonUtils.generateValue(masterAttrApiToAttrMap['name'], interfaceType.name, ' - ', false, false)
        // With no file, the payload carries a null file name.
        String fileName = file ? StringUtils.truncateStringByByteSize(masterAttrApiToAttrMap['z_file_name'], file.name, true, false) : null

        Map instancePayload = JsonUtils.getPayloadToCreateMasterObject(interfaceType, interfaceSourceType, code, name, fileName, ctx.configInstance.code)

        // Create instance and return DB Id
        RestResponse restResponse = ctx.restUtils.insertInstance(masterObjectInstancesEndpoint, instancePayload)

        // Success requires exactly one inserted record; any other count throws with the endpoint,
        // payload and REST errors.
        if (restResponse.numberOfSuccessfulRecords == 1) {
            Integer masterInstanceDbId = restResponse.internalIds.first()

            // Upload file to master object (if desired)
            if(uploadFileInObject && file) {
                ctx.restUtils.uploadFile(masterObject.apiAlias, masterInstanceDbId, 'z_file', file.toPath())
            }

            return masterInstanceDbId
        } else {
            throw new Exception("Creation of master object failed on ${masterObjectInstancesEndpoint} for payload \"${instancePayload}\": ${restResponse.restErrors}")
        }
    }

    /**
     * @param srcKeyToSrcToStgInstanceMap Pair of Index (from source), identifies the mapping between source fields & staging fields
     * @param codeLength to use as a Length for the code (zero-padded row number)
     * @param skipLines to build value for 'Row number' field
     * @param sourceRecords Records from source file (ex. CSV or Excel)
     * @param restBatchSize to send at a time (further batched the defined, default batch size throughout the REST calls)
     * @return Result of the REST insert call
     */
    RestResponse createSubobjectInstances(Map<Object, SrcToStg> srcKeyToSrcToStgInstanceMap,
                                          Integer codeLength,
                                          Integer skipLines,
                                          List<Map<Object, String>> sourceRecords,
                                          Integer restBatchSize) {
        // *************************
        //CREATE INSTANCES IN ODF
        // ************************
        List<Map<String, Object>> customInstancesPayloadList = []

        // The index counts every record, including skipped empty ones, so row numbers stay aligned
        // with positions in the source.
        sourceRecords.eachWithIndex { Map<Object /*srcIndex or srcField*/, String /* Value from source */> sourceRecord, Integer index ->
            // Empty records are ignored
            if(sourceRecord) {
                // Worked example: skipLines 1 and index 0 give rowIndex 2; with codeLength 5 the
                // code becomes "00002" and the name "Row #00002". padLeft never shortens a number
                // longer than codeLength.
                Integer rowIndex = skipLines + index + 1
                String leftPaddedIndex = rowIndex.toString().padLeft(codeLength, '0')

                Map customInstancePayload = ['code': leftPaddedIndex,
                                             'name': "Row #${leftPaddedIndex}",
                                             'z_row_number': rowIndex]

                //Fill the other fields
                Map customApiAliasToValueMap = srcKeyToSrcToStgInstanceMap.collectEntries { sourceKey, SrcToStg srcToStg ->
                    Object value = sourceRecord[sourceKey]

                    // Truncate string if necessary, but never truncate Integers
                    if (!(value instanceof Integer) && srcToStg.stgAttr.dataType == 'string') {
                        // Only string-typed staging attributes are truncated, using the row index
                        // and the mapping to size the value. A null value stays null after the
                        // safe toString.
                        value = StringUtils.truncateStringByByteSize(rowIndex, srcToStg, value?.toString(), true)
                    }

                    // Entries are keyed by staging API alias, so two mappings to the same alias
                    // leave the later value. Because these entries are added after the base map,
                    // an alias named code, name or z_row_number replaces the generated value.
                    return [srcToStg.stgAttr.apiAlias, value]
                }

                // Add to payload
                customInstancePayload += customApiAliasToValueMap

                customInstancesPayloadList << customInstancePayload
            }
        }

        // Empty payload rows were already left out, so the list can be shorter than sourceRecords.
        return createSubobjectInstances(customInstancesPayloadList, restBatchSize)
    }

    /**
     * @param customInstancesPayloadList to insert into subobject
     * @param restBatchSize (further batched the defined, default batch size throughout the REST calls)
     * @return Result of the REST insert call
     */
    RestResponse createSubobjectInstances(List<Map<String, Object>> customInstancesPayloadList, Integer restBatchSize) {
        // Hands the whole list to the REST helper, which splits it into batches of restBatchSize;
        // no error handling happens here.
        return ctx.restUtils.insertInstances(this.subobjectInstancesEndpoint, customInstancesPayloadList, restBatchSize)
    }

    /**
     * @param fieldValidationResults validation result per subobject instance
     * @param statusForPassedValidation status to set if validation passed
     * @param statusForFailedValidation status to set if validation failed
     * @param statusForWarning status to set if validation ended with a warning
     * @param restBatchSize (further batched the defined, default batch size throughout the REST calls)
     * @return Result of the REST update call
     */
    RestResponse updateSubobjectInstances(Map<Integer /*File dbId*/, FieldValidationResult> fieldValidationResults,
                                          InterfaceStatusEnum statusForPassedValidation,
                                          InterfaceStatusEnum statusForFailedValidation,
                                          InterfaceStatusEnum statusForWarning,
                                          Integer restBatchSize) {
        // The limit comes from the subobject's 'z_message' attribute, not the master's.
        Integer messageDataSize = subobjectAttrApiToAttrMap['z_message'].dataSize

        // FAIL maps to the failed status and WARN to the warning status; every other validation
        // status counts as passed. The validator's output fields are appended last, so a key in
        // fvr.output overrides the generated _internalId, z_status or z_message.
        List<Map<String, Object>> customInstancesPayloadList = fieldValidationResults.collect { id, FieldValidationResult fvr ->
            [
                    '_internalId': id as Integer, 'z_status': (fvr.status == ValidationStatus.FAIL ? statusForFailedValidation.id : (fvr.status == ValidationStatus.WARN ? statusForWarning.id : statusForPassedValidation.id)), 'z_message': StringUtils.truncateStringByByteSize(fvr.message, messageDataSize, false, true)
            ] + fvr.output
        }

        // Routed through the overload below so that REST errors from this update are written back
        // to the affected rows.
        return updateSubobjectInstances(customInstancesPayloadList, restBatchSize)
    }

    /**
     *
     * @param customInstancesPayloadList payload comprising of internal Id of each subobject instance that needs to be updated and the respective fields to update
     * @param restBatchSize (further batched the defined, default batch size throughout the REST calls)
     * @return Result of the REST update call
     */
    RestResponse updateSubobjectInstances(List<Map<String, Object>> customInstancesPayloadList, Integer restBatchSize) {
        // The returned response is the original update's; the follow-up call for errors only has
        // side effects here.
        RestResponse restResponse = ctx.restUtils.updateInstances(subobjectInstancesEndpoint, customInstancesPayloadList, restBatchSize)
        readErrorFromRestResponse(restResponse, restBatchSize)

        return restResponse
    }

    /**
     * If there were REST errors during this operation, we will create a single payload to
     * write the messages into the respective log fields.
     * @param restResponse Response that contains information about the previous REST call
     * @param restBatchSize size of a batch (defined, default batch size)
     * @return Result of the REST update call to mark instances as failed (if applicable)
     */
    RestResponse readErrorFromRestResponse(RestResponse restResponse, Integer restBatchSize) {
        // Without errors nothing is sent and an empty RestResponse is returned.
        if (restResponse.restErrors) {
            Integer messageDataSize = subobjectAttrApiToAttrMap['z_message'].dataSize
            // Errors that name a resource id become a second update marking that subobject row
            // FAILED, with the error text truncated into its 'z_message'.
            List<Map<String, Object>> erroneousInstancesPayloadList = restResponse.restErrors.findAll {
                it.resourceId
            }.collect { RestResponseError restError ->
                [
                        '_internalId': restError.resourceId.toInteger(),
                        'z_status'   : InterfaceStatusEnum.FAILED.id,
                        'z_message'  : StringUtils.truncateStringByByteSize(restError.toString(), messageDataSize, false, true)
                ]
            }

            // This update runs even when no error carried a resource id, in which case its payload
            // list is empty.
            RestResponse restResponseForErroneousWithId = ctx.restUtils.updateInstances(subobjectInstancesEndpoint,
                    erroneousInstancesPayloadList, restBatchSize)

            // Errors from the follow-up update are combined with original errors that had no
            // resource id, since neither can be tied to a single row.
            List<RestResponseError> otherRestErrors = restResponseForErroneousWithId.restErrors + restResponse.restErrors.findAll{!it.resourceId}

            if (otherRestErrors) {
                // Those unattributed errors are joined with '; ' plus CRLF and stored as the
                // master record's message, limited by the master's 'z_message' size.
                odfDatabaseUtils.setRecordMessage(ctx.masterObjectCode, ctx.masterInstanceDbId,
                        "Statistics from update of subobject instances: [${otherRestErrors.join('; \r\n')}]", masterAttrApiToAttrMap['z_message'].dataSize)
            }

            // Callers get the response of the error-marking update, not of the original call.
            return restResponseForErroneousWithId
        }

        return new RestResponse()
    }

    /**
     * The database query is scoped to the current master instance; each returned row's instance_id
     * becomes an Integer id. All matching rows are marked failed with the same message.
     */
    Integer discardDuplicateResourceStagingRecords() {
        String messageIfDuplicatesFound = 'Found more than one record for the same username or resource code in the same file'

        List duplicates = odfDatabaseUtils.findDuplicateResourceStagingRecords(ctx.masterInstanceDbId)
                .collect{it.instance_id as Integer}

        return markFailedStagingRecords(duplicates, messageIfDuplicatesFound)
    }

    /**
     * Same scheme as the other discard methods: query by master instance, then mark every returned
     * staging row as failed.
     */
    Integer discardDuplicateStgDeptCodes() {
        String messageIfDuplicatesFound = 'Found more than one record with the same department code'

        List duplicates = odfDatabaseUtils.findDuplicateStgDeptCodes(ctx.masterInstanceDbId)
                .collect{it.instance_id as Integer}

        return markFailedStagingRecords(duplicates, messageIfDuplicatesFound)
    }

    /**
     * Rows whose parent equals their own department code are marked failed with a fixed message.
     */
    Integer discardStgDeptParentSameAsCode() {
        String message = 'Parent is same as the department code'

        List stagingRecordDbIds = odfDatabaseUtils.findStgDeptParentSameAsCode(ctx.masterInstanceDbId)
                .collect{it.instance_id as Integer}

        return markFailedStagingRecords(stagingRecordDbIds, message)
    }

    /**
     * Names are compared within the same parent department, as the message states; each returned
     * row is marked failed.
     */
    Integer discardDuplicateStgDeptNames() {
        String messageIfDuplicatesFound = 'Found more than one record with the same department name within the same parent department code'

        List duplicates = odfDatabaseUtils.findDuplicateStgDeptNames(ctx.masterInstanceDbId)
                .collect{it.instance_id as Integer}

        return markFailedStagingRecords(duplicates, messageIfDuplicatesFound)
    }

    /**
     * Rows returned by the depth query are marked failed with the message shown.
     */
    Integer discardDepartmentsBelowLevel10() {
        String message = 'Department is at level/depth > 10'

        List stagingRecordDbIds = odfDatabaseUtils.findDepartmentsBelowLevel10(ctx.masterInstanceDbId)
                .collect{it.instance_id as Integer}

        return markFailedStagingRecords(stagingRecordDbIds, message)
    }

    /**
     * One bulk database update sets FAILED and the message on all given subobject rows, truncating
     * to the subobject's 'z_message' size; the returned count comes from the database helper.
     */
    Integer markFailedStagingRecords(List<Integer> stagingRecordDbIds, String message) {

        return odfDatabaseUtils.setRecordStatusAndMessage(ctx.stagingSubObjectCode, stagingRecordDbIds, InterfaceStatusEnum.FAILED, message, subobjectAttrApiToAttrMap['z_message'].dataSize)
    }

    /**
     * Each REST error is tied to a staging row by searching usersMap. For CREATE the error's
     * resourceId is compared with the user name, otherwise it is cast to Integer and compared with
     * the user's internal id. The count adds up what each per-row database update reports.
     */
    Integer markFailedUserStagingRecords(InterfaceOperationTypeEnum operationType, Map<Integer, User> usersMap, List<RestResponseError> restResponseErrors) {
        Integer numberOfRecordsUpdated = 0

        if (restResponseErrors) {
            Integer messageDataSize = subobjectAttrApiToAttrMap['z_message'].dataSize

            restResponseErrors.each { RestResponseError restResponseError ->
                Integer stagingInstanceDbId = usersMap.find { Integer dbId, User user ->
                    operationType == InterfaceOperationTypeEnum.CREATE ? user.userName == restResponseError.resourceId : user._internalId == (restResponseError.resourceId as Integer)
                }?.key

                numberOfRecordsUpdated += odfDatabaseUtils.setRecordStatusAndMessage(ctx.stagingSubObjectCode, stagingInstanceDbId,
                        InterfaceStatusEnum.FAILED, restResponseError.toString(), messageDataSize)
            }
        }

        return numberOfRecordsUpdated
    }

    /**
     * Resources are matched only by internal id, so errors must carry the resource's numeric id as
     * resourceId.
     */
    Integer markFailedResourceStagingRecords(Map<Integer, Resource> resourcesMap, List<RestResponseError> restResponseErrors) {
        Integer numberOfRecordsUpdated = 0

        if (restResponseErrors) {
            Integer messageDataSize = subobjectAttrApiToAttrMap['z_message'].dataSize

            restResponseErrors.each { RestResponseError restResponseError ->
                Integer stagingInstanceDbId = resourcesMap.find { Integer dbId, Resource resource ->
                    resource._internalId == (restResponseError.resourceId as Integer)
                }?.key

                numberOfRecordsUpdated += odfDatabaseUtils.setRecordStatusAndMessage(ctx.stagingSubObjectCode, stagingInstanceDbId,
                        InterfaceStatusEnum.FAILED, restResponseError.toString(), messageDataSize)
            }
        }

        return numberOfRecordsUpdated
    }

    /**
     * Defaults to PROCESSED. The result lists the staging row ids, the map keys, whose resource's
     * internal id appears among the updated resources; their status is then set in one database
     * call.
     */
    Integer markResourceStagingRecordsAsProcessed(Map<Integer, Resource> resourcesMap, List<Resource> updatedResources, InterfaceStatusEnum status = InterfaceStatusEnum.PROCESSED) {
        List updatedResourceDbIds = updatedResources*._internalId

        List stagingInstanceDbIds = resourcesMap.findAll { Integer dbId, Resource resource ->
            resource._internalId in updatedResourceDbIds
        }.collect { Integer dbId, Resource resource ->
            dbId
        }

        return odfDatabaseUtils.setRecordStatus(ctx.stagingSubObjectCode, stagingInstanceDbIds, status)
    }

    /**
     * The database helper marks the rows belonging to the current master instance in one call.
     */
    Integer markStagingRecordsAsProcessed() {
        return odfDatabaseUtils.markRecordsAsProcessed(ctx.stagingSubObjectCode, ctx.masterInstanceDbId)
    }

    /**
     * Transactions are matched on the externalID sent in the failed request, not on resourceId.
     * Errors without request data or an externalID match nothing, and unmatched errors are skipped
     * instead of being written.
     */
    Integer markFailedActualsStagingRecords(Map<Integer, Transaction> transactionsMap, List<RestResponseError> restResponseErrors) {
        Integer numberOfRecordsUpdated = 0

        if (restResponseErrors) {
            Integer messageDataSize = subobjectAttrApiToAttrMap['z_message'].dataSize

            restResponseErrors.each { RestResponseError restResponseError ->
                Integer stagingInstanceDbId = transactionsMap.find { Integer dbId, Transaction transaction ->
                    String externalIDOfTransactionCreated = restResponseError.requestData?.externalID
                    externalIDOfTransactionCreated && transaction.externalID == externalIDOfTransactionCreated
                }?.key

                if (stagingInstanceDbId) {
                    numberOfRecordsUpdated += odfDatabaseUtils.setRecordStatusAndMessage(ctx.stagingSubObjectCode, stagingInstanceDbId,
                            InterfaceStatusEnum.FAILED, restResponseError.toString(), messageDataSize)
                }
            }
        }

        return numberOfRecordsUpdated
    }
}
