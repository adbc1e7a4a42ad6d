/*
 * The example start: does the host's part (a database connection, a logger, a REST session and the
 * validation rules of the process script) and runs each interface against the host stand-in, whose
 * REST/XOG server and in-memory LDAP directory it starts itself. Input files are in example/data.
 */
import com.niku.union.security.UserSessionControllerFactory
import de.fenralia.clarity.logging.CommonLogger
import de.fenralia.interfaces.cmn.service.LookupService
import de.fenralia.interfaces.cmn.dto.enums.InterfaceOperationTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceSourceTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceStatusEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceTypeEnum
import de.fenralia.interfaces.io.dto.enums.FileSortingTypeEnum
import de.fenralia.interfaces.nmc.dto.enums.UserStatusEnum
import de.fenralia.interfaces.shared.res.ResourceInterfaceProcessor
import de.fenralia.interfaces.utils.rest.CommonRestUtils
import de.fenralia.interfaces.validation.FieldValidation
import de.fenralia.interfaces.validation.RowValidation
import de.fenralia.interfaces.validation.StagingValidation
import de.fenralia.interfaces.validation.utils.OutputFormatter
import de.fenralia.interfaces.validation.utils.ValidationRule
import groovy.sql.Sql
import host.HostServer
import host.HostSettings

import java.nio.file.Files
import java.nio.file.StandardCopyOption

static void copyInput(String name, String directory) {
    File input = new File("target/interfaces/$directory/input")
    input.mkdirs()
    Files.copy(new File("example/data/$name").toPath(), new File(input, name).toPath(), StandardCopyOption.REPLACE_EXISTING)
}

static void validate(def processor, List<FieldValidation> fieldValidations) {
    def ctx = processor.ctx
    RowValidation rowValidation = new RowValidation(ctx.stagingObjectService.subobjectAttrApiToAttrMap, ctx.stgAttrApiToStgToTgtInstanceMap, fieldValidations)
    println "validation: " + new StagingValidation(ctx, ctx.log, true).validate(rowValidation, InterfaceStatusEnum.IMPORTED_INTO_STAGING,
            InterfaceStatusEnum.VALIDATED, InterfaceStatusEnum.FAILED, InterfaceStatusEnum.WARNING, InterfaceStatusEnum.VALIDATED)
}

HostServer hostServer = HostServer.start()
Sql sql = HostSettings.openSql()
CommonLogger log = new CommonLogger()
CommonRestUtils restUtils = new CommonRestUtils('admin', log, null, sql.connection)
LookupService lookups = new LookupService(sql)
Closure lookupId = { String lookupType, String searchField, String value ->
    OutputFormatter.asDynamicLookupValue(restUtils.securityIdentifier, lookups, lookupType, [:], [searchField], value) }
try {
    // Resource interface from CSV files: new users are created with their resources
    copyInput('resources_20261201.csv', 'resources')
    def resources = new ResourceInterfaceProcessor(sql.connection, restUtils, log, InterfaceTypeEnum.RESOURCE, InterfaceSourceTypeEnum.CSV, 'RES_CSV')
    println "resource CSV import: " + resources.importSrcDataIntoStg(FileSortingTypeEnum.DATE_IN_FILE_NAME, false)
    Closure<List<FieldValidation>> resourceRules = { ResourceInterfaceProcessor processor -> [
            new FieldValidation(['z_user_name_cl'], 'z_user_name_cl', [ValidationRule.&isNotEmpty], OutputFormatter.&asTrimmed),
            new FieldValidation(['z_email_cl'], 'z_email_cl', [ValidationRule.&isEmailAddress], OutputFormatter.&asIs),
            new FieldValidation(['z_active_src'], 'z_is_active_cl', [ValidationRule.&isBoolean], OutputFormatter.&asBoolean),
            new FieldValidation(['z_active_src'], 'z_user_status_cl', [ValidationRule.&isBoolean],
                    OutputFormatter.&asCondition.curry({ it == '1' }, UserStatusEnum.ACTIVE.id, UserStatusEnum.INACTIVE.id)),
            new FieldValidation(['z_availability_src'], 'z_availability_cl', [ValidationRule.&isNumber], OutputFormatter.&asNumber),
            new FieldValidation(['z_groups_src'], 'z_groups_cl', [], OutputFormatter.&asGroupDbIds.curry(processor.defaultGroups, processor.relevantGroupsMap, ',')),
            new FieldValidation(['z_user_name_cl'], 'z_user_id', [], lookupId.curry('Z_ITD_USERS', 'user_name')),
            new FieldValidation(['z_res_code_cl'], 'z_res_id', [], lookupId.curry('Z_ITD_RESOURCES', 'unique_name')),
            new FieldValidation(['z_user_name_cl', 'z_active_src'], 'z_operation_type', [], { String userName, String active ->
                (active == '0' ? InterfaceOperationTypeEnum.DEACTIVATE : userName && lookupId('Z_ITD_USERS', 'user_name', userName) ? InterfaceOperationTypeEnum.UPDATE : InterfaceOperationTypeEnum.CREATE).id })]
    }
    validate(resources, resourceRules(resources))
    println "discarded duplicates: " + resources.ctx.stagingObjectService.discardDuplicateResourceStagingRecords()
    [InterfaceStatusEnum.VALIDATED, InterfaceStatusEnum.WARNING].each { InterfaceStatusEnum status ->
        println "create users ($status): " + resources.createUsers(status)
        println "update new labor resources ($status): " + resources.updateNewLaborResources(status)
    }
    println "resources closed: " + resources.close()
} finally {
    restUtils.cleanSession()
    sql.close()
    hostServer.stop()
}
