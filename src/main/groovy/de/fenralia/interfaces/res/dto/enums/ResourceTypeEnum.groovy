/*
 * Resource types, with the ids of the host's RESOURCE_TYPE lookup.
 */
package de.fenralia.interfaces.res.dto.enums

enum ResourceTypeEnum {
    LABOR(1), EQUIPMENT(2), MATERIAL(3), EXPENSE(4)

    final Integer id

    ResourceTypeEnum(Integer id) {
        this.id = id
    }
}
