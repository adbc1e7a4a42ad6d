/*
 * Holds one mapping row from a source index and field to a staging attribute API name, with a
 * truncation flag and the resolved staging attribute.
 */
package de.fenralia.interfaces.odf.dto

import de.fenralia.interfaces.shared.annotation.ApiAlias
import de.fenralia.interfaces.shared.dto.Entity

class SrcToStg extends Entity {

    @ApiAlias("_internalId")
    Integer _internalId

    @ApiAlias("code")
    String code

    @ApiAlias("name")
    String name

    @ApiAlias("z_src_index")
    Integer srcIndex

    @ApiAlias("z_src_field")
    String srcField

    @ApiAlias("z_stg_attr_api")
    String stgAttrApi

    /**
     * Starts as false, not null, so a new instance reads as no truncation.
     */
    @ApiAlias("z_trunc_on_exceed")
    Boolean truncateOnExceedingLength = false

    OdfAttribute stgAttr

    @Override
    String toString() {
        // Prints the alias names rather than the property names, and leaves out stgAttr.
        return "[_internalId: $_internalId, code: $code, name: $name, z_src_index: $srcIndex, z_src_field: $srcField, z_stg_attr_api: $stgAttrApi, z_trunc_on_exceed: $truncateOnExceedingLength]"
    }
}
