/*
 * Maps a user record onto API field names through alias annotations and adapts two steps of the
 * shared target handling. The comma-separated field list leaves out existingUserGroups, so that
 * alias is only used locally. Before a payload is sent, the requested group ids are merged with
 * the user's existing groups, minus a caller-supplied set of relevant group ids, and the helper
 * key is removed.
 */
package de.fenralia.interfaces.nmc.dto

import de.fenralia.interfaces.shared.annotation.ApiAlias
import de.fenralia.interfaces.shared.dto.Target
import groovy.transform.ToString

@ToString(includeNames = true)
class User extends Target {
    @ApiAlias('_internalId')
    Integer _internalId
    Integer resourceDbId
    @ApiAlias('userName')
    String userName
    @ApiAlias('resourceName')
    String resourceName
    @ApiAlias('lastName')
    String lastName
    @ApiAlias('firstName')
    String firstName
    @ApiAlias('email')
    String email
    @ApiAlias('status')
    Integer status
    @ApiAlias('timezone')
    String timezone
    @ApiAlias('language')
    Integer language
    @ApiAlias('locale')
    String locale
    @ApiAlias('employmentType')
    Integer employmentType
    @ApiAlias('userGroups')
    List<Integer> userGroups
    @ApiAlias('company')
    Integer companyId
    @ApiAlias('description')
    String description
    @ApiAlias('externalId')
    String externalId
    @ApiAlias('isLdap')
    Boolean isLdap
    @ApiAlias('middleName')
    String middleName
    @ApiAlias('secondaryEmail')
    String secondaryEmail
    @ApiAlias('createdDate')
    Date createdDate
    @ApiAlias('createdBy')
    String createdBy
    @ApiAlias('lastUpdatedDate')
    Date lastUpdatedDate
    @ApiAlias('lastUpdatedBy')
    String lastUpdatedBy
    @ApiAlias('existingUserGroups')
    List<Integer> existingUserGroups

    @Override
    String getApiAnnotatedFields() {
        // Collects the apiAlias value of every annotated field into a list.
        List apiAnnotatedFields = getApiAnnotatedFieldsList()?.apiAlias
        apiAnnotatedFields?.remove('existingUserGroups')
        return apiAnnotatedFields?.join(',')
    }

    @Override
    Map<String, Object> sanitizePayload(Map<String, Object> payload , Object... args) {
        if(payload.containsKey('userGroups')) {
            // The first extra argument holds the relevant group ids. With none given, no existing
            // group is dropped.
            List relevantGroupDbIds = (args.length > 0 ? args[0] : []) as List
            // keep existing groups outside the relevant ones and merge them with the requested groups
            payload.userGroups = ((payload.userGroups ?: []) + ((payload.existingUserGroups ?: []) - relevantGroupDbIds))?.unique()
            payload.remove('existingUserGroups')
        }
        return payload
    }
}
