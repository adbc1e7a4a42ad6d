/*
 * Builds, for one target type, lookups that link the target class's API-annotated properties to
 * staging attributes. The constructor takes the context's staging-to-target mappings for that type
 * and keys them by target property name. It then derives a map from target API alias to staging
 * API alias, and subclasses use these maps together with the REST helper.
 */
package de.fenralia.interfaces.shared.service

import de.fenralia.interfaces.cmn.dto.enums.InterfaceTargetTypeEnum
import de.fenralia.interfaces.odf.dto.StgToTgt
import de.fenralia.interfaces.shared.InterfaceContext
import de.fenralia.interfaces.shared.dto.ClassProperty
import de.fenralia.interfaces.utils.SharedUtils
import de.fenralia.interfaces.utils.rest.EntityRestUtils

abstract class TargetService {

    EntityRestUtils entityRestUtils
    List<ClassProperty> tgtClassProperties = []
    Map<String, StgToTgt> tgtClassVarToStgToTgtInstanceMap = [:]
    Map<String, String> tgtAttrApiToStgAttrApi = [:]

    /**
     * Leaves entityRestUtils null and all three lookups empty.
     */
    TargetService() {}

    TargetService(InterfaceContext ctx, InterfaceTargetTypeEnum tgtType) {
        this.entityRestUtils = new EntityRestUtils(ctx.restUtils, ctx.stagingObjectService)

        // Filled first because both maps built next look up these properties, one by API alias and
        // the other by name.
        this.tgtClassProperties = SharedUtils.getApiAnnotatedClassProperties(tgtType.targetClass)
        // maps the target class variable name to the staging-to-target mapping that fills it
        this.tgtClassVarToStgToTgtInstanceMap = ctx.tgtTypeToStgAttrApiToStgToTgtInstanceMap.get(tgtType).values().findAll{it.tgtAttrApi}.collectEntries{ StgToTgt stgToTgt -> [tgtClassProperties.find{ it.apiAlias == stgToTgt.tgtAttrApi}.name, stgToTgt] }

        // keeps only target attributes that have a staging attribute assigned
        this.tgtAttrApiToStgAttrApi = tgtClassProperties.collectEntries{ ClassProperty classProperty ->
            [classProperty.apiAlias, tgtClassVarToStgToTgtInstanceMap.get(classProperty.name)?.stgAttrApi]
        }?.findAll{k, v -> v}
    }

}
