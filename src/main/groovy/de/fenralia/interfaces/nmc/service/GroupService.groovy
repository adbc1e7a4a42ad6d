/*
 * Resolves security group data from the NMC database through an NmcDatabaseUtils helper built over
 * the passed Sql connection. Before any groups are loaded by code, validateGroups checks the codes
 * against a dynamic lookup and throws if any code is unknown. Groups come back either as one flat
 * list or keyed by a caller-supplied identifier. User group keys are read straight from the helper
 * without validation.
 */
package de.fenralia.interfaces.nmc.service

import com.niku.union.security.SecurityIdentifier

import de.fenralia.interfaces.cmn.dto.DynamicLookup
import de.fenralia.interfaces.nmc.dto.Group
import de.fenralia.interfaces.nmc.utils.NmcDatabaseUtils
import de.fenralia.interfaces.validation.utils.ValidationRule

import groovy.sql.Sql

/**
 * Service class for interacting with groups.
 */
class GroupService {

  NmcDatabaseUtils nmcDatabaseUtils

  GroupService(Sql sql) {
    nmcDatabaseUtils = new NmcDatabaseUtils(sql)
  }

  /**
   * Retrieves the group keys of the user with the given ID.
   *
   * @param userDbId the user ID
   *
   * @return the group keys
   */
  List<Integer> getUserGroups(def userDbId) {
    // Null, zero or an empty string returns an empty list without touching the database. Any other
    // value is converted with toInteger, so the string "42" queries user 42.
    return userDbId ? nmcDatabaseUtils.getUserGroups(userDbId.toInteger()) : []
  }

  /**
   * Retrieves multiple groups based on the passed group codes.
   *
   * @param securityIdentifier the User's security identifier
   * @param securityGroupLookup the security group lookup
   * @param groupCodes the group codes
   *
   * @return the groups
   */
  List<Group> retrieveGroups(SecurityIdentifier securityIdentifier, DynamicLookup securityGroupLookup, List<String> groupCodes) {
    // Validation must come first, so an unknown code aborts the call before any group is loaded.
    validateGroups(securityIdentifier, securityGroupLookup, groupCodes)

    return nmcDatabaseUtils.getGroupsByCodes(groupCodes)
  }

  /**
   * Retrieves multiple groups grouped by a group identifier (as a key) based on the passed group codes.
   *
   * @param securityIdentifier the User's security identifier
   * @param securityGroupLookup the security group lookup
   * @param groupIdentifierToGroupCodesMap the map of the group identifier (as a key) to the group codes
   *
   * @return the groups grouped by the group identifiers
   */
  Map<String, List<Group>> retrieveGroups(
      SecurityIdentifier securityIdentifier, DynamicLookup securityGroupLookup, Map<String, List<String>> groupIdentifierToGroupCodesMap
  ) {
    // Merges every code list and removes duplicates, so each code is validated once. For example,
    // {a: ['X', 'Y'], b: ['Y']} yields ['X', 'Y'].
    List relevantGroupCodes = groupIdentifierToGroupCodesMap?.values()?.flatten()?.unique()

    validateGroups(securityIdentifier, securityGroupLookup, relevantGroupCodes)

    // Each identifier is queried separately, so a code shared by several identifiers is fetched
    // once per identifier.
    return groupIdentifierToGroupCodesMap.collectEntries { String groupIdentifier, List<String> groupCodes ->
      return [(groupIdentifier): nmcDatabaseUtils.getGroupsByCodes(groupCodes)]
    }
  }

  /**
   * Validates whether all the passed group codes actually exist for the passed lookup and valid dynamic lookup code
   *
   * @param securityIdentifier the User's security identifier
   * @param securityGroupLookup the security group lookup
   * @param relevantGroupCodes the relevant group codes that should be validated
   */
  void validateGroups(SecurityIdentifier securityIdentifier, DynamicLookup securityGroupLookup, List<String> relevantGroupCodes) {
    // Lookup values are resolved with the language parameter fixed to English and matched on their
    // unique_code attribute.
    List<String> invalidValues = ValidationRule.validateMVLDynamicLookupValues(
        securityIdentifier,
        securityGroupLookup,
        ['param_language': 'en'],
        'unique_code',
        relevantGroupCodes
    )

    // A null or empty result is false in Groovy, so validation passes silently.
    if (invalidValues) {
      // The message names the lookup type and lists every rejected code, joined with commas.
      throw new Exception("Invalid values for ${securityGroupLookup.lookupType} lookup passed for security groups: ${invalidValues.join(', ')}")
    }
  }

}
