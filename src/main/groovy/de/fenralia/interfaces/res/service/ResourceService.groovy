/*
 * Loads staged labor resources for creation, update and deactivation, each through the same
 * batched EntityRestUtils call with a filter on resource type, operation and status. The
 * constructor takes a snapshot of target resource availability keyed by internal id. Update
 * loading compares each staged resource with that snapshot and flags the changed ones with
 * z_restore_alloc. The field list and the class map come from the inherited
 * tgtClassVarToStgToTgtInstanceMap. The snapshot is taken only once, so it reflects the target at
 * construction time.
 */
package de.fenralia.interfaces.res.service

import de.fenralia.interfaces.cmn.dto.enums.InterfaceOperationTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceStatusEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceTargetTypeEnum
import de.fenralia.interfaces.res.dto.Resource
import de.fenralia.interfaces.res.dto.enums.ResourceTypeEnum
import de.fenralia.interfaces.shared.InterfaceContext
import de.fenralia.interfaces.shared.service.TargetService

class ResourceService extends TargetService {
    Map<Integer, Double> resourceAvailability

    ResourceService(InterfaceContext ctx, InterfaceTargetTypeEnum tgtType) {
        super(ctx, tgtType)
        // Runs after super(), which supplies entityRestUtils; the batch size comes from the
        // interface configuration.
        this.resourceAvailability = getResourceAvailability(ctx.configInstance.batchSizeToGetTarget)
    }

    Map<Integer, Double> getResourceAvailability(Integer batchSize) {
        // Builds internalId to availability; if an id repeats, the later entry overwrites the
        // earlier one.
        return entityRestUtils.getResourceAvailability(batchSize).results.collectEntries { Resource resource -> [(resource._internalId): resource.availability] }
    }

    Boolean hasChangeOfAvailability(Resource resource) {
        // A resource missing from the snapshot is compared with null, so it counts as changed
        // unless its own availability is also null.
        return resource.availability != resourceAvailability.get(resource._internalId)
    }

    /**
     * Because status has a default, callers may pass only masterInstanceDbId and batchSize to get
     * VALIDATED resources.
     */
    Map<Integer, Resource> getNewLaborResourcesToUpdate(Integer masterInstanceDbId, InterfaceStatusEnum status = InterfaceStatusEnum.VALIDATED, Integer batchSize) {
        return entityRestUtils.getResourcesToProcessInBatches(
                masterInstanceDbId,
                tgtClassVarToStgToTgtInstanceMap,
                getResFilterString(ResourceTypeEnum.LABOR, status, InterfaceOperationTypeEnum.CREATE),
                resFieldsString,
                batchSize
        )
    }

    Map<Integer, Resource> getExistingLaborResourcesToUpdate(Integer masterInstanceDbId, InterfaceStatusEnum status = InterfaceStatusEnum.VALIDATED, Integer batchSize) {
        Map existingResources =  entityRestUtils.getResourcesToProcessInBatches(
                masterInstanceDbId,
                tgtClassVarToStgToTgtInstanceMap,
                getResFilterString(ResourceTypeEnum.LABOR, status, InterfaceOperationTypeEnum.UPDATE),
                resFieldsString,
                batchSize
        )

        // mark resources whose availability differs from the target so their allocations get restored
        existingResources.findAll { hasChangeOfAvailability(it.value) }.each { it.value.z_restore_alloc = true }

        // The flag was set on the objects inside this map, so the returned entries carry
        // z_restore_alloc directly.
        return existingResources
    }

    Map<Integer, Resource> getLaborResourcesToDeactivate(Integer masterInstanceDbId, InterfaceStatusEnum status = InterfaceStatusEnum.VALIDATED, Integer batchSize) {
        return entityRestUtils.getResourcesToProcessInBatches(
                masterInstanceDbId,
                tgtClassVarToStgToTgtInstanceMap,
                getResFilterString(ResourceTypeEnum.LABOR, status, InterfaceOperationTypeEnum.DEACTIVATE),
                resFieldsString,
                batchSize
        )
    }

    static String getResFilterString(ResourceTypeEnum resourceType, InterfaceStatusEnum status, InterfaceOperationTypeEnum operationType) {
        // Every argument is dereferenced, so none may be null. Example: type id 1, operation id 2
        // and status id 3 give three parenthesised clauses joined by "%20and%20".
        return [
                "(z_res_type_cl%20=%20${resourceType.id})",
                "(z_operation_type%20=%20${operationType.id})",
                "(z_status%20=%20${status.id})"
        ].join('%20and%20')
    }

    String getResFieldsString() {
        // Collects the staging API name of each mapped attribute and drops null or empty ones; a
        // null map yields null.
        return tgtClassVarToStgToTgtInstanceMap?.values()?.stgAttrApi?.findAll { it } ?.join(',')
    }

}
