/*
 * Records one staging interface instance: audit fields, source and interface types, the config
 * instance code, an optional file attachment with its name, the run duration, a message and a
 * status.
 */
package de.fenralia.interfaces.odf.dto

import de.fenralia.interfaces.cmn.dto.enums.InterfaceSourceTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceStatusEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceTypeEnum
import de.fenralia.interfaces.shared.annotation.ApiAlias
import de.fenralia.interfaces.shared.dto.RestFileProperty
import groovy.transform.ToString

/**
 * The generated toString prints every property with its name, including the attachment object.
 */
@ToString(includeNames = true)
class StgMasterInstance {

    @ApiAlias("_internalId")
    Integer _internalId

    @ApiAlias("code")
    String code

    @ApiAlias("name")
    String name

    @ApiAlias("createdDate")
    Date createdDate

    @ApiAlias("createdBy")
    String createdBy

    @ApiAlias("lastUpdatedDate")
    Date lastUpdatedDate

    @ApiAlias("lastUpdatedBy")
    String lastUpdatedBy

    @ApiAlias("z_src_type")
    InterfaceSourceTypeEnum interfaceSourceType

    @ApiAlias("z_intfc_type")
    InterfaceTypeEnum interfaceType

    @ApiAlias("z_cfg_inst_code")
    String configInstanceCode

    @ApiAlias("z_file_name")
    String attachmentName

    @ApiAlias("z_file")
    RestFileProperty attachment

    /**
     * Starts as false, not null, for a new instance.
     */
    @ApiAlias("z_import_from_z_file")
    Boolean importFromAttachment = false

    /**
     * The Integer type caps this duration at about 24.8 days of milliseconds.
     */
    @ApiAlias("z_duration_ms")
    Integer durationInMilliSeconds

    @ApiAlias("z_message")
    String z_message

    @ApiAlias("z_status")
    InterfaceStatusEnum status
}
