/*
 * Loads staged sub-records for one master instance through EntityRestUtils in batches, keyed by
 * integer id. All three getStgSubRecords overloads end in the same batched call. The shorter ones
 * fill in the field list from the StgSubRecord DTO. The status-based overload also builds its
 * filter from status and operation type. Filter clauses are already URL-encoded with %20 for
 * spaces.
 */
package de.fenralia.interfaces.odf.service

import de.fenralia.interfaces.cmn.dto.enums.InterfaceOperationTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceStatusEnum
import de.fenralia.interfaces.odf.dto.StgSubRecord
import de.fenralia.interfaces.shared.InterfaceContext
import de.fenralia.interfaces.utils.rest.EntityRestUtils

class StgSubRecordService {
    EntityRestUtils entityRestUtils

    StgSubRecordService(InterfaceContext ctx) {
        this.entityRestUtils = new EntityRestUtils(ctx.restUtils, ctx.stagingObjectService)
    }

    /**
     * Loads data from the given stage that should be processed into the target system.
     */
    Map<Integer, StgSubRecord> getStgSubRecords(Integer masterInstanceDbId, String filter, String fields, Integer batchSize) {
        return entityRestUtils.getStgSubRecordsInBatches(masterInstanceDbId, filter, fields, batchSize)
    }

    /**
     * Wrapper method to simplify parameter handling.
     */
    Map<Integer, StgSubRecord> getStgSubRecords(Integer masterInstanceDbId, String filter, Integer batchSize) {
        // The bare stgSubRecordFieldsString resolves to the static getter below, so the field list
        // is rebuilt on every call.
        return entityRestUtils.getStgSubRecordsInBatches(masterInstanceDbId, filter, stgSubRecordFieldsString, batchSize)
    }

    Map<Integer, StgSubRecord> getStgSubRecords(Integer masterInstanceDbId, InterfaceStatusEnum status, InterfaceOperationTypeEnum operationType, Integer batchSize) {
        return entityRestUtils.getStgSubRecordsInBatches(masterInstanceDbId, getStgSubRecordFilterString(status, operationType), stgSubRecordFieldsString, batchSize)
    }

    /**
     * Convenience method to convert defined status and operation type parameters into matching filter.
     */
    static String getStgSubRecordFilterString(InterfaceStatusEnum status, InterfaceOperationTypeEnum operationType) {
        List filters = []
        // Groovy truth skips a null enum, so either argument may be omitted; the operation-type
        // clause always comes before the status clause.
        if (operationType) {
            filters << "(z_operation_type%20=%20${operationType.id})"
        }
        if (status) {
            filters << "(z_status%20=%20${status.id})"
        }
        // Example: operation type id 2 and status id 3 give
        // "(z_operation_type%20=%202)%20and%20(z_status%20=%203)". With both null the list is
        // empty and null is returned instead of a filter.
        return filters? filters.join('%20and%20'): null
    }

    /**
     * Convenience method to generate expected fields for stage sub records.
     * @return string of comma separated reference fields to be loaded
     */
    static String getStgSubRecordFieldsString() {
        // Reads the field list from a fresh DTO instance, so it follows the DTO's annotated fields
        // and needs no stored state.
        return new StgSubRecord().apiAnnotatedFields
    }

}
