/*
 * Models a validation outcome as a status plus a message, created only through static factories
 * that return private subclasses which fix the status. getValidationInstance picks the factory
 * that matches a ValidationStatus, and the four-argument merge uses it to turn raw status/message
 * pairs into instances before combining them. Merging ranks FAIL above WARN above PASS, so a
 * single failing input makes the result fail. toMap exposes both fields as a plain map.
 */
package de.fenralia.interfaces.validation.domain

import de.fenralia.interfaces.utils.StringUtils
import de.fenralia.interfaces.validation.domain.enums.ValidationStatus
import groovy.transform.ToString

@ToString(includeNames = true)
abstract class Validation {
    ValidationStatus status
    String message

    Validation(
            ValidationStatus status,
            String message) {
        this.status = status
        this.message = message
    }

    static Validation valid(String message = '') {
        return new Valid(message)
    }

    static Validation warn(String message) {
        return new Warn(message)
    }

    static Validation invalid(String message) {
        return new Invalid(message)
    }

    static Validation getValidationInstance(ValidationStatus status, String message) {
        switch (status) {
            // A null message is replaced by an empty string, so instances built here never carry a
            // null message.
            case ValidationStatus.PASS -> valid(message ?: '')
            case ValidationStatus.WARN -> warn(message ?: '')
            case ValidationStatus.FAIL -> invalid(message ?: '')
            default -> throw new IllegalArgumentException("Unsupported ValidationStatus: $status")
        }
    }

    private static class Valid extends Validation {
        private Valid(String message) {
            super(ValidationStatus.PASS, message)
        }
    }

    private static class Warn extends Validation {
        private Warn(String message) {
            super(ValidationStatus.WARN, message)
        }
    }

    private static class Invalid extends Validation {
        private Invalid(String message) {
            super(ValidationStatus.FAIL, message)
        }
    }

    static Validation merge(Validation v1, Validation v2) {
        if (v1.status == ValidationStatus.FAIL || v2.status == ValidationStatus.FAIL) {
            return Validation.invalid(StringUtils.mergeStrings(v1.message, v2.message))
        } else if (v1.status == ValidationStatus.WARN || v2.status == ValidationStatus.WARN) {
            return Validation.warn(StringUtils.mergeStrings(v1.message, v2.message))
        } else {
            // When both inputs pass, their messages are dropped and the result keeps the empty
            // default, e.g. merge(valid('ok'), valid('fine')) gives PASS with ''.
            return Validation.valid()
        }
    }

    static Validation merge(ValidationStatus status1, String message1, ValidationStatus status2, String message2) {
        return Validation.merge(Validation.getValidationInstance(status1, message1), Validation.getValidationInstance(status2, message2))
    }

    Map toMap() {
        // The status goes into the map as the enum value, not its name.
        return [
                message: message,
                status : status
        ]
    }
}
