/*
 * Fetches batches of actuals transactions that are waiting to be created. Each getter builds a
 * URL-encoded filter on status and on the CREATE operation type, optionally narrowed to zero or
 * non-zero delta units. It also builds a comma-separated field list from the staging attributes in
 * the inherited target map. The filter, the field list and that map are then passed to the
 * inherited entityRestUtils for batched retrieval.
 */
package de.fenralia.interfaces.actuals.service

import de.fenralia.interfaces.actuals.dto.Transaction
import de.fenralia.interfaces.cmn.dto.enums.InterfaceOperationTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceStatusEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceTargetTypeEnum
import de.fenralia.interfaces.shared.InterfaceContext
import de.fenralia.interfaces.shared.service.TargetService

class ActualsService extends TargetService {

    ActualsService(InterfaceContext ctx, InterfaceTargetTypeEnum tgtType) {
        super(ctx, tgtType)
    }

    /**
     * The three getters share the map, the field list and the batch size, and differ only in which
     * filter string they pass.
     */
    Map<Integer, Transaction> getTransactionsToCreate(Integer masterInstanceDbId, InterfaceStatusEnum status, Integer batchSize) {
        entityRestUtils.getActualsToProcessInBatches(masterInstanceDbId, tgtClassVarToStgToTgtInstanceMap, ActualsService.getActualsFilterString(status, InterfaceOperationTypeEnum.CREATE), actualsFieldsString, batchSize)
    }

    Map<Integer, Transaction> getTransactionsWithZeroUnitsToCreate(Integer masterInstanceDbId, InterfaceStatusEnum status, Integer batchSize) {
        entityRestUtils.getActualsToProcessInBatches(masterInstanceDbId, tgtClassVarToStgToTgtInstanceMap, ActualsService.getActualsWithZeroUnitsFilterString(status, InterfaceOperationTypeEnum.CREATE), actualsFieldsString, batchSize)
    }

    Map<Integer, Transaction> getTransactionsWithNonZeroUnitsToCreate(Integer masterInstanceDbId, InterfaceStatusEnum status, Integer batchSize) {
        entityRestUtils.getActualsToProcessInBatches(masterInstanceDbId, tgtClassVarToStgToTgtInstanceMap, ActualsService.getActualsWithNonZeroUnitsFilterString(status, InterfaceOperationTypeEnum.CREATE), actualsFieldsString, batchSize)
    }

    /**
     * The %20 sequences are encoded spaces, so the filter can go straight into a query URL; with
     * an operation id of 1 and a status id of 2 it yields
     * (z_operation_type%20=%201)%20and%20(z_status%20=%202).
     */
    static String getActualsFilterString(InterfaceStatusEnum status, InterfaceOperationTypeEnum operationType) {
            ["(z_operation_type%20=%20${operationType.id})",
             "(z_status%20=%20${status.id})"
            ].join('%20and%20')
    }

    static String getActualsWithZeroUnitsFilterString(InterfaceStatusEnum status, InterfaceOperationTypeEnum operationType) {
        ['(z_delta_units_cl%20=%200)',
         "(z_operation_type%20=%20${operationType.id})",
         "(z_status%20=%20${status.id})"
        ].join('%20and%20')
    }

    static String getActualsWithNonZeroUnitsFilterString(InterfaceStatusEnum status, InterfaceOperationTypeEnum operationType) {
        // This differs from the zero-units filter only in using != instead of =.
        ['(z_delta_units_cl%20!=%200)',
         "(z_operation_type%20=%20${operationType.id})",
         "(z_status%20=%20${status.id})"
        ].join('%20and%20')
    }

    /**
     * The property access collects stgAttrApi from every map value, and findAll drops null or
     * empty names. A null map yields null, and an empty map yields an empty string.
     */
    String getActualsFieldsString() {
        tgtClassVarToStgToTgtInstanceMap?.values()?.stgAttrApi?.findAll { it }?.join(',')
    }
}
