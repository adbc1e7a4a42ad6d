/*
 * Outcome of validating a field or a row.
 */
package de.fenralia.interfaces.validation.domain.enums

import de.fenralia.interfaces.cmn.dto.enums.InterfaceStatusEnum

enum ValidationStatus {
    PASS, WARN, FAIL

    /**
     * FAILED maps to FAIL, and both WARNING and PROCESSED_WITH_WARNINGS map to WARN. Any other
     * interface status lands in the default branch and counts as PASS.
     */
    static ValidationStatus mapValidationStatus(InterfaceStatusEnum status) {
        switch (status) {
            case InterfaceStatusEnum.FAILED:
                return FAIL
            case InterfaceStatusEnum.WARNING:
            case InterfaceStatusEnum.PROCESSED_WITH_WARNINGS:
                return WARN
            default:
                return PASS
        }
    }
}
