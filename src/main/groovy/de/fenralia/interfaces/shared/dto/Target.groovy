/*
 * Builds the outgoing request body for a target DTO. A map of staging-to-target mappings, keyed by
 * property name, is first narrowed by request type. Each remaining property's current value is
 * then read from this object and keyed by its API alias, with Date values formatted as REST
 * strings. An optional whitelist trims the keys, and the sanitizePayload hook gets the last word.
 */
package de.fenralia.interfaces.shared.dto

import de.fenralia.interfaces.odf.dto.StgToTgt
import de.fenralia.interfaces.odf.dto.enums.UpdateTypeEnum
import de.fenralia.interfaces.utils.DateUtils

abstract class Target extends Entity {
    // This function will send out already filtered Payload to be sent out
    // implement more sanitization to payload in sanitizePayload Method
    Map<String, Object> preparePayload(String requestType, Map<String, StgToTgt> tgtClassVarToStgToTgtInstanceMap, List<String> includeOnly = [], Object... args) {

        // Map keys must be property names on this object, since each value is read dynamically
        // through this."$tgtClassVar". The matching ClassProperty supplies the output key, so if
        // two properties share an apiAlias only the later one is kept.
        Map payload = getTgtClassVarToStgToTgtInstanceMap(requestType, tgtClassVarToStgToTgtInstanceMap)
                .collectEntries { String tgtClassVar, StgToTgt stgToTgt ->
                    ClassProperty classProperty = apiAnnotatedFieldsList.find { it.name == tgtClassVar }
                    def value = classProperty.dataType == Date
                            ? DateUtils.formatDateToRestFormattedString(this."$tgtClassVar")
                            : this."$tgtClassVar"
                    [classProperty.apiAlias, value]
                }

        // An empty includeOnly list is false in Groovy, so by default nothing is dropped. When a
        // list is given, '_internalId' is kept even if it is not listed.
        if (includeOnly) {
            payload = payload.findAll { String apiAlias, Object value ->
                apiAlias == '_internalId' || apiAlias in includeOnly
            }
        }

        // The varargs are passed on unchanged, so subclasses can receive extra context.
        return sanitizePayload(payload, args)
    }

    // This function is to be overriden in custom DTO Classes to sanitized the preparedPayload for things like static Values and removing unwanted information
    Map<String, Object> sanitizePayload(Map<String, Object> payload, Object... args) {
        return payload
    }

    // This function will filter our tgtClassVarToStgToTgtInstanceMap depending on requestType and is used internally in preparePayload
    // Loops through tgtClassVarToStgToTgtInstanceMap and does the following:
    // [PUT] / [POST] for each stgToTgt:
    // if stgToTgt.includeInPUT / includeInPOST == YES: return true
    // if stgToTgt.includeInPUT / includeInPOST == IF_NOT_EMPTY && this.<tgtClassVar> != null: return true
    // else false
    // any other requestType returns the map unfiltered

    Map<String, StgToTgt> getTgtClassVarToStgToTgtInstanceMap(String requestType, Map<String, StgToTgt> tgtClassVarToStgToTgtInstanceMap) {

        // Example: for PUT, an entry whose includeInPUT is IF_NOT_EMPTY is dropped while its
        // property is null, and kept once it holds any value, even an empty string.
        switch (requestType) {
            case "PUT":
                return tgtClassVarToStgToTgtInstanceMap
                    .findAll { String tgtClassVar, StgToTgt stgToTgt ->
                        stgToTgt.includeInPUT == UpdateTypeEnum.YES ||
                        (stgToTgt.includeInPUT == UpdateTypeEnum.IF_NOT_EMPTY && this."$tgtClassVar" != null)
                    }
            case "POST":
                return tgtClassVarToStgToTgtInstanceMap
                    .findAll { String tgtClassVar, StgToTgt stgToTgt ->
                        stgToTgt.includeInPOST == UpdateTypeEnum.YES ||
                        (stgToTgt.includeInPOST == UpdateTypeEnum.IF_NOT_EMPTY && this."$tgtClassVar" != null)
                    }
            default:
                return tgtClassVarToStgToTgtInstanceMap
        }
    }
}
