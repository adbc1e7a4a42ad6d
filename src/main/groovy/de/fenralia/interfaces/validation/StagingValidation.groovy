/*
 * Validates the staging subobject records of one master instance in batches and writes the results
 * back as statuses and messages. validate is the entry point: it calls the five-argument
 * validateRecords, which fetches the records in the status to validate, splits their ids into
 * chunks of batchSize and passes each chunk to the batch variant. The batch variant runs the
 * static validateRecords, which applies optional default target values, the row validation and
 * each record's previous validation state. It then stores the results through the staging object
 * service. The merged responses from all batches end up in the master instance's status message.
 */
package de.fenralia.interfaces.validation

import de.fenralia.interfaces.cmn.dto.enums.InterfaceStatusEnum
import de.fenralia.interfaces.odf.dto.StgSubRecord
import de.fenralia.interfaces.odf.dto.StgToTgt
import de.fenralia.interfaces.shared.InterfaceContext
import de.fenralia.interfaces.utils.rest.JsonUtils
import de.fenralia.interfaces.utils.rest.dto.RestResponse
import de.fenralia.interfaces.validation.domain.FieldValidationResult
import de.fenralia.interfaces.validation.domain.Validation
import de.fenralia.interfaces.validation.domain.enums.ValidationStatus

import groovy.json.JsonOutput
import groovy.time.TimeCategory
import groovy.time.TimeDuration

/**
 * Initial value validation of the staging values using {@link RowValidation#validateRow}
 */
class StagingValidation {

    /**
     * Label that prefixes every log line and the master message, so runs of different validation
     * types can be told apart.
     */
    String validationType = 'Initial Validation'
    InterfaceContext ctx
    def log
    /**
     * Records per chunk; also passed to the fetch call and used for the record numbering in the
     * per-batch log line.
     */
    Integer batchSize = 200

    /**
     * When true, default target values from the staging-to-target mappings are written into each
     * record before it is validated.
     */
    boolean includeDefaultValues

    /**
     * The four constructors differ only in whether validationType and batchSize are given; any
     * that are left out keep the field defaults above.
     */
    StagingValidation(InterfaceContext ctx, log, Boolean includeDefaultValues = false) {
        this.ctx = ctx
        this.log = log
        this.includeDefaultValues = includeDefaultValues
    }

    StagingValidation(InterfaceContext ctx, log, Integer batchSize, Boolean includeDefaultValues = false) {
        this.ctx = ctx
        this.log = log
        this.batchSize = batchSize
        this.includeDefaultValues = includeDefaultValues
    }

    StagingValidation(String validationType, InterfaceContext ctx, log, Boolean includeDefaultValues = false) {
        this.validationType = validationType
        this.ctx = ctx
        this.log = log
        this.includeDefaultValues = includeDefaultValues
    }

    StagingValidation(String validationType, InterfaceContext ctx, log, Integer batchSize, Boolean includeDefaultValues = false) {
        this.validationType = validationType
        this.ctx = ctx
        this.log = log
        this.batchSize = batchSize
        this.includeDefaultValues = includeDefaultValues
    }

    /**
     * Get subobjects from master object (MI) in status {@param statusToValidate}:
     * - validate them with rowValidation function
     * - handle validation results: update status and validation message
     * - set master object (MI) status to {@param targetMasterStatus} with the validation statistics as message
     */
    RestResponse validate(RowValidation rowValidation,
                          InterfaceStatusEnum statusToValidate,
                          InterfaceStatusEnum statusForPassedValidation,
                          InterfaceStatusEnum statusForFailedValidation,
                          InterfaceStatusEnum statusForWarning,
                          InterfaceStatusEnum targetMasterStatus) {

        // Taken before any record work, so the logged duration covers validation, status updates
        // and the master update.
        Date validationStartDate = new Date()

        RestResponse restResponse = validateRecords(rowValidation, statusToValidate, statusForPassedValidation, statusForFailedValidation, statusForWarning)

        // Runs once after all batches, so the message carries the merged statistics; with no
        // records it is still set, using an empty response.
        ctx.stagingObjectService.setMasterObjectStatusAndMessage(targetMasterStatus, "[$validationType] Statistics from update of subobject instances which were in $statusToValidate status, with results from validations: $restResponse")

        TimeDuration duration = TimeCategory.minus(new Date(), validationStartDate)
        log?.info "[$validationType] Statistics from update of subobject instances which were in $statusToValidate status, with results from validations of rows: $restResponse Time taken: $duration."

        return restResponse
    }

    /**
     *  Executes the batch variant of validateRecords by batches,
     *  taking subobject instances via ctx.stgSubRecordService.getStgSubRecords
     *  with the status {@param statusToValidate}
     */
    RestResponse validateRecords(RowValidation rowValidation,
                                 InterfaceStatusEnum statusToValidate,
                                 InterfaceStatusEnum statusForPassedValidation,
                                 InterfaceStatusEnum statusForFailedValidation,
                                 InterfaceStatusEnum statusForWarning) {

        // Stays empty when defaults are off, so the static step adds nothing to the records and
        // starts from an empty pass payload.
        Map<String, Object> payloadForDefaultValues = [:]
        if (this.includeDefaultValues) {
            payloadForDefaultValues = getPayloadForDefaultValues()
            log?.info "[$validationType] Payload to set default target values: ${JsonOutput.toJson(payloadForDefaultValues)}."
        }

        // Records come back keyed by id, and batchSize is passed through to the service call.
        Map<Integer, StgSubRecord> stgSubRecords = ctx.stgSubRecordService.getStgSubRecords(ctx.masterInstanceDbId, statusToValidate, null, batchSize)

        RestResponse restResponse = new RestResponse()

        // Each chunk is a list of up to batchSize ids in key order, and the index feeds the record
        // numbering in the batch log. The chunk's records are picked back out of the full map by
        // id, and each batch response is merged into the running total.
        stgSubRecords.keySet().collate(batchSize).eachWithIndex { List<Integer> stgSubRecordIds, Integer index ->
            restResponse = RestResponse.mergeRestResponse(restResponse, validateRecords(rowValidation, stgSubRecords.findAll { k, v -> k in stgSubRecordIds }, payloadForDefaultValues, index, statusToValidate, statusForPassedValidation, statusForFailedValidation, statusForWarning))
        }

        return restResponse
    }

    /**
     *  For a batch of records:
     *  - validate them with rowValidation function
     *  - handle validation results: update status and validation message for this batch
     */
    RestResponse validateRecords(RowValidation rowValidation,
                                 Map<Integer, StgSubRecord> stgSubRecords,
                                 Map<String, Object> payloadForDefaultValues,
                                 Integer index,
                                 InterfaceStatusEnum statusToValidate,
                                 InterfaceStatusEnum statusForPassedValidation,
                                 InterfaceStatusEnum statusForFailedValidation,
                                 InterfaceStatusEnum statusForWarning) {

        Date validationStartDate = new Date()

        // Results stay keyed by the same record ids, which the update call uses to find the
        // subobject instances.
        Map<Integer, FieldValidationResult> fieldValidationResults = validateRecords(rowValidation, stgSubRecords, payloadForDefaultValues)

        // Writes the passed, failed or warning status for each record; this write uses the
        // configured default batch size, not this class's batchSize.
        RestResponse restResponse = ctx.stagingObjectService.updateSubobjectInstances(fieldValidationResults, statusForPassedValidation, statusForFailedValidation, statusForWarning, ctx.configInstance.defaultBatchSize)

        TimeDuration duration = TimeCategory.minus(new Date(), validationStartDate)
        // Worked numbers: with batchSize 200, index 1 and 150 records, the log reads records #201
        // to #350.
        log?.info "[$validationType] Statistics from update of subobject instances which were in $statusToValidate status, with results from validations of records from #${batchSize * index + 1} to #${Math.min(batchSize * (index + 1), batchSize * index + stgSubRecords.size())}: $restResponse Time taken: $duration."

        return restResponse
    }

    /**
     * Runs the validation of the values in each row using the {@param rowValidation} parameter
     * in order to produce a validation status and a validation message.
     */
    static Map<Integer, FieldValidationResult> validateRecords(RowValidation rowValidation,
                                                               Map<Integer, StgSubRecord> stgSubRecords,
                                                               Map<String, Object> payloadForDefaultValues = [:]) {
        // An empty record map yields an empty result map. Each result starts as a pass that
        // carries the default payload and an empty message.
        stgSubRecords.collectEntries { Integer stgSubRecordId, StgSubRecord stgSubRecord ->
            FieldValidationResult fvr = FieldValidationResult.pass(payloadForDefaultValues, '')
            // Changes the record itself: defaults overwrite any existing values under the same
            // keys, so validateRow sees the defaulted values.
            stgSubRecord.putAll(payloadForDefaultValues)
            // Merging onto the pass result keeps the default payload in the result together with
            // the row's own outcome.
            fvr = FieldValidationResult.merge(fvr, rowValidation.validateRow(stgSubRecord))

            // The record's status before this run is mapped to a validation status, so the earlier
            // outcome and message are combined with the new ones rather than replaced.
            InterfaceStatusEnum oldStatus = InterfaceStatusEnum.get(stgSubRecord.status)
            ValidationStatus oldValidationStatus = ValidationStatus.mapValidationStatus(oldStatus)
            String oldMessage = stgSubRecord.message

            Validation mergedValidation = Validation.merge(fvr.status, fvr.message, oldValidationStatus, oldMessage)

            // Copies the merged status and message onto the result, overriding the values from the
            // row check alone.
            mergedValidation.toMap().each { String key, Object value ->
                fvr.setProperty(key, value)
            }

            return [(stgSubRecordId): fvr]
        }
    }

    /**
     * Builds a map from staging attribute to default value, keeping only mappings with a non-null
     * default and converting each one through JsonUtils.toJsonValue with its staging attribute and
     * the English locale.
     */
    Map<String, Object> getPayloadForDefaultValues() {
        // Each value of the context map is itself a map from staging attribute to mapping.
        // Returning it from collectEntries flattens them into one map, and a later target type
        // wins for a staging attribute that was already seen.
        ctx.tgtTypeToStgAttrApiToStgToTgtInstanceMap.values().collectEntries {
            return it
        }
                .findAll { String stgAttrApi, StgToTgt stgToTgt -> stgToTgt?.defaultTgtVal != null } // do not set a target value for fields that have no default target value
                .collectEntries { String stgAttrApi, StgToTgt stgToTgt ->
                    [(stgAttrApi): JsonUtils.toJsonValue(stgToTgt.stgAttr, Locale.ENGLISH, stgToTgt.defaultTgtVal)]
                }
    }
}
