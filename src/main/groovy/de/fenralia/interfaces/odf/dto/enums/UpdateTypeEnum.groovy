/*
 * Whether a staging-to-target mapping is sent when a target is written, with the ids of the
 * Z_ITD_UPDATE_DECISION lookup.
 */
package de.fenralia.interfaces.odf.dto.enums

enum UpdateTypeEnum {
    YES(1), NO(2), IF_NOT_EMPTY(3)

    final Integer id

    UpdateTypeEnum(Integer id) {
        this.id = id
    }

    static UpdateTypeEnum get(Integer id) {
        return values().find { it.id == id }
    }
}
