/*
 * Holds shared constants for the interface code: lookup codes under symbolic keys, a list of
 * interface enum classes, object and subobject codes for the configuration and staging objects,
 * date patterns and a string size limit. Everything is static and final, so the values are read
 * straight from the class.
 */
package de.fenralia.interfaces.shared

import de.fenralia.interfaces.cmn.dto.enums.InterfaceOperationTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceSourceTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceStatusEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceTargetTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceTypeEnum

class InterfaceConstant {
    /**
     * Keys are the names the code refers to and values are the lookup codes themselves; most codes
     * carry the Z_ITD prefix, while a few name other lookups as they stand.
     */
    static final Map<String, String> STATIC_LOOKUPS = [
        INTERFACE_SOURCE_TYPE_LKP : "Z_ITD_INTFC_SRC_TYPE",
        INTERFACE_TARGET_TYPE_LKP : "Z_ITD_INTFC_TGT_TYPE",
        INTERFACE_STATUS_LKP: "Z_ITD_INTFC_STATUS",
        INTERFACE_TYPE_LKP: "Z_ITD_INTFC_TYPE",
        INTERFACE_OPERATION_TYPE_LKP: "Z_ITD_INTFC_OPERATION_TYPE",

        UPDATE_DECISION: "Z_ITD_UPDATE_DECISION",
        USER_STATUS_LKP: "SEC_USER_STATUS",
        RESOURCE_TYPE_LKP: "RESOURCE_TYPE",
        EMPLOYMENT_TYPE_LKP: "SRM_RESOURCE_TYPE",
        TRACK_MODE_LKP: "prTrackMode"
    ]

    /**
     * Groovy allows the trailing comma after the last class in this list literal.
     */
    static final List<Class> STATIC_LOOKUP_ENUMS_TO_INITIALIZE = [
        InterfaceSourceTypeEnum,
        InterfaceStatusEnum,
        InterfaceTypeEnum,
        InterfaceOperationTypeEnum,
        InterfaceTargetTypeEnum,
    ]

    /**
     * Object code of the configuration object; the three subobject codes below hang under it.
     */
    static final String CONFIG_OBJECT_CODE = "z_itd_intfc_cfg"
    //used to configure how attachments of type CSV should be interpreted (= map attributes to columns)
    static final String CONFIG_SUBOBJECT_CODE_SRC_TO_STG = "z_itd_intfc_srctostg"
    //used to configure how staging data is mapped to native blu objects of type resource / actual / department
    static final String CONFIG_SUBOBJECT_CODE_STG_TO_TGT = "z_itd_intfc_stgtotgt"
    //used to configure settings that are generally applicable to staging imports & processing
    static final String CONFIG_SUBOBJECT_CODE_GRP = "z_itd_intfc_cfg_grp"

    /**
     * Object code of the staging object; each subobject holds one kind of staged data: actuals,
     * resources or departments.
     */
    static final String STAGING_OBJECT_CODE = "z_itd_intfc"
    static final String STAGING_SUBOBJECT_CODE_ACTUALS = "z_itd_intfc_actuals"
    static final String STAGING_SUBOBJECT_CODE_RESOURCE = "z_itd_intfc_res"
    static final String STAGING_SUBOBJECT_CODE_DEPARTMENT = "z_itd_intfc_dept"

    /**
     * The uuuu year and the quoted literal T follow java.time DateTimeFormatter syntax; this
     * pattern needs milliseconds, as in 2023-09-11T19:56:26.123, while the SEC pattern accepts
     * 2023-09-11T19:56:26.
     */
    static final String ISO_DATE_PATTERN_MSEC = "uuuu-MM-dd'T'HH:mm:ss.SSS"
    static final String ISO_DATE_PATTERN_SEC = "uuuu-MM-dd'T'HH:mm:ss"
    //sample json date string: 2023-09-11T19:56:26
    static final String REST_DATE_PATTERN = "uuuu-MM-dd'T'HH:mm:ss"

    static final Integer MAX_STRING_SIZE = 2000
}
