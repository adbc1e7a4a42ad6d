/*
 * Describes one rule that maps a staging attribute to a target attribute. It carries the target
 * type, default and fallback values, a warn-only flag and whether the value goes into PUT and POST
 * requests.
 */
package de.fenralia.interfaces.odf.dto

import de.fenralia.interfaces.cmn.dto.enums.InterfaceTargetTypeEnum
import de.fenralia.interfaces.odf.dto.enums.UpdateTypeEnum
import de.fenralia.interfaces.shared.annotation.ApiAlias
import de.fenralia.interfaces.shared.dto.Entity

class StgToTgt extends Entity {

  @ApiAlias("_internalId")
  Integer _internalId

  @ApiAlias("code")
  String code
  @ApiAlias("name")
  String name

  @ApiAlias("z_stg_attr_api")
  String stgAttrApi
  @ApiAlias("z_tgt_type")
  InterfaceTargetTypeEnum tgtType
  @ApiAlias("z_tgt_attr_api")
  String tgtAttrApi
  @ApiAlias("z_tgt_attr_code")
  String tgtAttrCode
  @ApiAlias("z_tgt_default_val")
  String defaultTgtVal
  /**
   * The flag starts as false unless a value is set.
   */
  @ApiAlias("z_warn_on_invalid")
  Boolean onlyWarnOnInvalid = false
  @ApiAlias("z_tgt_fallback_val")
  String fallbackVal
  @ApiAlias("z_tgt_put_allowed")
  UpdateTypeEnum includeInPUT = UpdateTypeEnum.YES
  @ApiAlias("z_tgt_post_allowed")
  UpdateTypeEnum includeInPOST = UpdateTypeEnum.YES

  /**
   * No API alias, so this OdfAttribute reference is not tied to any alias.
   */
  OdfAttribute stgAttr

  @Override
  String toString() {
    // Labels each field with its API alias and leaves out stgAttr.
    return "[" +
      "_internalId: ${_internalId}, code: ${code}, name: ${name}, z_stg_attr_api: ${stgAttrApi}, z_tgt_type: ${tgtType}, z_tgt_attr_api: ${tgtAttrApi}, z_tgt_attr_code: ${tgtAttrCode}" +
      ", z_tgt_default_val: ${defaultTgtVal}, z_warn_on_invalid: ${onlyWarnOnInvalid}, z_tgt_fallback_val: ${fallbackVal}, z_tgt_put_allowed: ${includeInPUT}, z_tgt_post_allowed: ${includeInPOST}" +
      "]"
  }
}
