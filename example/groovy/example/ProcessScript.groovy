/*
 * The host's part of the example start, as the host's process scripts do it: a connection, a logger
 * and REST utilities for each processor, the validation rules, and each interface's steps in order.
 * Every run returns what its steps returned, by step; the example start prints them.
 */
package example

import com.unboundid.ldap.listener.InMemoryDirectoryServer
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig
import com.unboundid.ldap.listener.InMemoryListenerConfig
import com.unboundid.ldap.sdk.SearchRequest
import com.unboundid.ldap.sdk.SearchScope
import de.fenralia.clarity.logging.CommonLogger
import de.fenralia.interfaces.cmn.dto.enums.InterfaceOperationTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceSourceTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceStatusEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceTypeEnum
import de.fenralia.interfaces.cmn.service.LookupService
import de.fenralia.interfaces.io.dto.enums.FileSortingTypeEnum
import de.fenralia.interfaces.ldap.dto.LDAPProperties
import de.fenralia.interfaces.ldap.service.LDAPService
import de.fenralia.interfaces.nmc.dto.enums.UserStatusEnum
import de.fenralia.interfaces.shared.actuals.ActualsInterfaceProcessor
import de.fenralia.interfaces.shared.annotation.ApiAlias
import de.fenralia.interfaces.shared.dept.DepartmentInterfaceProcessor
import de.fenralia.interfaces.shared.dto.Entity
import de.fenralia.interfaces.shared.res.ResourceInterfaceProcessor
import de.fenralia.interfaces.utils.rest.CommonRestUtils
import de.fenralia.interfaces.utils.rest.dto.RestResponse
import de.fenralia.interfaces.utils.xog.XogUtils
import de.fenralia.interfaces.validation.FieldValidation
import de.fenralia.interfaces.validation.RowValidation
import de.fenralia.interfaces.validation.StagingValidation
import de.fenralia.interfaces.validation.domain.Validation
import de.fenralia.interfaces.validation.utils.OutputFormatter
import de.fenralia.interfaces.validation.utils.ValidationRule
import groovy.sql.Sql
import host.HostSettings

import java.math.RoundingMode
import java.nio.file.Files
import java.nio.file.StandardCopyOption

// the process script's classes for the records in a REST JSON source
class UsersJson extends Entity {
    /**
     * Every resource run passes this class to importInput, but only the REST run reaches the JSON
     * import, since a File input takes the CSV branch.
     */
    @ApiAlias('users')
    List users
}

/**
 * runDepartments passes this class for both sources; importInput consults it only when the input
 * is a string.
 */
class DepartmentsJson extends Entity {
    @ApiAlias('departments')
    List departments
}

/**
 * runActuals passes this class for both sources; importInput consults it only when the input is a
 * string.
 */
class ActualsJson extends Entity {
    @ApiAlias('actuals')
    List actuals
}

/**
 * All runs share one lazily opened Sql and one logger; each processor is built on that Sql's JDBC
 * connection with its own CommonRestUtils. The example start closes the Sql only after every run,
 * so no run may close it itself.
 */
class ProcessScript {
    /**
     * The write steps run once per status in this order, so validated rows are written before rows
     * with warnings; FAILED rows are never handed to a write step.
     */
    static final List<InterfaceStatusEnum> READY = [InterfaceStatusEnum.VALIDATED, InterfaceStatusEnum.WARNING]
    /**
     * Shared by every processor, every StagingValidation and every CommonRestUtils.
     */
    static CommonLogger log = new CommonLogger()
    /**
     * Read only through getSql, so the property sql used below always goes through the lazy
     * opening.
     */
    private static Sql hostSql

    static Sql getSql() {
        // The assignment is also the return value: the first call opens the connection, and later
        // calls return the same one.
        hostSql = hostSql ?: HostSettings.openSql()
    }

    // each processor's close ends the session of its REST utilities, so every processor gets its own
    static CommonRestUtils restUtils() {
        // The user name is fixed, so every run acts as that host user.
        new CommonRestUtils('admin', log, null, sql.connection)
    }

    // a CSV file is picked up from the input directory under the configuration's base directory
    static File copyInput(File file, String directory) {
        // The path is relative to the working directory; directory is the interface's subfolder,
        // such as resources or actuals.
        File input = new File("target/interfaces/$directory/input")
        input.mkdirs()
        // The name is kept because DATE_IN_FILE_NAME sorting reads the date from it (20261201 in
        // resources_20261201.csv); REPLACE_EXISTING lets a rerun overwrite the copy left by an
        // earlier run.
        Files.copy(file.toPath(), new File(input, file.name).toPath(), StandardCopyOption.REPLACE_EXISTING).toFile()
    }

    static Object lookupId(def processor, String lookupType, String searchField, String value) {
        // Turns a value into whatever the dynamic lookup yields for it, searching one field; for
        // example, lookupId(p, 'Z_ITD_USERS', 'user_name', name) searches Z_ITD_USERS by user_name
        // for name.
        OutputFormatter.asDynamicLookupValue(processor.ctx.restUtils.securityIdentifier, new LookupService(processor.ctx.sql), lookupType, [:], [searchField], value)
    }

    static RestResponse validate(def processor, List<FieldValidation> fieldValidations, String validationType = 'Initial Validation',
                                 InterfaceStatusEnum statusToValidate = InterfaceStatusEnum.IMPORTED_INTO_STAGING) {
        // The defaults check freshly imported rows; the LDAP run passes VALIDATED to run a second
        // rule set over rows that already passed.
        def ctx = processor.ctx
        RowValidation rowValidation = new RowValidation(ctx.stagingObjectService.subobjectAttrApiToAttrMap, ctx.stgAttrApiToStgToTgtInstanceMap, fieldValidations)
        new StagingValidation(validationType, ctx, log, true).validate(rowValidation, statusToValidate,
                InterfaceStatusEnum.VALIDATED, InterfaceStatusEnum.FAILED, InterfaceStatusEnum.WARNING, InterfaceStatusEnum.VALIDATED)
    }

    static List<FieldValidation> resourceRules(ResourceInterfaceProcessor processor) {
        // Binds the processor, so each rule below only curries the lookup type and search field.
        Closure lookup = { String lookupType, String searchField, String value -> lookupId(processor, lookupType, searchField, value) }
        // The operation type is chosen in order: active '0' gives DEACTIVATE whatever the name;
        // otherwise a non-empty name found in Z_ITD_USERS gives UPDATE, and anything else,
        // including an empty name, gives CREATE. Example: name 'jdoe' with active '1' is UPDATE if
        // jdoe is found, else CREATE. The user status uses the same source field: '1' gives ACTIVE
        // (200), any other value INACTIVE (201).
        [new FieldValidation(['z_user_name_cl'], 'z_user_name_cl', [ValidationRule.&isNotEmpty], OutputFormatter.&asTrimmed),
         new FieldValidation(['z_email_cl'], 'z_email_cl', [ValidationRule.&isEmailAddress], OutputFormatter.&asIs),
         new FieldValidation(['z_active_src'], 'z_is_active_cl', [ValidationRule.&isBoolean], OutputFormatter.&asBoolean),
         new FieldValidation(['z_active_src'], 'z_user_status_cl', [ValidationRule.&isBoolean],
                 OutputFormatter.&asCondition.curry({ it == '1' }, UserStatusEnum.ACTIVE.id, UserStatusEnum.INACTIVE.id)),
         new FieldValidation(['z_availability_src'], 'z_availability_cl', [ValidationRule.&isNumber], OutputFormatter.&asNumber),
         new FieldValidation(['z_groups_src'], 'z_groups_cl', [], OutputFormatter.&asGroupDbIds.curry(processor.defaultGroups, processor.relevantGroupsMap, ',')),
         new FieldValidation(['z_user_name_cl'], 'z_user_id', [], lookup.curry('Z_ITD_USERS', 'user_name')),
         new FieldValidation(['z_res_code_cl'], 'z_res_id', [], lookup.curry('Z_ITD_RESOURCES', 'unique_name')),
         new FieldValidation(['z_user_name_cl', 'z_active_src'], 'z_operation_type', [], { String userName, String active ->
             (active == '0' ? InterfaceOperationTypeEnum.DEACTIVATE : userName && lookup('Z_ITD_USERS', 'user_name', userName) ? InterfaceOperationTypeEnum.UPDATE : InterfaceOperationTypeEnum.CREATE).id })]
    }

    static List<FieldValidation> departmentRules(DepartmentInterfaceProcessor processor) {
        // The manager is optional: an empty value passes and is written as null, while a non-empty
        // one must be a user name in Z_ITD_USERS and is written as that user's id.
        [new FieldValidation(['z_dept_code_cl'], 'z_dept_code_cl', [ValidationRule.&isNotEmpty], OutputFormatter.&asTrimmed),
         new FieldValidation(['z_dept_name_cl'], 'z_dept_name_cl', [ValidationRule.&isNotEmpty], OutputFormatter.&asTrimmed),
         new FieldValidation(['z_active_src'], 'z_is_active_cl', [ValidationRule.&isBoolean], OutputFormatter.&asBoolean),
         new FieldValidation(['z_manager_src'], 'z_manager_cl', [{ String manager -> manager ? ValidationRule.isValidDynamicLookupValue(
                 processor.ctx.restUtils.securityIdentifier, new LookupService(processor.ctx.sql), 'Z_ITD_USERS', [:], ['user_name'], manager) : Validation.valid() }],
                 { String manager -> manager ? lookupId(processor, 'Z_ITD_USERS', 'user_name', manager) : null })]
    }

    // rates are rounded to cents, so the posted cost can differ from the staged one
    static List<FieldValidation> actualsRules() {
        // Units may use a decimal comma ('7,5' becomes 7.5); empty or non-numeric units, and zero,
        // leave the cost as the rate. Example: cost 100 with units '3' gives 33.33, and cost 100
        // with units '' gives 100.00.
        Closure rate = { BigDecimal cost, String units ->
            BigDecimal quantity = units?.replace(',', '.')?.isBigDecimal() ? units.replace(',', '.').toBigDecimal() : 0
            (quantity ? cost / quantity : cost).setScale(2, RoundingMode.HALF_UP) }
        // The date must look like 01.12.2026. The cost rate and the bill rate come from the same
        // closure, so they are always equal.
        [new FieldValidation(['z_date_src'], 'z_trans_date_cl', [ValidationRule.&isDate], OutputFormatter.&asDate.curry('dd.MM.uuuu')),
         new FieldValidation(['z_units_src'], 'z_delta_units_cl', [ValidationRule.&isNumber], OutputFormatter.&asNumber),
         new FieldValidation(['z_delta_cost_cl', 'z_units_src'], 'z_delta_costrate_cl', [], rate),
         new FieldValidation(['z_delta_cost_cl', 'z_units_src'], 'z_delta_billrate_cl', [], rate)]
    }

    static ResourceInterfaceProcessor resources(InterfaceSourceTypeEnum sourceType, String configCode, Integer masterInstanceDbId = null) {
        // A null masterInstanceDbId leaves the processor to work from the configuration code; the
        // attachment run instead passes the id of an existing master and no code.
        new ResourceInterfaceProcessor(sql.connection, restUtils(), log, InterfaceTypeEnum.RESOURCE, sourceType, configCode, masterInstanceDbId)
    }

    // a CSV file is picked up from the configuration's input directory; a string is REST JSON
    static Object importInput(def processor, def input, String directory, Class jsonClass) {
        if (input instanceof File) {
            copyInput(input, directory)
            // Only the sorting type is chosen here; the processor picks up whatever sits in the
            // input directory, including copies left by earlier runs.
            return processor.importSrcDataIntoStg(FileSortingTypeEnum.DATE_IN_FILE_NAME, false)
        }
        // The input is JSON text, parsed with jsonClass.
        processor.importSrcDataIntoStg(input as String, jsonClass)
    }

    // validates the staged rows, discards duplicates and writes users and resources, then closes unless told not to
    static Map processResources(ResourceInterfaceProcessor processor, Map results, boolean close = true) {
        // Validation runs before the duplicate discard, and both run before any write, so the
        // write steps only see rows that survived both.
        results.validation = validate(processor, resourceRules(processor))
        results.'discarded duplicates' = processor.ctx.stagingObjectService.discardDuplicateResourceStagingRecords()
        // The six steps run for VALIDATED rows first, then again for WARNING rows, each under its
        // own key with the status in it.
        READY.each { InterfaceStatusEnum status ->
            results."create users ($status)" = processor.createUsers(status)
            results."update new labor resources ($status)" = processor.updateNewLaborResources(status)
            results."update users ($status)" = processor.updateUsers(status)
            results."update existing labor resources ($status)" = processor.updateExistingLaborResources(status)
            results."deactivate users ($status)" = processor.deactivateUsers(status)
            results."deactivate labor resources ($status)" = processor.deactivateLaborResources(status)
        }
        // The LDAP run passes false because it keeps using the processor for the deactivation
        // steps afterwards.
        if (close) {
            processor.close()
        }
        results
    }

    static Map runResourcesFromCsv(File file) {
        ResourceInterfaceProcessor processor = resources(InterfaceSourceTypeEnum.CSV, 'RES_CSV')
        // The map literal keeps insertion order, so the import result prints before the validation
        // and write results.
        processResources(processor, ['CSV import': importInput(processor, file, 'resources', UsersJson)])
    }

    // as a user of the host would: a new staging master with the file attached to it
    static Map runResourcesFromAttachment(File file) {
        ResourceInterfaceProcessor creator = resources(InterfaceSourceTypeEnum.CSV, 'RES_CSV')
        // The creator only makes the master with the file attached; it is closed before a second
        // processor, bound to that master by id, imports and writes the rows.
        Integer masterInstanceDbId = creator.ctx.stagingObjectService.createMasterObjectInstance(InterfaceTypeEnum.RESOURCE, InterfaceSourceTypeEnum.CSV, file, true)
        creator.close()
        ResourceInterfaceProcessor processor = resources(InterfaceSourceTypeEnum.CSV, null, masterInstanceDbId)
        processResources(processor, ['attachment import': processor.importSrcDataIntoStg(null, true)])
    }

    static Map runResourcesFromRest(String json) {
        ResourceInterfaceProcessor processor = resources(InterfaceSourceTypeEnum.REST, 'RES_REST')
        processResources(processor, ['REST import': importInput(processor, json, 'resources', UsersJson)])
    }

    // users that the directory no longer holds are staged to be deactivated and get the inactive values
    static Map runResourcesFromLdap(File ldif) {
        InMemoryDirectoryServerConfig ldapConfig = new InMemoryDirectoryServerConfig('dc=example,dc=com')
        // The port comes from the ldap.port system property, or 10389 if it is not set.
        ldapConfig.listenerConfigs = [InMemoryListenerConfig.createLDAPConfig('ldap', Integer.getInteger('ldap.port', 10389))]
        InMemoryDirectoryServer ldapServer = new InMemoryDirectoryServer(ldapConfig)
        // The true flag clears the in-memory directory before the LDIF entries are added.
        ldapServer.importFromLDIF(true, ldif)
        ldapServer.startListening()
        // listenPort is read after startListening, so it is the port actually bound.
        LDAPService ldapService = new LDAPService(new LDAPProperties(hostname: 'ldap://localhost', port: ldapServer.listenPort as String))
        ResourceInterfaceProcessor processor = resources(InterfaceSourceTypeEnum.LDAP, 'RES_LDAP')
        Map results = [:]
        // The finally block stops the directory even if the read fails; the later steps work only
        // on what readFromLDAP has staged, so none of them needs the directory.
        try {
            ldapService.establishConnection()
            results.'LDAP import' = processor.readFromLDAP(ldapService, new SearchRequest('ou=people,dc=example,dc=com', SearchScope.ONE, '(objectClass=inetOrgPerson)'))
        } finally {
            ldapService.closeConnection()
            ldapServer.shutDown(true)
        }
        processResources(processor, results, false)
        // Runs after the regular writes, so the new DEACTIVATE rows are handled only by the steps
        // that follow.
        results.'staging records for missing users' = processor.createStagingRecordsForMissingUsers(InterfaceOperationTypeEnum.DEACTIVATE)
        // Both rules ignore their input: every VALIDATED row of this master gets status INACTIVE
        // (201) and is_active false before the deactivate steps below.
        results.'deactivation values' = validate(processor, [new FieldValidation(['z_user_name_cl'], 'z_user_status_cl', [], { UserStatusEnum.INACTIVE.id }),
                new FieldValidation(['z_user_name_cl'], 'z_is_active_cl', [], { false })], 'Deactivation', InterfaceStatusEnum.VALIDATED)
        // Only VALIDATED rows are deactivated here; WARNING rows are not passed a second time.
        results.'deactivate users' = processor.deactivateUsers(InterfaceStatusEnum.VALIDATED)
        results.'deactivate labor resources' = processor.deactivateLaborResources(InterfaceStatusEnum.VALIDATED)
        processor.close()
        results
    }

    // input is a CSV file or a REST JSON string
    static Map runDepartments(def input) {
        // The input's class picks both the source type and the configuration code, DEPT_CSV or
        // DEPT_REST.
        InterfaceSourceTypeEnum sourceType = input instanceof File ? InterfaceSourceTypeEnum.CSV : InterfaceSourceTypeEnum.REST
        DepartmentInterfaceProcessor processor = new DepartmentInterfaceProcessor(sql.connection, restUtils(), XogUtils.setupXogClient(new Binding()), log,
                InterfaceTypeEnum.DEPARTMENT, sourceType, input instanceof File ? 'DEPT_CSV' : 'DEPT_REST')
        Map results = [import: importInput(processor, input, 'departments', DepartmentsJson)]
        results.validation = validate(processor, departmentRules(processor))
        def staging = processor.ctx.stagingObjectService
        // Each discard runs on what the earlier steps left, so a row removed here is no longer
        // seen by the level and parent checks.
        results.'duplicate codes' = staging.discardDuplicateStgDeptCodes()
        results.'duplicate names' = staging.discardDuplicateStgDeptNames()
        results.'parent same as code' = staging.discardStgDeptParentSameAsCode()
        results.'below level 10' = staging.discardDepartmentsBelowLevel10()
        results.'child set as parent' = processor.markInvalidChildParentRelationship()
        // CSV runs skip this step.
        if (sourceType == InterfaceSourceTypeEnum.REST) {
            results.'staging records for missing departments' = processor.createStagingRecordsForMissingDepartments()
        }
        results.'staging records from departments' = processor.updateStagingRecordsFromDepartment()
        // Reduces the returned object to its status and message, for printing.
        results.'write departments' = processor.writeDepartments().with { "$status $msg" }
        processor.close()
        results
    }

    // input is a CSV file or a REST JSON string; the task is created on the investment first
    static Map runActuals(def input, String task) {
        ActualsInterfaceProcessor processor = new ActualsInterfaceProcessor(sql.connection, restUtils(), log, InterfaceTypeEnum.ACTUALS,
                input instanceof File ? InterfaceSourceTypeEnum.CSV : InterfaceSourceTypeEnum.REST, input instanceof File ? 'ACT_CSV' : 'ACT_REST')
        Map results = [import: importInput(processor, input, 'actuals', ActualsJson)]
        results.validation = validate(processor, actualsRules())
        // PRJ001 is fixed, so both actuals runs post to the same investment, each under its own
        // task code (T100 and T200 in the example start).
        results."create task $task" = processor.ctx.restUtils.createTasks(processor.actualsDatabaseUtils.getInvFromCode('PRJ001'), [code: task, name: "Task $task"])
        READY.each { InterfaceStatusEnum status ->
            results."transactions with non-zero units ($status)" = processor.createTransactionsWithNonZeroUnits(status)
            results."transactions with zero units ($status)" = processor.createTransactionsWithZeroUnits(status)
        }
        results.'marked processed' = processor.ctx.stagingObjectService.markStagingRecordsAsProcessed()
        // The error messages are written first, so the query below reads the rejected rows
        // (importstatus 'E') with their error codes.
        processor.actualsDatabaseUtils.updateErrorMessageForErroneousTransactions(processor.ctx.masterInstanceDbId)
        results.'erroneous transactions' = sql.rows("select external_id, errorcode from imp_transactionimport where importstatus = 'E'")
        results.'staging records for remaining cost' = processor.createStagingRecordsForRemainingCost()
        // Only the VALIDATED rows that the step above may have added are posted; the zero-units
        // step is reused for them.
        results.'transactions for remaining cost' = processor.createTransactionsWithZeroUnits(InterfaceStatusEnum.VALIDATED)
        results.'marked processed after remaining cost' = processor.ctx.stagingObjectService.markStagingRecordsAsProcessed()
        // The count that follows shows how many rows of the import table are left after pending
        // transactions are deleted.
        processor.actualsDatabaseUtils.deletePendingTransactions()
        results.'pending transactions left' = sql.firstRow('select count(*) as n from imp_transactionimport').n
        processor.close()
        results
    }
}
