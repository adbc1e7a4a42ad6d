/*
 * Models the outcome of validating a field as a status (pass, fail or warn) with an output map and
 * an optional message, created only through static factories that each pick a private subclass
 * fixing the status. Two results combine through merge, where the more severe status wins: any
 * fail gives fail, otherwise any warn gives warn, otherwise pass.
 */
package de.fenralia.interfaces.validation.domain

import de.fenralia.interfaces.utils.StringUtils
import de.fenralia.interfaces.validation.domain.enums.ValidationStatus

class FieldValidationResult extends Validation {

    Map<String, Object> output = [:]

    /**
     * Protected so callers go through the factories; the given output map is kept by reference.
     */
    protected FieldValidationResult(ValidationStatus status, Map<String, Object> output, String message) {
        super(status, message)
        this.output = output
    }

    static FieldValidationResult pass(Map<String, Object> output, String message = null) {
        new Pass(output, message)
    }

    static FieldValidationResult fail(Map<String, Object> output, String message) {
        new Fail(output, message)
    }

    static FieldValidationResult warn(Map<String, Object> output, String message) {
        new Warn(output, message)
    }

    private static class Pass extends FieldValidationResult {

        private Pass(Map<String, Object> output, String message) {
            super(ValidationStatus.PASS, output, message)
        }
    }

    private static class Fail extends FieldValidationResult {

        private Fail(Map<String, Object> output, String message) {
            super(ValidationStatus.FAIL, output, message)
        }
    }

    private static class Warn extends FieldValidationResult {

        private Warn(Map<String, Object> output, String message) {
            super(ValidationStatus.WARN, output, message)
        }
    }

    static FieldValidationResult merge(FieldValidationResult v1, FieldValidationResult v2) {
        // Groovy map plus builds a new map, and on duplicate keys the v2 value wins, e.g. [a:1] +
        // [a:2] gives [a:2].
        Map mergedOutput = v1.output + v2.output
        String mergedMessage = StringUtils.mergeStrings(v1.message, v2.message)

        if (v1.status == ValidationStatus.FAIL || v2.status == ValidationStatus.FAIL) {
            return FieldValidationResult.fail(mergedOutput, mergedMessage)
        } else if (v1.status == ValidationStatus.WARN || v2.status == ValidationStatus.WARN) {
            return FieldValidationResult.warn(mergedOutput, mergedMessage)
        }
        return FieldValidationResult.pass(mergedOutput, mergedMessage)
    }

    /**
     * Shorthand with an empty output map, so merging it contributes only its status and message.
     */
    static FieldValidationResult fail(String message) {
        fail([:], message)
    }

    static FieldValidationResult warn(String message) {
        warn([:], message)
    }
}
