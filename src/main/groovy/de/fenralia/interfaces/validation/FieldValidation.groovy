/*
 * Validates one output field of a staging sub-record from a list of input fields. The input values
 * are read from the row and passed to every rule closure, and the resulting validations are folded
 * into one outcome. A non-passing outcome becomes a warning, optionally carrying a fallback value,
 * or a failure. Its message is rendered as a template over the attribute labels and values. A
 * passing outcome formats the inputs into the output value, writes it onto the row and reports it.
 */
package de.fenralia.interfaces.validation

import de.fenralia.interfaces.odf.dto.OdfAttribute
import de.fenralia.interfaces.odf.dto.StgSubRecord
import de.fenralia.interfaces.validation.domain.FieldValidationResult
import de.fenralia.interfaces.validation.domain.Validation
import de.fenralia.interfaces.validation.domain.enums.ValidationStatus
import groovy.text.SimpleTemplateEngine

class FieldValidation {
  List<String> inputFieldsCodes
  String outputFieldCode
  List<OdfAttribute> inputFields
  OdfAttribute outputField
  List<Closure> validationRules
  Closure outputFormatter
  /**
   * Defaults to false, and the code-based constructor never sets it.
   */
  Boolean onlyWarnOnInvalid = false
  String fallbackValue

  FieldValidation(List<OdfAttribute> inputFields, OdfAttribute outputField,
                  List<Closure> validationRules, Closure outputFormatter, Boolean onlyWarnOnInvalid, String fallbackValue) {
    this.inputFieldsCodes = inputFields.collect { it.code }
    this.outputFieldCode = outputField.code
    this.inputFields = inputFields
    this.outputField = outputField
    this.validationRules = validationRules
    this.outputFormatter = outputFormatter
    this.onlyWarnOnInvalid = onlyWarnOnInvalid
    this.fallbackValue = fallbackValue

    // These checks run after the fields are assigned, so construction throws rather than returning
    // an object without an output field or formatter.
    if (!outputField) {
      throw new Exception("No or invalid outputField is passed in FieldValidation.")
    }
    if (!outputFormatter) {
      throw new Exception("No or invalid outputFormatter is passed in FieldValidation.")
    }
  }

  FieldValidation(List<String> inputFieldsCodes, String outputFieldCode, List<Closure> validationRules, Closure outputFormatter) {
    this.inputFieldsCodes = inputFieldsCodes
    this.outputFieldCode = outputFieldCode
    this.validationRules = validationRules
    this.outputFormatter = outputFormatter

    if (!outputFieldCode) {
      throw new Exception("No or invalid outputFieldCode is passed in FieldValidation.")
    }
    if (!outputFormatter) {
      throw new Exception("No or invalid outputFormatter is passed in FieldValidation.")
    }
  }

  FieldValidation(List<OdfAttribute> inputFields, OdfAttribute outputField,
                  List<Closure> validationRules, Closure outputFormatter, String fallbackValue) {
    // Delegates with onlyWarnOnInvalid false, so non-warning failures stay failures.
    this(inputFields, outputField, validationRules, outputFormatter, false, fallbackValue)
  }

  FieldValidationResult validateField(StgSubRecord row) {
    String attributeNamesAndCodes = inputFields.collect { OdfAttribute attribute -> "${attribute.name} (${attribute.code})" }.join(", ")

    try {
      // Values are read by apiAlias in inputFields order, which is also the positional order in
      // which each rule and the formatter receive them through the spread.
      List inputValues = inputFields.collect { OdfAttribute attribute -> row.getProperty(attribute.apiAlias) }

      // every rule's outcome is merged into a single validation, starting from a valid one
      Validation mergedValidation = validationRules
          .collect { Closure rule -> rule(*inputValues) as Validation }
          .inject(Validation.valid()) {
            // The fold starts from Validation.valid(), so an empty rule list yields that value
            // unchanged.
            Validation validation1, Validation validation2 -> Validation.merge(validation1, validation2)
          }

      if (mergedValidation.status != ValidationStatus.PASS) {
        // For example, inputs "Name (n1)" and "Age (a1)" with values Bob and 7 bind attribute to
        // "Name (n1), Age (a1)" and value to "Bob, 7".
        String message = new SimpleTemplateEngine().createTemplate(mergedValidation.message).make([
            attribute: attributeNamesAndCodes ,
            value: inputValues.join(", ")
        ]).toString()

        if (mergedValidation.status == ValidationStatus.WARN || this.onlyWarnOnInvalid) {
          // The fallback is included only when it is non-empty by Groovy truth, and the row itself
          // is left unchanged.
          return FieldValidationResult.warn(fallbackValue ? [(outputField.apiAlias): fallbackValue
          ] : [:], message)
        } else  {
          return FieldValidationResult.fail(message)
        }
      }

      def value = outputFormatter(*inputValues)
      // A null formatted value is not written to the row but is still reported in the pass map.
      if (value != null) {
        row.setProperty(outputField.apiAlias, value)
      }

      return FieldValidationResult.pass([(outputField.apiAlias): value])

    } catch (Exception exception) {
      // An exception from reading, a rule, the template or the formatter is returned as a failure
      // instead of propagating.
      return FieldValidationResult.fail("Exception occurred while validating ${attributeNamesAndCodes} fields: ${exception.asString()}")
    }
  }
}
