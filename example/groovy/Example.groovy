/*
 * The example start: does the host's part (a database connection, a logger, a REST session and the
 * validation rules of the process script) and runs each interface against the host stand-in, whose
 * REST/XOG server and in-memory LDAP directory it starts itself. Input files are in example/data.
 */
import com.niku.union.security.SecurityIdentifier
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
import com.unboundid.ldap.listener.InMemoryDirectoryServer
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig
import com.unboundid.ldap.listener.InMemoryListenerConfig
import com.unboundid.ldap.sdk.SearchRequest
import com.unboundid.ldap.sdk.SearchScope
import de.fenralia.interfaces.ldap.dto.LDAPProperties
import de.fenralia.interfaces.ldap.service.LDAPService
import de.fenralia.interfaces.shared.annotation.ApiAlias
import de.fenralia.interfaces.shared.dto.Entity
import de.fenralia.clarity.xog.ITDXogClient
import de.fenralia.interfaces.shared.dept.DepartmentInterfaceProcessor
import de.fenralia.interfaces.utils.xog.XogUtils
import de.fenralia.interfaces.validation.domain.Validation
import de.fenralia.interfaces.shared.actuals.ActualsInterfaceProcessor
import groovy.sql.Sql
import host.HostServer
import host.HostSettings

import java.math.RoundingMode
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

static void processResources(ResourceInterfaceProcessor processor, Closure<List<FieldValidation>> rules) {
    validate(processor, rules(processor))
    println "discarded duplicates: " + processor.ctx.stagingObjectService.discardDuplicateResourceStagingRecords()
    [InterfaceStatusEnum.VALIDATED, InterfaceStatusEnum.WARNING].each { InterfaceStatusEnum status ->
        println "create users ($status): " + processor.createUsers(status)
        println "update new labor resources ($status): " + processor.updateNewLaborResources(status)
        println "update users ($status): " + processor.updateUsers(status)
        println "update existing labor resources ($status): " + processor.updateExistingLaborResources(status)
        println "deactivate users ($status): " + processor.deactivateUsers(status)
        println "deactivate labor resources ($status): " + processor.deactivateLaborResources(status)
    }
}

// the process script's class for the users in a REST JSON source
class UsersJson extends Entity {
    @ApiAlias('users')
    List users
}

// the process script's class for the departments in a REST JSON source
class DepartmentsJson extends Entity {
    @ApiAlias('departments')
    List departments
}

// the process script's class for the actuals in a REST JSON source
class ActualsJson extends Entity {
    @ApiAlias('actuals')
    List actuals
}

HostServer hostServer = HostServer.start()
Sql sql = HostSettings.openSql()
CommonLogger log = new CommonLogger()
// each processor's close ends the session of its REST utilities, so every run opens its own
Closure<CommonRestUtils> restUtils = { new CommonRestUtils('admin', log, null, sql.connection) }
SecurityIdentifier securityIdentifier = UserSessionControllerFactory.instance.init('admin')
LookupService lookups = new LookupService(sql)
Closure lookupId = { String lookupType, String searchField, String value ->
    OutputFormatter.asDynamicLookupValue(securityIdentifier, lookups, lookupType, [:], [searchField], value) }
try {
    // Resource interface from CSV files: new users are created with their resources
    copyInput('resources_20261201.csv', 'resources')
    def resources = new ResourceInterfaceProcessor(sql.connection, restUtils(), log, InterfaceTypeEnum.RESOURCE, InterfaceSourceTypeEnum.CSV, 'RES_CSV')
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
    processResources(resources, resourceRules)
    // as a user of the host would: a new staging master with the next file attached to it
    Integer attachmentMasterDbId = resources.ctx.stagingObjectService.createMasterObjectInstance(InterfaceTypeEnum.RESOURCE, InterfaceSourceTypeEnum.CSV,
            new File('example/data/resources_20261202.csv'), true)
    println "resources closed: " + resources.close()

    // Resource interface from the file attached to a staging master
    def attachment = new ResourceInterfaceProcessor(sql.connection, restUtils(), log, InterfaceTypeEnum.RESOURCE, InterfaceSourceTypeEnum.CSV, null, attachmentMasterDbId)
    println "resource attachment import: " + attachment.importSrcDataIntoStg(null, true)
    processResources(attachment, resourceRules)
    attachment.close()

    // Resource interface from REST JSON: one user changes, one leaves, one is new
    def restResources = new ResourceInterfaceProcessor(sql.connection, restUtils(), log, InterfaceTypeEnum.RESOURCE, InterfaceSourceTypeEnum.REST, 'RES_REST')
    println "resource REST import: " + restResources.importSrcDataIntoStg(new File('example/data/users.json').text, UsersJson)
    processResources(restResources, resourceRules)
    restResources.close()

    // Resource interface from LDAP: users that the directory no longer holds are staged to be deactivated
    InMemoryDirectoryServerConfig ldapConfig = new InMemoryDirectoryServerConfig('dc=example,dc=com')
    ldapConfig.listenerConfigs = [InMemoryListenerConfig.createLDAPConfig('ldap', Integer.getInteger('ldap.port', 10389))]
    InMemoryDirectoryServer ldapServer = new InMemoryDirectoryServer(ldapConfig)
    ldapServer.importFromLDIF(true, 'example/data/users.ldif')
    ldapServer.startListening()
    LDAPService ldapService = new LDAPService(new LDAPProperties(hostname: 'ldap://localhost', port: ldapServer.listenPort as String))
    ldapService.establishConnection()
    def ldapResources = new ResourceInterfaceProcessor(sql.connection, restUtils(), log, InterfaceTypeEnum.RESOURCE, InterfaceSourceTypeEnum.LDAP, 'RES_LDAP')
    println "resource LDAP import: " + ldapResources.readFromLDAP(ldapService, new SearchRequest('ou=people,dc=example,dc=com', SearchScope.ONE, '(objectClass=inetOrgPerson)'))
    ldapService.closeConnection()
    ldapServer.shutDown(true)
    processResources(ldapResources, resourceRules)
    println "staging records for missing users: " + ldapResources.createStagingRecordsForMissingUsers(InterfaceOperationTypeEnum.DEACTIVATE)
    // the staged copies of the missing users get the inactive values
    RowValidation deactivation = new RowValidation(ldapResources.ctx.stagingObjectService.subobjectAttrApiToAttrMap, ldapResources.ctx.stgAttrApiToStgToTgtInstanceMap, [
            new FieldValidation(['z_user_name_cl'], 'z_user_status_cl', [], { UserStatusEnum.INACTIVE.id }),
            new FieldValidation(['z_user_name_cl'], 'z_is_active_cl', [], { false })])
    println "deactivation values: " + new StagingValidation('Deactivation', ldapResources.ctx, log).validate(deactivation, InterfaceStatusEnum.VALIDATED,
            InterfaceStatusEnum.VALIDATED, InterfaceStatusEnum.FAILED, InterfaceStatusEnum.WARNING, InterfaceStatusEnum.VALIDATED)
    [InterfaceStatusEnum.VALIDATED, InterfaceStatusEnum.WARNING].each { InterfaceStatusEnum status ->
        println "deactivate users ($status): " + ldapResources.deactivateUsers(status)
        println "deactivate labor resources ($status): " + ldapResources.deactivateLaborResources(status)
    }
    ldapResources.close()

    // Department interface from CSV files and from REST JSON, written through XOG
    Closure<List<FieldValidation>> departmentRules = { DepartmentInterfaceProcessor processor -> [
            new FieldValidation(['z_dept_code_cl'], 'z_dept_code_cl', [ValidationRule.&isNotEmpty], OutputFormatter.&asTrimmed),
            new FieldValidation(['z_dept_name_cl'], 'z_dept_name_cl', [ValidationRule.&isNotEmpty], OutputFormatter.&asTrimmed),
            new FieldValidation(['z_active_src'], 'z_is_active_cl', [ValidationRule.&isBoolean], OutputFormatter.&asBoolean),
            new FieldValidation(['z_manager_src'], 'z_manager_cl', [{ String manager -> manager ? ValidationRule.isValidDynamicLookupValue(securityIdentifier, lookups, 'Z_ITD_USERS', [:], ['user_name'], manager) : Validation.valid() }],
                    { String manager -> manager ? lookupId('Z_ITD_USERS', 'user_name', manager) : null })]
    }
    ITDXogClient xogClient = XogUtils.setupXogClient(new Binding())
    [['DEPT_CSV', InterfaceSourceTypeEnum.CSV], ['DEPT_REST', InterfaceSourceTypeEnum.REST]].each { String configCode, InterfaceSourceTypeEnum sourceType ->
        def departments = new DepartmentInterfaceProcessor(sql.connection, restUtils(), xogClient, log, InterfaceTypeEnum.DEPARTMENT, sourceType, configCode)
        if (sourceType == InterfaceSourceTypeEnum.CSV) {
            copyInput('departments_20261201.csv', 'departments')
            println "department CSV import: " + departments.importSrcDataIntoStg(FileSortingTypeEnum.DATE_IN_FILE_NAME, false)
        } else {
            println "department REST import: " + departments.importSrcDataIntoStg(new File('example/data/departments.json').text, DepartmentsJson)
        }
        validate(departments, departmentRules(departments))
        def staging = departments.ctx.stagingObjectService
        println "duplicate codes: ${staging.discardDuplicateStgDeptCodes()}, duplicate names: ${staging.discardDuplicateStgDeptNames()}, " +
                "parent same as code: ${staging.discardStgDeptParentSameAsCode()}, below level 10: ${staging.discardDepartmentsBelowLevel10()}, " +
                "child set as parent: ${departments.markInvalidChildParentRelationship()}"
        if (sourceType == InterfaceSourceTypeEnum.REST) {
            println "staging records for missing departments: " + departments.createStagingRecordsForMissingDepartments()
        }
        println "staging records from departments: " + departments.updateStagingRecordsFromDepartment()
        def xogResult = departments.writeDepartments()
        println "write departments: ${xogResult.status} ${xogResult.msg}"
        departments.close()
    }

    // Actuals interface from CSV files and from REST JSON: tasks, transactions, posting and the remaining cost
    // rates are rounded to cents, so the posted cost can differ from the staged one
    Closure rate = { BigDecimal cost, String units ->
        BigDecimal quantity = units?.replace(',', '.')?.isBigDecimal() ? units.replace(',', '.').toBigDecimal() : 0
        (quantity ? cost / quantity : cost).setScale(2, RoundingMode.HALF_UP) }
    List<FieldValidation> actualsRules = [
            new FieldValidation(['z_date_src'], 'z_trans_date_cl', [ValidationRule.&isDate], OutputFormatter.&asDate.curry('dd.MM.uuuu')),
            new FieldValidation(['z_units_src'], 'z_delta_units_cl', [ValidationRule.&isNumber], OutputFormatter.&asNumber),
            new FieldValidation(['z_delta_cost_cl', 'z_units_src'], 'z_delta_costrate_cl', [], rate),
            new FieldValidation(['z_delta_cost_cl', 'z_units_src'], 'z_delta_billrate_cl', [], rate)]
    [['ACT_CSV', InterfaceSourceTypeEnum.CSV, 'T100'], ['ACT_REST', InterfaceSourceTypeEnum.REST, 'T200']].each { String configCode, InterfaceSourceTypeEnum sourceType, String task ->
        def actuals = new ActualsInterfaceProcessor(sql.connection, restUtils(), log, InterfaceTypeEnum.ACTUALS, sourceType, configCode)
        if (sourceType == InterfaceSourceTypeEnum.CSV) {
            copyInput('actuals_20261201.csv', 'actuals')
            println "actuals CSV import: " + actuals.importSrcDataIntoStg(FileSortingTypeEnum.DATE_IN_FILE_NAME, false)
        } else {
            println "actuals REST import: " + actuals.importSrcDataIntoStg(new File('example/data/actuals.json').text, ActualsJson)
        }
        validate(actuals, actualsRules)
        println "create task $task: " + actuals.ctx.restUtils.createTasks(actuals.actualsDatabaseUtils.getInvFromCode('PRJ001'), [code: task, name: "Task $task"])
        [InterfaceStatusEnum.VALIDATED, InterfaceStatusEnum.WARNING].each { InterfaceStatusEnum status ->
            println "transactions with non-zero units ($status): " + actuals.createTransactionsWithNonZeroUnits(status)
            println "transactions with zero units ($status): " + actuals.createTransactionsWithZeroUnits(status)
        }
        println "marked processed: " + actuals.ctx.stagingObjectService.markStagingRecordsAsProcessed()
        actuals.actualsDatabaseUtils.updateErrorMessageForErroneousTransactions(actuals.ctx.masterInstanceDbId)
        println "erroneous transactions: " + sql.rows("select external_id, errorcode from imp_transactionimport where importstatus = 'E'")
        println "staging records for remaining cost: " + actuals.createStagingRecordsForRemainingCost()
        println "transactions for remaining cost: " + actuals.createTransactionsWithZeroUnits(InterfaceStatusEnum.VALIDATED)
        println "marked processed: " + actuals.ctx.stagingObjectService.markStagingRecordsAsProcessed()
        actuals.actualsDatabaseUtils.deletePendingTransactions()
        println "pending transactions left: " + sql.firstRow('select count(*) as n from imp_transactionimport').n
        actuals.close()
    }
    println "staging masters (code, status, duration in ms): " + sql.rows('select code, z_status, z_duration_ms from odf_ca_z_itd_intfc order by id')*.values()
} finally {
    securityIdentifier.clearSessionProperties()
    sql.close()
    hostServer.stop()
}
