/*
 * Binds field validations to attribute definitions and combines their per-field outcomes into one
 * result per row. The mapping constructor resolves each validation's codes against the attribute
 * map and copies warn-only and fallback settings from the output code's staging-to-target entry.
 * validateRow runs every validation and folds the results pairwise with
 * FieldValidationResult.merge.
 */
package de.fenralia.interfaces.validation

import de.fenralia.interfaces.odf.dto.OdfAttribute
import de.fenralia.interfaces.odf.dto.StgSubRecord
import de.fenralia.interfaces.odf.dto.StgToTgt
import de.fenralia.interfaces.validation.domain.FieldValidationResult

class RowValidation {
    List<FieldValidation> fieldValidations

    RowValidation(List<FieldValidation> fieldValidations) {
        this.fieldValidations = fieldValidations
    }

    RowValidation(Map<String, OdfAttribute> attributeMap, Map<String, StgToTgt> stgAttrApiToStgToTgtInstanceMap, List<FieldValidation> fieldValidations) {
        List invalidAttributeCodes = []
        // Validations whose outputField is already set are kept as they are, with no code checks.
        this.fieldValidations = fieldValidations.collect { FieldValidation fv ->
            if (fv.outputField /* this already contains the OdfAttribute */) {
                return fv
            }
            // codes missing from the attributes, plus output codes without a staging-to-target mapping
            List invalidCodes = (fv.inputFieldsCodes + [fv.outputFieldCode]).findAll { !attributeMap.containsKey(it) } + [fv.outputFieldCode].findAll { !stgAttrApiToStgToTgtInstanceMap.containsKey(it) }
            if (invalidCodes) {
                invalidAttributeCodes = invalidAttributeCodes + invalidCodes
                // Returning null lets findAll drop this entry, while its codes are gathered so
                // that one exception reports every bad code.
                return null
            }
            fv.inputFields = fv.inputFieldsCodes.collect { String attributeCode -> attributeMap.get(attributeCode) }
            fv.outputField = attributeMap.get(fv.outputFieldCode)
            fv.onlyWarnOnInvalid = stgAttrApiToStgToTgtInstanceMap.get(fv.outputFieldCode).onlyWarnOnInvalid
            fv.fallbackValue = stgAttrApiToStgToTgtInstanceMap.get(fv.outputFieldCode).fallbackVal
            return fv
        }.findAll { it }
        if (invalidAttributeCodes) {
            throw new Exception("${invalidAttributeCodes.size()} invalid attribute(s) used in the validation: $invalidAttributeCodes")
        }
    }

    FieldValidationResult validateRow(StgSubRecord row) {
        // The list needs at least one validation, since Groovy's inject without a seed throws on
        // an empty list.
        return fieldValidations.collect { FieldValidation fv -> fv.validateField(row) }
                .inject({ FieldValidationResult fvr1, FieldValidationResult fvr2 -> FieldValidationResult.merge(fvr1, fvr2) })
    }
}
