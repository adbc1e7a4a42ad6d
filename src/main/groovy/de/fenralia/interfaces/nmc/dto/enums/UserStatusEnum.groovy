/*
 * Statuses of a host user, with the ids of the host's SEC_USER_STATUS lookup.
 */
package de.fenralia.interfaces.nmc.dto.enums

enum UserStatusEnum {
    ACTIVE(200), INACTIVE(201), LOCKED(202)

    final Integer id

    UserStatusEnum(Integer id) {
        this.id = id
    }
}
