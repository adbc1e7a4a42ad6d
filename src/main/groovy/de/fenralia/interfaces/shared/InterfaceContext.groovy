/*
 * Builds the shared state for one interface run: a Groovy Sql over the given connection, the
 * checked configuration instance, an optional staging master instance, and lookup maps from source
 * keys and staging attribute API names to their mapping rows. The constructor stores its
 * arguments, then init loads and validates the configuration, initializes static lookup enums,
 * adds subobject attributes to StgSubRecord, and reads the active source-to-staging and
 * staging-to-target rows. Services created here are handed this context, so each step relies on
 * fields set by the steps before it. CACHED_DYNAMIC_LOOKUPS is static, so every context shares it.
 */
package de.fenralia.interfaces.shared

import de.fenralia.interfaces.cmn.dto.DynamicLookup
import de.fenralia.interfaces.cmn.dto.enums.InterfaceSourceTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceTargetTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceTypeEnum
import de.fenralia.interfaces.cmn.service.LookupService
import de.fenralia.interfaces.odf.dto.ConfigInstance
import de.fenralia.interfaces.odf.dto.OdfObject
import de.fenralia.interfaces.odf.dto.SrcToStg
import de.fenralia.interfaces.odf.dto.StgMasterInstance
import de.fenralia.interfaces.odf.dto.StgSubRecord
import de.fenralia.interfaces.odf.dto.StgToTgt
import de.fenralia.interfaces.odf.service.StagingObjectService
import de.fenralia.interfaces.odf.service.StgSubRecordService
import de.fenralia.interfaces.utils.SharedUtils
import de.fenralia.interfaces.utils.rest.CommonRestUtils
import groovy.sql.Sql
import java.sql.Connection

class InterfaceContext {
    public InterfaceTypeEnum interfaceType
    public InterfaceSourceTypeEnum interfaceSourceType
    public Sql sql
    public CommonRestUtils restUtils
    public log
    public OdfObject configObject
    public ConfigInstance configInstance
    /**
     * Replaced as a whole by setSrcKeyToSrcToStgInstanceMap with the map that stagingObjectService
     * builds from the active rows.
     */
    public Map<Object, SrcToStg> srcKeyToSrcToStgInstanceMap = [:]
    public Map<String, StgToTgt> stgAttrApiToStgToTgtInstanceMap = [:]
    /**
     * Inner maps are keyed by stgAttrApi, so a row appears under its own target type only.
     */
    public Map<InterfaceTargetTypeEnum, Map<String, StgToTgt>> tgtTypeToStgAttrApiToStgToTgtInstanceMap = [:]
    public StagingObjectService stagingObjectService
    public String masterObjectCode = InterfaceConstant.STAGING_OBJECT_CODE
    public String stagingSubObjectCode
    public StgMasterInstance stgMasterInstance
    /**
     * Groovy truth applies where this is read, so null and 0 both mean no master instance is
     * fetched.
     */
    public Integer masterInstanceDbId

    public StgSubRecordService stgSubRecordService

    /**
     * Static, so entries outlive any single context, and nothing in this class clears them.
     */
    public static Map<String, DynamicLookup> CACHED_DYNAMIC_LOOKUPS = [:]

    InterfaceContext(Connection connection, CommonRestUtils restUtils, log,
                     InterfaceTypeEnum interfaceType, InterfaceSourceTypeEnum interfaceSourceType,
                     String configInstanceCode, Integer masterInstanceDbId, String stagingSubObjectCode) {
        this.log = log
        this.interfaceType = interfaceType
        this.interfaceSourceType = interfaceSourceType
        this.sql = new Sql(connection)
        this.restUtils = restUtils
        this.masterInstanceDbId = masterInstanceDbId
        this.stagingSubObjectCode = stagingSubObjectCode
        // Called last so that the connection, restUtils and the type fields are set before
        // services receive this context.
        init(configInstanceCode)
    }

    public void init(String configInstanceCode) {
        // The enum ids come first: the config instance is read and checked by them.
        LookupService lookupService = new LookupService(sql)
        InterfaceConstant.STATIC_LOOKUP_ENUMS_TO_INITIALIZE.each { Class it -> lookupService.initStaticLookupEnum(it) }
        initConfigInstance(configInstanceCode)

        // Start with an empty Map of VIRTUAL API annotated properties
        SharedUtils.VIRTUAL_API_ANNOTATED_PROPERTIES = [:]
        // Needs configInstance and stagingObjectService, so it must run after initConfigInstance.
        addPropertiesToStgSubRecordClass()
        stgSubRecordService = new StgSubRecordService(this)
        // Both mapping reads resolve staging attributes through stagingObjectService and use
        // configInstance, which are set by this point.
        setSrcKeyToSrcToStgInstanceMap()
        setStgAttrApiToStgToTgtInstanceMap()

    }

    public void initConfigInstance(String configInstanceCode) {
        // Created first because its odfDatabaseUtils and masterObject are used for every lookup
        // below.
        stagingObjectService = new StagingObjectService(this)
        configObject = stagingObjectService.odfDatabaseUtils.getOdfObject(InterfaceConstant.CONFIG_OBJECT_CODE)
        if (masterInstanceDbId) {
            stgMasterInstance = restUtils.getStgMasterInstance(stagingObjectService.masterObject.apiAlias, masterInstanceDbId)
        }
        // An empty or null configInstanceCode falls back to the code stored on the master
        // instance.
        Integer configInstanceDbId = stagingObjectService.odfDatabaseUtils.getInstanceDbId(InterfaceConstant.CONFIG_OBJECT_CODE,
                configInstanceCode ?: stgMasterInstance.configInstanceCode)
        // A null header count becomes 1, but an explicit 0 is kept because the check is against
        // null only. A null or empty delimiter becomes ";".
        configInstance = restUtils.getConfigInstance(configObject.apiAlias, configInstanceDbId).with {
            it.numberOfHeaderLines = it.numberOfHeaderLines == null ? 1 : it.numberOfHeaderLines
            it.csvDelimiter = it.csvDelimiter ?: ";"
            it
        }
        // Types are compared by id. A configuration with no type set is rejected as well.
        if (!configInstance.interfaceType || configInstance.interfaceType.id != interfaceType.id)
            throw new Exception("Configuration Instance (${configInstance.code}) belongs to different Interface Type (${configInstance.interfaceType}) " +
                    "whereas Current Interface is running for ${interfaceType} (${interfaceType.id}) Interface Type.")

        if (!configInstance.interfaceSourceType || configInstance.interfaceSourceType.id != interfaceSourceType.id)
            throw new Exception("Configuration Instance (${configInstance.code}) belongs to different Interface Source Type (${configInstance.interfaceSourceType}) " +
                    "whereas Current Interface is running for ${interfaceSourceType} (${interfaceSourceType.id}) Interface Source Type.")
    }

    /**
     * Returns the added properties. For example, if the subobject has attributes a, b and c, and
     * StgSubRecord already declares a, only b and c are added.
     */
    public List<String> addPropertiesToStgSubRecordClass() {
        List stgSubobjectAttributes = restUtils.getAttributes(stagingObjectService.subobject, configInstance.defaultBatchSize)
        List stgSubobjectClassProperties = new StgSubRecord().apiAnnotatedFieldsList
        List attributesToIncludeInStgSubobjectClass = stgSubobjectAttributes.findAll { !stgSubobjectClassProperties.apiAlias.contains(it.apiAlias) }
        List customProperties = SharedUtils.addPropertiesToClass(StgSubRecord, attributesToIncludeInStgSubobjectClass)
        log?.info("${customProperties.size()} Custom Property/Properties added to the \"StgSubRecord\" Class: \"${customProperties}\"")
        customProperties
    }

    public void setSrcKeyToSrcToStgInstanceMap() {
        // Reads only rows with z_active = true from this configuration's SrcToStg subobject, in
        // batches of batchSizeToGetInstances.
        List srcToStgInstances = restUtils.getSubobjectInstances(SrcToStg.class, this.configObject.apiAlias,
                this.configInstance._internalId,
                this.configObject.subObjects.find { it.code == InterfaceConstant.CONFIG_SUBOBJECT_CODE_SRC_TO_STG }.apiAlias,
                "z_active = true", new SrcToStg().apiAnnotatedFields, this.configInstance.batchSizeToGetInstances).results

        // Rows without stgAttrApi are left unresolved. An API name that is not in the subobject
        // map resolves to null.
        srcToStgInstances.findAll { it.stgAttrApi }.each {
            it.stgAttr = this.stagingObjectService.subobjectAttrApiToAttrMap.get(it.stgAttrApi)
        }

        this.srcKeyToSrcToStgInstanceMap = this.stagingObjectService.readSourceKeyToFieldPropertiesMap(srcToStgInstances)
    }

    public void setStgAttrApiToStgToTgtInstanceMap() {
        List stgToTgtInstances = restUtils.getSubobjectInstances(StgToTgt.class, this.configObject.apiAlias,
                this.configInstance._internalId,
                this.configObject.subObjects.find { it.code == InterfaceConstant.CONFIG_SUBOBJECT_CODE_STG_TO_TGT }.apiAlias,
                "z_active = true", new StgToTgt().apiAnnotatedFields, this.configInstance.batchSizeToGetInstances).results

        stgToTgtInstances.findAll { it.stgAttrApi }.each {
            it.stgAttr = this.stagingObjectService.subobjectAttrApiToAttrMap.get(it.stgAttrApi)
        }

        // Rows without stgAttrApi are left out. If two rows share a stgAttrApi, the later one
        // wins.
        stgAttrApiToStgToTgtInstanceMap = stgToTgtInstances.findAll { it.stgAttrApi }.collectEntries { [it.stgAttrApi, it] }
        // For example, rows (A, X), (B, X) and (C, Y), given as (stgAttrApi, tgtType), become {X:
        // {A, B}, Y: {C}}.
        tgtTypeToStgAttrApiToStgToTgtInstanceMap = stgToTgtInstances.findAll { it.stgAttrApi }.groupBy {
            it.tgtType
        }.collectEntries { k, v -> [k, v.collectEntries { [it.stgAttrApi, it] }] }
    }
}
