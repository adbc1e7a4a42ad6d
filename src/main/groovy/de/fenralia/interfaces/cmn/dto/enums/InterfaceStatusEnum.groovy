/*
 * Status of a staging master or subobject record. The ids are the keys of the host's static lookup named by LOOKUP_KEY in
 * InterfaceConstant.STATIC_LOOKUPS; LookupService.initStaticLookupEnum sets them at run time.
 */
package de.fenralia.interfaces.cmn.dto.enums

enum InterfaceStatusEnum {
    NEW, IMPORTED_INTO_STAGING, VALIDATED, WARNING, FAILED, PROCESSED, PROCESSED_WITH_WARNINGS

    static final String LOOKUP_KEY = 'INTERFACE_STATUS_LKP'

    Integer id
    // display name of the lookup value, set with the id
    String name

    static InterfaceStatusEnum get(Integer id) {
        return values().find { it.id != null && it.id == id }
    }
}
