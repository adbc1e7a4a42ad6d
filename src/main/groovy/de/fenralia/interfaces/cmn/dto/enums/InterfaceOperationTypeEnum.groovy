/*
 * Operation type of a staging record. The ids are the keys of the host's static lookup named by LOOKUP_KEY in
 * InterfaceConstant.STATIC_LOOKUPS; LookupService.initStaticLookupEnum sets them at run time.
 */
package de.fenralia.interfaces.cmn.dto.enums

enum InterfaceOperationTypeEnum {
    CREATE, UPDATE, DEACTIVATE

    static final String LOOKUP_KEY = 'INTERFACE_OPERATION_TYPE_LKP'

    Integer id
    // display name of the lookup value, set with the id
    String name

    static InterfaceOperationTypeEnum get(Integer id) {
        return values().find { it.id != null && it.id == id }
    }
}
