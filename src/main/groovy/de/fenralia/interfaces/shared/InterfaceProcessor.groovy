/*
 * Serves as the base for one interface run that moves source data into staging. The constructor
 * checks that a config code or a master instance id is given and that the subclass supports the
 * requested interface and source type, stamps the start time and builds the InterfaceContext
 * shared by all later calls. Callers then use an importSrcDataIntoStg overload (CSV files or an
 * attachment, or a REST JSON string) and finish with close, which records the run duration and
 * clears session and static state.
 */
package de.fenralia.interfaces.shared

import de.fenralia.interfaces.cmn.dto.enums.InterfaceSourceTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceTypeEnum
import de.fenralia.interfaces.io.dto.enums.FileSortingTypeEnum
import de.fenralia.interfaces.shared.io.CSVFileImporter
import de.fenralia.interfaces.utils.SharedUtils
import de.fenralia.interfaces.utils.rest.CommonRestUtils
import de.fenralia.interfaces.utils.rest.JsonUtils
import de.fenralia.interfaces.utils.rest.dto.RestImporter

import groovy.time.TimeCategory
import groovy.time.TimeDuration

import java.sql.Connection

abstract class InterfaceProcessor {
    /**
     * Set in the constructor; close subtracts it from the current time to get the run duration.
     */
    private Date interfaceStartDate
    InterfaceContext ctx
    def log

    InterfaceProcessor(Connection connection, CommonRestUtils restUtils, def log, InterfaceTypeEnum interfaceType, InterfaceSourceTypeEnum interfaceSourceType, String configInstanceCode = null, Integer masterInstanceDbId = null) {
        // Groovy truth applies, so an empty string and an id of 0 both count as missing.
        if (!configInstanceCode && !masterInstanceDbId) {
            throw new Exception(
                'A valid value is required: ' +
                    'Please provide a non-null value for either configInstanceCode, masterInstanceDbId, or both.'
            )
        }

        this.interfaceStartDate = new Date()
        // These checks call subclass getters while the superclass constructor is still running, so
        // the overrides must not rely on fields the subclass sets in its own constructor; the same
        // holds for stagingSubObjectCode below.
        validateInterfaceType(interfaceType)
        validateInterfaceSourceType(interfaceSourceType)

        ctx = new InterfaceContext(connection, restUtils, log, interfaceType, interfaceSourceType, configInstanceCode, masterInstanceDbId, stagingSubObjectCode)
        this.log = log
    }

    abstract List<InterfaceTypeEnum> getSupportedInterfaceTypes()

    abstract List<InterfaceSourceTypeEnum> getSupportedInterfaceSourceTypes()

    abstract String getStagingSubObjectCode()

    void validateInterfaceType(InterfaceTypeEnum type) {
        if (!supportedInterfaceTypes.contains(type)) {
            throw new Exception("Invalid Interface Type $type. Supported Interface Type(s) is/are $supportedInterfaceTypes")
        }
    }

    void validateInterfaceSourceType(InterfaceSourceTypeEnum type) {
        if (!supportedInterfaceSourceTypes.contains(type)) {
            throw new Exception("Invalid Interface Source Type $type. Supported Interface Type(s) is/are $supportedInterfaceSourceTypes")
        }
    }

    String close() {
        // The duration is stored only when the context knows both the master object code and the
        // master instance id.
        if (ctx?.masterObjectCode && ctx.masterInstanceDbId) {
            TimeDuration duration = TimeCategory.minus(new Date(), interfaceStartDate)
            ctx.stagingObjectService.odfDatabaseUtils.setRecordDuration(ctx.masterObjectCode, ctx.masterInstanceDbId, duration)
        }
        ctx.restUtils?.cleanSession()
        // Resets the static map so a later run in the same JVM starts empty.
        SharedUtils.VIRTUAL_API_ANNOTATED_PROPERTIES = [:]
    }

    List<Integer> importSrcDataIntoStg(FileSortingTypeEnum fileSortingType, Boolean importFromAttachment) {
        // Only CSV sources import here; other source types get an empty list. With an attachment,
        // the single result of processAttachment is wrapped in a list; otherwise processFiles
        // reads the files in the given sorting order.
        if (ctx.interfaceSourceType == InterfaceSourceTypeEnum.CSV) {
            CSVFileImporter csvFileImporter = new CSVFileImporter(ctx.configInstance, log, importFromAttachment)
            return importFromAttachment ? [csvFileImporter.processAttachment(ctx)] : csvFileImporter.processFiles(ctx, fileSortingType)
        } else {
            return []
        }
    }

    Integer importSrcDataIntoStg(String jsonString, Class targetClass) {
        // Only REST sources import here; the JSON is parsed and flattened against targetClass into
        // records, which are then staged under the given master instance or, as readFromLDAP does,
        // a new one. The master instance id is returned, or null for other source types.
        if (ctx.interfaceSourceType == InterfaceSourceTypeEnum.REST) {
            ctx.masterInstanceDbId = ctx.masterInstanceDbId ?: ctx.stagingObjectService.createMasterObjectInstance(ctx.interfaceType, ctx.interfaceSourceType, null, false)
            List flattenJsonData = JsonUtils.parseAndFlattenJson(jsonString, targetClass)
            RestImporter.importRecordsIntoStg(ctx, flattenJsonData)
            return ctx.masterInstanceDbId
        } else {
            return null
        }
    }
}
