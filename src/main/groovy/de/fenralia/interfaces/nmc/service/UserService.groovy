/*
 * Selects staged user records for the create, update and deactivate interface operations, and
 * locks default passwords. Each selection method delegates to the entityRestUtils inherited from
 * TargetService. It passes the same master instance and the inherited target-attribute map. It
 * also passes a URL-encoded filter for labor resources with the requested operation and status,
 * and a comma-separated field list taken from that map. Password locking goes through an
 * NmcDatabaseUtils helper built on the context's Sql connection.
 */
package de.fenralia.interfaces.nmc.service

import de.fenralia.interfaces.cmn.dto.enums.InterfaceOperationTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceStatusEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceTargetTypeEnum
import de.fenralia.interfaces.nmc.dto.User
import de.fenralia.interfaces.nmc.utils.NmcDatabaseUtils
import de.fenralia.interfaces.res.dto.enums.ResourceTypeEnum
import de.fenralia.interfaces.shared.InterfaceContext
import de.fenralia.interfaces.shared.service.TargetService

/**
 * Service class for interacting with users.
 */
class UserService extends TargetService {

  NmcDatabaseUtils nmcDatabaseUtils

  UserService(InterfaceContext ctx, InterfaceTargetTypeEnum tgtType) {
    // The superclass must be initialised first, since it supplies entityRestUtils and
    // tgtClassVarToStgToTgtInstanceMap to every selection method.
    super(ctx, tgtType)

    nmcDatabaseUtils = new NmcDatabaseUtils(ctx.sql)
  }

  /**
   * Retrieves a set of users based on the passed criteria for users to be created.
   *
   * @param masterInstanceDbId the master instance ID
   * @param status the status
   * @param batchSize the batch size
   *
   * @return the users
   */
  Map<Integer, User> getUsersToCreate(Integer masterInstanceDbId, InterfaceStatusEnum status, Integer batchSize) {
    // The create, update and deactivate getters differ only in the operation type placed in the
    // filter.
    return entityRestUtils.getUsersToProcessInBatches(
        masterInstanceDbId,
        tgtClassVarToStgToTgtInstanceMap,
        getUserFilterString(status, InterfaceOperationTypeEnum.CREATE),
        userFieldsString,
        batchSize
    )
  }

  /**
   * Retrieves a set of users based on the passed criteria for users to be updated.
   *
   * @param masterInstanceDbId the master instance ID
   * @param status the status
   * @param batchSize the batch size
   *
   * @return the users
   */
  Map<Integer, User> getUsersToUpdate(Integer masterInstanceDbId, InterfaceStatusEnum status, Integer batchSize) {
    return entityRestUtils.getUsersToProcessInBatches(
        masterInstanceDbId,
        tgtClassVarToStgToTgtInstanceMap,
        getUserFilterString(status, InterfaceOperationTypeEnum.UPDATE),
        userFieldsString,
        batchSize
    )
  }

  /**
   * Retrieves a set of users based on the passed criteria for users to be deactivated.
   *
   * @param masterInstanceDbId the master instance ID
   * @param status the status
   * @param batchSize the batch size
   *
   * @return the users
   */
  Map<Integer, User> getUsersToDeactivate(Integer masterInstanceDbId, InterfaceStatusEnum status, Integer batchSize) {
    return entityRestUtils.getUsersToProcessInBatches(
        masterInstanceDbId,
        tgtClassVarToStgToTgtInstanceMap,
        getUserFilterString(status, InterfaceOperationTypeEnum.DEACTIVATE),
        userFieldsString,
        batchSize
    )
  }

  /**
   * Generates the filter string.
   */
  static String getUserFilterString(InterfaceStatusEnum status, InterfaceOperationTypeEnum operationType) {
    // Spaces are encoded as %20 so the string can go straight into a request URL. With labor id L,
    // operation id O and status id S, the result is
    // (z_res_type_cl%20=%20L)%20and%20(z_operation_type%20=%20O)%20and%20(z_status%20=%20S).
    return [
        "(z_res_type_cl%20=%20${ResourceTypeEnum.LABOR.id})",
        "(z_operation_type%20=%20${operationType.id})",
        "(z_status%20=%20${status.id})"
    ].join('%20and%20')
  }

  /**
   * Generates the fields for the user.
   */
  String getUserFieldsString() {
    // Groovy's spread access collects stgAttrApi from each map value and drops null or empty names
    // before joining them with commas. If the map is null, the result is null. The getters read
    // this method through the userFieldsString property.
    return tgtClassVarToStgToTgtInstanceMap?.values()?.stgAttrApi?.findAll { it }?.join(',')
  }

  /**
   * Locks the default password.
   *
   * @return the count of locked passwords
   */
  Integer lockDefaultPassword() {
    // Returns whatever count the database helper reports for the locked passwords.
    return nmcDatabaseUtils.lockDefaultPassword()
  }
}
