/*
 * Source an interface run reads from. The ids are the keys of the host's static lookup named by LOOKUP_KEY in
 * InterfaceConstant.STATIC_LOOKUPS; LookupService.initStaticLookupEnum sets them at run time.
 */
package de.fenralia.interfaces.cmn.dto.enums

enum InterfaceSourceTypeEnum {
    CSV, LDAP, REST

    static final String LOOKUP_KEY = 'INTERFACE_SOURCE_TYPE_LKP'

    Integer id
    // display name of the lookup value, set with the id
    String name

    static InterfaceSourceTypeEnum get(Integer id) {
        return values().find { it.id != null && it.id == id }
    }
}
