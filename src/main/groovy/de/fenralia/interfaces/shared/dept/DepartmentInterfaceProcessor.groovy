/*
 * Loads department records from a staging subobject, checks and enriches them, and writes them to
 * Clarity PPM as departments. The constructor first adds the custom department attributes that the
 * staging mapping uses to the Department class, then builds a DepartmentService. Most methods pair
 * a DepartmentService call with the shared context's staging object service. A run can fail staged
 * records whose parent is really their child, store recomputed path and depth back into staging,
 * write departments by XOG and mark the staged records processed, and stage inactive records for
 * departments missing from staging.
 */
package de.fenralia.interfaces.shared.dept

import de.fenralia.clarity.xog.ITDXogClient
import de.fenralia.interfaces.cmn.dto.enums.InterfaceSourceTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceStatusEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceTargetTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceTypeEnum
import de.fenralia.interfaces.dept.dto.Department
import de.fenralia.interfaces.dept.service.DepartmentService
import de.fenralia.interfaces.shared.InterfaceConstant
import de.fenralia.interfaces.shared.InterfaceProcessor
import de.fenralia.interfaces.utils.SharedUtils
import de.fenralia.interfaces.utils.rest.CommonRestUtils
import de.fenralia.interfaces.utils.rest.dto.RestResponse
import de.fenralia.interfaces.utils.xog.dto.XogResult

import java.sql.Connection

class DepartmentInterfaceProcessor extends InterfaceProcessor {
    /**
     * Holds the service built in the constructor; every method except the supported-type getters
     * uses it or the staging service on ctx.
     */
    DepartmentService departmentService

    DepartmentInterfaceProcessor(Connection connection, CommonRestUtils restUtils, ITDXogClient xogger, log, InterfaceTypeEnum interfaceType, InterfaceSourceTypeEnum interfaceSourceType, String configInstanceCode = null, Integer masterInstanceDbId = null) {
        super(connection, restUtils, log, interfaceType, interfaceSourceType, configInstanceCode, masterInstanceDbId)
        // Runs after the superclass constructor because it reads ctx, which that constructor sets
        // up.
        initDepartmentService(xogger)
    }

    @Override
    List<InterfaceTypeEnum> getSupportedInterfaceTypes() {
        return [InterfaceTypeEnum.DEPARTMENT]
    }

    @Override
    List<InterfaceSourceTypeEnum> getSupportedInterfaceSourceTypes() {
        return [InterfaceSourceTypeEnum.CSV, InterfaceSourceTypeEnum.REST]
    }

    @Override
    String getStagingSubObjectCode() {
        return InterfaceConstant.STAGING_SUBOBJECT_CODE_DEPARTMENT
    }

    DepartmentService initDepartmentService(ITDXogClient xogger){
        // Adds the custom properties to Department before the service is constructed, so the class
        // already has them when the service is created with it as its target type.
        addPropertiesToDepartmentClass()
        // As the method's last expression, this assignment is also its return value.
        departmentService = new DepartmentService(ctx, InterfaceTargetTypeEnum.DEPARTMENT, xogger)
    }

    /**
     * method used to add API Annotated Properties to Department class which is used for Department Instance creation from staging record
     * if it's a Custom Subobject then it analyse the metadata of the subobject and add properties accordingly as well
     */
    List<String> addPropertiesToDepartmentClass(){
        List departmentAttributes = ctx.stagingObjectService.odfDatabaseUtils.getOdfAttributes('department')
        // Keeps the DEPARTMENT mapping entries whose target attribute code starts with "z_" in any
        // case, and collects those codes; entries for z_region, Z_cost and name give [z_region,
        // Z_cost].
        List relevantDepartmentAttributeCodes = ctx.tgtTypeToStgAttrApiToStgToTgtInstanceMap.get(InterfaceTargetTypeEnum.DEPARTMENT).values().findAll { it.tgtAttrCode?.startsWithIgnoreCase('z_') && it.tgtAttrCode }?.tgtAttrCode
        // List subtraction leaves the relevant codes that match no department attribute code; the
        // Elvis fallback gives an empty list when no attributes were found.
        List invalidDepartmentAttributeCodes = relevantDepartmentAttributeCodes - (departmentAttributes.code ?: [])

        // Throws before the Department class is changed, so construction fails if any mapped z_
        // code is not a department attribute.
        if (invalidDepartmentAttributeCodes) {
            throw new Exception("Could not find any attribute in Department object with codes: \"${invalidDepartmentAttributeCodes}\"")
        }
        List departmentClassProperties = new Department().apiAnnotatedFieldsList
        // Skips attributes that already exist as API-annotated fields (matched by apiAlias), so
        // built-in fields are not added a second time.
        List attributesToIncludeInDepartmentClass = departmentAttributes.findAll{ relevantDepartmentAttributeCodes.contains(it.code) && !(departmentClassProperties.apiAlias.contains(it.code))}

        List customDepartmentProperties = SharedUtils.addPropertiesToClass(Department, attributesToIncludeInDepartmentClass)
        log?.info("${customDepartmentProperties.size()} Custom Property/Properties added to the \"Department\" Class: \"${customDepartmentProperties}\"")
        return customDepartmentProperties
    }

    /**
     * method to mark invalid Child-Parent relationship records in staging table as failed instances
     * @return number of records marked
     */
    Integer markInvalidChildParentRelationship(){
        List invalidStagingRecords = validateChildParentRelationship()
        // Takes the stagingDbId of each invalid record and fails them all with the same message;
        // the count comes from markFailedStagingRecords.
        return ctx.stagingObjectService.markFailedStagingRecords(invalidStagingRecords.stagingDbId, "Attempt made to set a child department as a parent")
    }

    /**
     * Build the department hierarchy from PPM and staging table.
     * Return a list of department instances for which an invalid parent-child relationship was found
     */
    List<Department> validateChildParentRelationship() {
        List departmentHierarchy = departmentService.departmentHierarchyFromClarity
        List stagedDepartments = ctx.stagingObjectService.odfDatabaseUtils.getStagedDepartments(ctx.masterInstanceDbId)
        // Compares the department hierarchy read from PPM with the departments staged for this
        // master instance; the service decides which staged records are invalid.
        return departmentService.validateChildParentRelationship(departmentHierarchy, stagedDepartments)
    }

    /**
     * Method used to validate and build hierarchy of departments from staging table
     * @return list of department instances with child records.
     */
    List<Department> buildDepartmentHierarchyFromStaging(List<InterfaceStatusEnum> statuses = [InterfaceStatusEnum.VALIDATED, InterfaceStatusEnum.WARNING]) {
        // Staged records are read in batches of batchSizeToGetInstances, and only records with the
        // given statuses are included.
        departmentService.buildDepartmentHierarchyFromStaging(ctx.masterInstanceDbId, statuses, ctx.configInstance.batchSizeToGetInstances)
    }

    /**
     * Utility method to calculate the Depth of the department under default Root Department.
     * Used to calculate Depth & Path of a department under OBS/Department Tree.
     */
    List<Department> calculateDepthAndOBSPathInStaging(List<InterfaceStatusEnum> statuses = [InterfaceStatusEnum.VALIDATED, InterfaceStatusEnum.WARNING]) {
        List departmentHierarchy = buildDepartmentHierarchyFromStaging(statuses)
        // The nested hierarchy is flattened into one list, and that list is the method's result.
        departmentService.flattenDepartmentHierarchy(departmentHierarchy)
    }

    /**
     * Method to update Department attributes like Parent_code, Path, Depth etc. in the staging table records
     * @param includeOnly - list for the attributes which needs to be included in the payload, all the other attributes will be excluded
     */
    RestResponse updateStagingRecordsFromDepartment(List<String> includeOnly = [], List<InterfaceStatusEnum> statuses = [InterfaceStatusEnum.VALIDATED, InterfaceStatusEnum.WARNING]) {
        List departments = calculateDepthAndOBSPathInStaging(statuses)
        // Turns each department into one staging payload map; the empty map means no extra default
        // values, and includeOnly limits which attributes are sent.
        List stagingInstancesPayload = departments.collect { Department department ->
            SharedUtils.prepareStagingValues(departmentService.tgtClassVarToStgToTgtInstanceMap, department, departmentService.tgtClassProperties, [:], includeOnly)
        }

        // The update is sent in batches of defaultBatchSize.
        return ctx.stagingObjectService.updateSubobjectInstances(stagingInstancesPayload, ctx.configInstance.defaultBatchSize)
    }

    /**
     * Create or Update Departments in Clarity PPM from department records in staging table.
     *
     * @param statuses list of statuses of staging records which needs to be considered, default to be ready to process records
     * @return XogResult - response from the XOG call
     */
    XogResult writeDepartments(List<InterfaceStatusEnum> statuses = [InterfaceStatusEnum.VALIDATED, InterfaceStatusEnum.WARNING]) {
        XogResult xogResult = departmentService.writeDepartments(ctx.masterInstanceDbId, statuses, ctx.configInstance.batchSizeToGetInstances)
        // Runs once the XOG write returns, whatever the XogResult contains; if writeDepartments
        // throws, no records are marked as processed.
        ctx.stagingObjectService.markStagingRecordsAsProcessed()
        return xogResult
    }

    /**
     * Create Staging records for department which are missing in staging table based on the Department Interface records as 'Deactivated'
     * @param includeOnly - list for the attributes which needs to be included in the payload, all the other attributes will be excluded
     */
    RestResponse createStagingRecordsForMissingDepartments(List<String> includeOnly = []) {
        List departmentsMissingInStaging = departmentService.getDepartmentsMissingInStaging(ctx.masterInstanceDbId)
        // Passes the service's list of missing departments to the overload below, which does the
        // batching and record creation.
        createStagingRecordsForMissingDepartments(departmentsMissingInStaging, includeOnly)
    }

    /**
     * Create Staging records for department which are missing in staging table based on the Department Interface records as 'Deactivated'
     * @param includeOnly - list for the attributes which needs to be included in the payload, all the other attributes will be excluded
     */
    RestResponse createStagingRecordsForMissingDepartments(List<Department> departmentsMissingInStaging, List<String> includeOnly) {
        RestResponse restResponse = new RestResponse()
        // collate splits the list into chunks of defaultBatchSize, so 250 departments with a batch
        // size of 100 are created as 100, 100 and 50; a null list skips the loop and leaves an
        // empty response.
        departmentsMissingInStaging?.collate(ctx.configInstance.defaultBatchSize)?.each { List<Department> departments ->
            List instancesPayloadList = getPayloadToCreateStagingRecords(departments, [isActive : false], includeOnly)
            RestResponse instancesRestResponse = ctx.stagingObjectService.createSubobjectInstances(instancesPayloadList, ctx.configInstance.defaultBatchSize)
            // Merges the responses so the returned object counts every batch, not just the last
            // one.
            restResponse = RestResponse.mergeRestResponse(restResponse, instancesRestResponse)
        }
        // Stores the merged statistics as the master object's message, even when no records were
        // created.
        ctx.stagingObjectService.setMasterObjectMessage("Statistics from creation of staging records to deactivate departments: ${restResponse}")
        return restResponse
    }

    /**
     * Return List<Map> - payloadToCreateInstances to create staging records in staging table based on the Department Instance
     * @param valuesToUpdate - map which is used to pass any default values which needs to be passed along with the instances, for ex: isActive- false
     * @param includeOnly - list for the attributes which needs to be included in the payload, all the other attributes will be excluded
     */
    List getPayloadToCreateStagingRecords(List<Department> departments, Map<String, Object> valuesToUpdate, List<String> includeOnly = []) {
        // Returns null when departments is null, and an empty list when it is empty.
        departments?.collect { Department department ->
            Map stagingValues = SharedUtils.prepareStagingValues(departmentService.tgtClassVarToStgToTgtInstanceMap, department, departmentService.tgtClassProperties, valuesToUpdate, includeOnly)

            // Map addition lets stagingValues override these defaults on matching keys; a
            // department with code 42 otherwise gets code D_42, name 42 and z_status set to the
            // VALIDATED id.
            return [
                    code       : 'D_' + department.code,
                    name       : department.code,
                    'z_status' : InterfaceStatusEnum.VALIDATED.id
            ] + stagingValues
        }
    }
}
