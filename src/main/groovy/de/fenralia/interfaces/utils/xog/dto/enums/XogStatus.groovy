/*
 * Outcome of a XOG call; a merge keeps the status with the lower order, so the worse one wins.
 */
package de.fenralia.interfaces.utils.xog.dto.enums

enum XogStatus {
    SUCCESS(4), WARNING(3), ERROR(2), FATAL(1)

    final Integer order

    XogStatus(Integer order) {
        this.order = order
    }
}
