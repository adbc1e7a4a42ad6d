/*
 * Loads resource data from CSV, LDAP or REST sources into staging subobject instances, then pushes
 * users and labor resources from staging to the target through REST and marks each staging record
 * as processed or failed. The constructor runs in a fixed order: group configs are read into the
 * group fields, the user service is built, the Resource class is extended with mapped custom
 * attributes, and only then is the resource service built. Every later step reads shared state
 * from ctx, above all ctx.masterInstanceDbId, which readFromLDAP sets when it creates the master
 * instance. The update and deactivate overloads that take no group list derive one from
 * relevantGroupsMap.
 */
package de.fenralia.interfaces.shared.res

import com.unboundid.asn1.ASN1OctetString
import com.unboundid.ldap.sdk.SearchRequest
import com.unboundid.ldap.sdk.SearchResultEntry

import de.fenralia.interfaces.cmn.dto.enums.InterfaceOperationTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceSourceTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceStatusEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceTargetTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceTypeEnum
import de.fenralia.interfaces.ldap.dto.LDAPSearchResult
import de.fenralia.interfaces.ldap.service.LDAPService
import de.fenralia.interfaces.nmc.dto.Group
import de.fenralia.interfaces.nmc.dto.User
import de.fenralia.interfaces.nmc.dto.enums.UserStatusEnum
import de.fenralia.interfaces.nmc.service.GroupService
import de.fenralia.interfaces.nmc.service.UserService
import de.fenralia.interfaces.odf.dto.GroupConfig
import de.fenralia.interfaces.res.dto.Resource
import de.fenralia.interfaces.res.service.ResourceService
import de.fenralia.interfaces.shared.InterfaceConstant
import de.fenralia.interfaces.shared.InterfaceProcessor
import de.fenralia.interfaces.utils.SharedUtils
import de.fenralia.interfaces.utils.rest.CommonRestUtils
import de.fenralia.interfaces.utils.rest.EntityRestUtils
import de.fenralia.interfaces.utils.rest.dto.EntityRestResponse
import de.fenralia.interfaces.utils.rest.dto.RestGetResponse
import de.fenralia.interfaces.utils.rest.dto.RestResponse

import java.sql.Connection

/**
 * Supports only the RESOURCE interface type and reads from CSV, LDAP or REST sources; the ctx
 * object inherited from InterfaceProcessor holds the connection, REST utilities and configuration
 * that every method here relies on.
 */
class ResourceInterfaceProcessor extends InterfaceProcessor {

    // REST utilities for reading and writing users and resources
    EntityRestUtils entityRestUtils

    UserService userService
    ResourceService resourceService
    GroupService groupService

    /**
     * Filled by initGroupService with the deduplicated group IDs of all group configs flagged as
     * default, each wrapped in a Group that carries only its dbId.
     */
    List<Group> defaultGroups = []
    /**
     * Maps each non-default group config's groupIdentifier to its groups; configs without an
     * identifier are left out, and if two configs share an identifier, the one read later replaces
     * the earlier entry.
     */
    Map<String, List<Group>> relevantGroupsMap = [:]

    /**
     * The order of the calls below matters: the group and user services need ctx from the super
     * constructor, and the Resource class is extended before ResourceService is created.
     */
    ResourceInterfaceProcessor(Connection connection, CommonRestUtils restUtils, log, InterfaceTypeEnum interfaceType, InterfaceSourceTypeEnum interfaceSourceType, String configInstanceCode = null, Integer masterInstanceDbId = null) {
        super(connection, restUtils, log, interfaceType, interfaceSourceType, configInstanceCode, masterInstanceDbId)

        // Initialize the entity rest utils class
        this.entityRestUtils = new EntityRestUtils(restUtils, ctx.stagingObjectService)

        // Initialize other classes
        initGroupService()
        userService = new UserService(ctx, InterfaceTargetTypeEnum.USER)

        // Add properties to the resource class
        addPropertiesToResourceClass()

        // Initialize classes for interacting with the database
        resourceService = new ResourceService(ctx, InterfaceTargetTypeEnum.RESOURCE)
    }

    @Override
    List<InterfaceTypeEnum> getSupportedInterfaceTypes() {
        return [InterfaceTypeEnum.RESOURCE]
    }

    @Override
    List<InterfaceSourceTypeEnum> getSupportedInterfaceSourceTypes() {
        return [InterfaceSourceTypeEnum.CSV, InterfaceSourceTypeEnum.LDAP, InterfaceSourceTypeEnum.REST]
    }

    @Override
    String getStagingSubObjectCode() {
        return InterfaceConstant.STAGING_SUBOBJECT_CODE_RESOURCE
    }

    /**
     * Creates a master object instance, reads all entries from LDAP page by page
     * and creates staging subobject instances for them.
     * @param ldapService
     * @param searchRequest
     * @param codeLength
     * @return the merged statistics of all created subobject instances
     */
    RestResponse readFromLDAP(LDAPService ldapService, SearchRequest searchRequest, Integer codeLength = 6) {
        RestResponse mergedRestResponse = new RestResponse()

        // Stores the new master instance ID in ctx, where every staging and update step afterwards
        // reads it.
        ctx.masterInstanceDbId = ctx.stagingObjectService.createMasterObjectInstance(ctx.interfaceType, ctx.interfaceSourceType, null, false)

        // A null cookie asks LDAP for the first page; each later page is found through the cookie
        // the previous search returned.
        ASN1OctetString resumeCookie = null
        Integer numSearches = 0
        Integer totalEntriesReturned = 0
        // Starts with hasMoreResults set to true so the loop runs at least once; after that the
        // flag comes from the real search result.
        LDAPSearchResult searchResult = new LDAPSearchResult(hasMoreResults: true)

        while (searchResult.hasMoreResults) {
            // Each pass fetches one page using the cookie from the previous pass, turns each entry
            // into a map of attribute name to value, and creates staging records. Multi-valued
            // attributes are joined with ';', so ["a","b"] becomes "a;b", and an attribute with no
            // values maps to null. The running count goes in as an offset: with pages of 100, the
            // first page starts at 0 and the second at 100.
            numSearches++

            // Search for entries in LDAP
            searchResult = ldapService.searchEntries(searchRequest, resumeCookie, ctx.configInstance.batchSizeToReadSource)

            // Get the relevant entries
            List<SearchResultEntry> entries = searchResult.entries

            // Get the entries as a list of Map
            List<Map<String,String>> entriesListOfMap = entries.collect { SearchResultEntry entry ->
                entry.attributes?.collectEntries { thisAttribute ->
                    [thisAttribute.name as String, (thisAttribute.values?.join(';') ?: null) as String]
                }
            }

            // Create staging records
            RestResponse restResponse = ctx.stagingObjectService.createSubobjectInstances(ctx.srcKeyToSrcToStgInstanceMap, codeLength, totalEntriesReturned, entriesListOfMap, ctx.configInstance.defaultBatchSize)

            // Merge the results
            mergedRestResponse = RestResponse.mergeRestResponse(mergedRestResponse, restResponse)

            // Update the count of total entries returned
            totalEntriesReturned = totalEntriesReturned + searchResult.entryCount

            // When the server reports no more results, the loop ends and this cookie is not used
            // again.
            resumeCookie = searchResult.resumeCookie
        }

        log?.info("All ${totalEntriesReturned} entries are read from LDAP, Statistics from creation of subobject instances: ${mergedRestResponse.toString()}")
        return mergedRestResponse
    }

    GroupService initGroupService() {
        // Get staging records for all group config instances and fill the default groups and relevant group maps
        // Reads the group config subobject instances of the current config instance, choosing the
        // subobject whose code is the GRP config code, in batches of batchSizeToGetInstances.
        List<GroupConfig> groupConfigResults = ctx.restUtils.getSubobjectInstances(GroupConfig, ctx.configObject.apiAlias, ctx.configInstance._internalId, ctx.configObject.subObjects.find { it.code == InterfaceConstant.CONFIG_SUBOBJECT_CODE_GRP }.apiAlias, null, new GroupConfig().apiAnnotatedFields, ctx.configInstance.batchSizeToGetInstances).results
        // Collects the userGroups lists of all default configs, flattens them and removes
        // duplicates, so [[1,2],[2,3]] yields groups 1, 2 and 3.
        this.defaultGroups = groupConfigResults.findAll { it.isDefault }.userGroups?.flatten()?.unique()?.collect { Integer groupDbId -> new Group(dbId: groupDbId)}
        this.relevantGroupsMap = groupConfigResults.findAll { !it.isDefault && it.groupIdentifier }.collectEntries { [it.groupIdentifier, it.userGroups?.collect { Integer groupDbId -> new Group(dbId: groupDbId) }] }

        // Initialize the group service
        groupService = new GroupService(ctx.sql)

        return groupService
    }

    /**
     * Returns the names of the properties that SharedUtils added to Resource at runtime; it throws
     * before changing anything if a mapping points to an attribute that the resource object lacks.
     */
    List<String> addPropertiesToResourceClass() {
        // Get a list of attributes from Resource object
        List resourceAttributes = ctx.restUtils.getAttributes(ctx.stagingObjectService.odfDatabaseUtils.getOdfObject("resource"), ctx.configInstance.defaultBatchSize)

        // Only aliases that appear as target attributes in the RESOURCE mappings are checked and
        // added; entries without a tgtAttrApi are dropped.
        List<String> relevantResourceApiAliases = ctx.tgtTypeToStgAttrApiToStgToTgtInstanceMap.get(InterfaceTargetTypeEnum.RESOURCE).values().findAll { it.tgtAttrApi}?.tgtAttrApi

        // List difference: with mapped aliases [a, b] and object attributes [a], b is reported as
        // invalid.
        List<String> invalidResourceApiAliases = relevantResourceApiAliases - (resourceAttributes.apiAlias ?: [])
        if (invalidResourceApiAliases) {
            throw new Exception("Could not find any attribute in Resource object with API Aliases: \"${invalidResourceApiAliases}\"")
        }

        // Existing fields in the Resource class are not added again
        List resourceClassProperties = new Resource().apiAnnotatedFieldsList

        // Picks the mapped attributes that Resource does not already declare, so the same field is
        // never added twice.
        List attributesToIncludeInResourceClass = resourceAttributes.findAll { relevantResourceApiAliases.contains(it.apiAlias) && !resourceClassProperties.apiAlias.contains(it.apiAlias) }
        List<String> customResourceProperties = SharedUtils.addPropertiesToClass(Resource, attributesToIncludeInResourceClass)
        log?.info("${customResourceProperties.size()} Custom Property/Properties added to the \"Resource\" Class: \"${customResourceProperties}\"")

        return customResourceProperties
    }

    /**
     * The database steps after the REST insert work on the master instance's records and come only
     * after the users have been inserted; failed inserts are then marked on their staging records
     * using the REST errors.
     */
    EntityRestResponse createUsers(InterfaceStatusEnum status, List<String> includeOnly = []) {
        // Get users to create
        Map<Integer, User> usersToCreate = userService.getUsersToCreate(ctx.masterInstanceDbId, status, ctx.configInstance.batchSizeToGetInstances)
        // Only the attributes named in includeOnly are sent when it is not empty, and inserts are
        // sent in chunks of defaultBatchSize.
        EntityRestResponse restResponse = entityRestUtils.insertUsers(usersToCreate.collect{ it.value }, userService.tgtClassVarToStgToTgtInstanceMap, includeOnly, ctx.configInstance.defaultBatchSize)

        // Lock the default passwords
        userService.lockDefaultPassword()

        // Set the user resource db IDs
        ctx.stagingObjectService.odfDatabaseUtils.setUserResourceDbIds(ctx.masterInstanceDbId)

        // Mark the resources as imported for the current instances
        ctx.stagingObjectService.odfDatabaseUtils.markResourcesAsImported(ctx.masterInstanceDbId)

        // Mark the failed user staging records
        ctx.stagingObjectService.markFailedUserStagingRecords(InterfaceOperationTypeEnum.CREATE, usersToCreate, restResponse.restErrors)

        restResponse
    }

    EntityRestResponse updateUsers(InterfaceStatusEnum status, List<String> includeOnly = []) {
        // Flattens and deduplicates the group IDs across all identifiers, so {A:[1,2], B:[2]}
        // gives [1,2]; an empty or null map gives an empty list.
        List<Integer> relevantGroupDbIds = relevantGroupsMap?.values()?.dbId?.flatten()?.unique() ?: []
        updateUsers(relevantGroupDbIds, status, includeOnly)
    }

    /**
     * Sends the users that staging selects for update as REST updates limited to the given group
     * IDs, then marks the staging records of the failed ones with the UPDATE operation.
     */
    EntityRestResponse updateUsers(List<Integer> relevantGroupDbIds, InterfaceStatusEnum status, List<String> includeOnly = []) {
        Map<Integer, User> usersToUpdate = userService.getUsersToUpdate(ctx.masterInstanceDbId, status, ctx.configInstance.batchSizeToGetInstances)
        EntityRestResponse restResponse = entityRestUtils.updateUsers(usersToUpdate.collect { it.value }, userService.tgtClassVarToStgToTgtInstanceMap, includeOnly, relevantGroupDbIds, ctx.configInstance.defaultBatchSize)
        ctx.stagingObjectService.markFailedUserStagingRecords(InterfaceOperationTypeEnum.UPDATE, usersToUpdate, restResponse.restErrors)

        restResponse
    }

    EntityRestResponse deactivateUsers(InterfaceStatusEnum status, List<String> includeOnly = []) {
        // Uses the same group IDs as updateUsers, taken from relevantGroupsMap.
        List<Integer> relevantGroupDbIds = relevantGroupsMap?.values()?.dbId?.flatten()?.unique() ?: []
        deactivateUsers(relevantGroupDbIds, status, includeOnly)
    }

    EntityRestResponse deactivateUsers(List<Integer> relevantGroupDbIds, InterfaceStatusEnum status, List<String> includeOnly = []) {
        Map<Integer, User> usersToDeactivate = userService.getUsersToDeactivate(ctx.masterInstanceDbId, status, ctx.configInstance.batchSizeToGetInstances)
        // Deactivation goes through the same updateUsers REST call as a normal update; only the
        // set of users chosen by getUsersToDeactivate differs.
        EntityRestResponse restResponse = entityRestUtils.updateUsers(usersToDeactivate.collect { it.value }, userService.tgtClassVarToStgToTgtInstanceMap, includeOnly, relevantGroupDbIds, ctx.configInstance.defaultBatchSize)
        ctx.stagingObjectService.markFailedUserStagingRecords(InterfaceOperationTypeEnum.DEACTIVATE, usersToDeactivate, restResponse.restErrors)

        restResponse
    }

    /**
     * Passes isNew as true so the REST layer treats these resources as new ones; the existing and
     * deactivation variants below pass false.
     */
    EntityRestResponse updateNewLaborResources(InterfaceStatusEnum status, List<String> includeOnly = []) {
        updateLaborResources(true, resourceService.getNewLaborResourcesToUpdate(ctx.masterInstanceDbId, status, ctx.configInstance.batchSizeToGetInstances), status, includeOnly)
    }

    EntityRestResponse updateExistingLaborResources(InterfaceStatusEnum status, List<String> includeOnly = []) {
        updateLaborResources(false, resourceService.getExistingLaborResourcesToUpdate(ctx.masterInstanceDbId, status, ctx.configInstance.batchSizeToGetInstances), status, includeOnly)
    }

    EntityRestResponse deactivateLaborResources(InterfaceStatusEnum status, List<String> includeOnly = []) {
        updateLaborResources(false, resourceService.getLaborResourcesToDeactivate(ctx.masterInstanceDbId, status, ctx.configInstance.batchSizeToGetInstances), status, includeOnly)
    }

    /**
     * Resources that the REST response returns are marked processed, and the ones listed in its
     * errors are marked failed.
     */
    EntityRestResponse updateLaborResources(Boolean isNew, Map<Integer, Resource> resourcesMap, InterfaceStatusEnum status, List<String> includeOnly = []) {
        EntityRestResponse restResponse = entityRestUtils.updateResources(isNew, resourcesMap.collect { it.value }, resourceService.tgtClassVarToStgToTgtInstanceMap, includeOnly, ctx.configInstance.defaultBatchSize)
        // A WARNING input status leads to PROCESSED_WITH_WARNINGS; every other status leads to
        // PROCESSED.
        ctx.stagingObjectService.markResourceStagingRecordsAsProcessed(resourcesMap, restResponse.resources, status == InterfaceStatusEnum.WARNING ? InterfaceStatusEnum.PROCESSED_WITH_WARNINGS : InterfaceStatusEnum.PROCESSED)
        ctx.stagingObjectService.markFailedResourceStagingRecords(resourcesMap, restResponse.restErrors)

        restResponse
    }

    RestResponse createStagingRecordsForMissingUsers(InterfaceOperationTypeEnum operationType, List<String> includeOnly = []) {
        // Each entry pairs a userDbId with a resourceDbId for the current master instance.
        List<Map<String, Integer>> usersMissingInStaging = ctx.stagingObjectService.odfDatabaseUtils.getUsersMissingInStaging(ctx.masterInstanceDbId)
        createStagingRecordsForMissingUsers(usersMissingInStaging, operationType, includeOnly)
    }

    /**
     * Works through the pairs in chunks of defaultBatchSize, making two GET calls per chunk. A
     * failed call throws and stops the remaining chunks. An empty list makes no calls but still
     * writes the empty statistics to the master instance.
     */
    RestResponse createStagingRecordsForMissingUsers(List<Map<String, Integer>> usersMissingInStaging, InterfaceOperationTypeEnum operationType, List<String> includeOnly = []) {
        RestResponse restResponse = new RestResponse()

        if (usersMissingInStaging) {
            // Get required staging field API aliases
            String userFields = new User().apiAnnotatedFields
            String resourceFields = new Resource().apiAnnotatedFields

            // Get required entities in bulk
            usersMissingInStaging?.collate(ctx.configInstance.defaultBatchSize)?.each { List<Map<String, Integer>> batch ->
                // Execute REST GET call to get users
                String userFilter = "(_internalId in (${batch.userDbId.join(',')})) and (status in (${UserStatusEnum.values().id.join(',')}))"
                // For user IDs 5 and 7 the filter is "(_internalId in (5,7)) and (status in
                // (...))" listing every UserStatusEnum id, so users of any status are returned.
                RestGetResponse restGetUsersResponse = entityRestUtils.getUsers(userFilter, userFields, ctx.configInstance.batchSizeToGetTarget)
                if (restGetUsersResponse.succeeded()) {
                    // Execute REST GET call to get resources
                    String resourceFilter = "(_internalId in (${batch.resourceDbId.join(',')}))"
                    // Resources are fetched only after the users call succeeded, using the
                    // resource IDs of the same chunk.
                    RestGetResponse restGetResourcesResponse = entityRestUtils.getResources(resourceFilter, resourceFields, ctx.configInstance.batchSizeToGetTarget)
                    if (restGetResourcesResponse.succeeded()) {
                        // Get user and resource results
                        List<User> users = restGetUsersResponse.results as List
                        List<Resource> resources = restGetResourcesResponse.results as List

                        // Create staging records to deactivate missing users
                        List instancesPayloadList = getPayloadToCreateStagingRecordsToDeactivate(operationType, batch, users, resources, includeOnly)
                        // Statistics from every chunk are merged into one response.
                        RestResponse instancesRestResponse = ctx.stagingObjectService.createSubobjectInstances(instancesPayloadList, ctx.configInstance.defaultBatchSize)
                        restResponse = RestResponse.mergeRestResponse(restResponse, instancesRestResponse)
                    }
                    else {
                        throw new Exception("REST GET call failed while retrieving Resources: ${restGetResourcesResponse}")
                    }
                }
                else {
                    throw new Exception("REST GET call failed while retrieving Users: ${restGetUsersResponse}")
                }
            }
        }

        // Log an informational message in the staging master object instance
        ctx.stagingObjectService.setMasterObjectMessage("Statistics from creation of staging records to deactivate users: ${restResponse}")

        // Return the result
        restResponse
    }

    /**
     * Drops any pair whose user or resource was not returned by the GET calls, then builds one
     * record per remaining pair.
     */
    List getPayloadToCreateStagingRecordsToDeactivate(InterfaceOperationTypeEnum operationType, List<Map<String, Integer>> entities, List<User> users, List<Resource> resources, List<String> includeOnly = []) {
        entities.findAll { it.userDbId in users._internalId && it.resourceDbId in resources._internalId }.collect { Map<String, Integer> entity ->
            User user = users.find { it._internalId == entity.userDbId }
            Resource resource = resources.find { it._internalId == entity.resourceDbId }

            Map userStagingValues = SharedUtils.prepareStagingValues(userService.tgtClassVarToStgToTgtInstanceMap, user, userService.tgtClassProperties, [:], includeOnly)
            Map resourceStagingValues = SharedUtils.prepareStagingValues(resourceService.tgtClassVarToStgToTgtInstanceMap, resource, resourceService.tgtClassProperties, [:], includeOnly)

            // Map addition lets later maps win, so user staging values override resource values
            // for the same key, and both override the fixed code, name, operation type and
            // VALIDATED status.
            [code: resource.uniqueName, name: resource.uniqueName, z_operation_type: operationType.id, z_status: InterfaceStatusEnum.VALIDATED.id] + resourceStagingValues + userStagingValues
        }
    }

}
