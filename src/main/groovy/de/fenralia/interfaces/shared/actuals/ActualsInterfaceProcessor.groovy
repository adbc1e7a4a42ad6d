/*
 * Turns staged actuals records into transactions inserted over REST, marks the staging records
 * whose insert was rejected, and, when the configuration enables posting, posts the inserted
 * transactions through financials, WIP and an XBL import. The constructor builds an ActualsService
 * and ActualsDatabaseUtils from the context set up by the superclass, and every method reads that
 * shared ctx. Zero-unit records are handled apart from non-zero ones by inserting them twice with
 * opposite units. After posting, createStagingRecordsForRemainingCost reads the cost differences
 * left over and copies each affected staging record into a delta record that carries the remaining
 * cost.
 */
package de.fenralia.interfaces.shared.actuals

import com.niku.njs.xbl.XBLService

import de.fenralia.interfaces.actuals.dto.Transaction
import de.fenralia.interfaces.actuals.service.ActualsService
import de.fenralia.interfaces.actuals.utils.ActualsDatabaseUtils
import de.fenralia.interfaces.cmn.dto.enums.InterfaceSourceTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceStatusEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceTargetTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceTypeEnum
import de.fenralia.interfaces.shared.InterfaceConstant
import de.fenralia.interfaces.shared.InterfaceProcessor
import de.fenralia.interfaces.utils.rest.CommonRestUtils
import de.fenralia.interfaces.utils.rest.dto.EntityRestResponse
import de.fenralia.interfaces.utils.rest.dto.RestResponse

import groovy.sql.GroovyRowResult
import groovy.time.TimeCategory

import java.sql.Connection

class ActualsInterfaceProcessor extends InterfaceProcessor {
    ActualsService actualsService
    ActualsDatabaseUtils actualsDatabaseUtils

    ActualsInterfaceProcessor(Connection connection, CommonRestUtils restUtils, log,
                              InterfaceTypeEnum interfaceType, InterfaceSourceTypeEnum interfaceSourceType,
                              String configInstanceCode = null, Integer masterInstanceDbId = null) {

        super(connection, restUtils, log, interfaceType, interfaceSourceType, configInstanceCode, masterInstanceDbId)

        // ctx exists only after the super call, so both helpers must be built here and not in
        // field initialisers; the database utils share the context's Sql.
        this.actualsService = new ActualsService(this.ctx, InterfaceTargetTypeEnum.TRANSACTION)
        this.actualsDatabaseUtils = new ActualsDatabaseUtils(ctx.sql)
    }

    @Override
    List<InterfaceTypeEnum> getSupportedInterfaceTypes() {
        return [InterfaceTypeEnum.ACTUALS]
    }

    @Override
    List<InterfaceSourceTypeEnum> getSupportedInterfaceSourceTypes() {
        return [InterfaceSourceTypeEnum.CSV, InterfaceSourceTypeEnum.REST]
    }

    @Override
    String getStagingSubObjectCode() {
        return InterfaceConstant.STAGING_SUBOBJECT_CODE_ACTUALS
    }

    EntityRestResponse createTransactionsWithNonZeroUnits(InterfaceStatusEnum status) {
        // The map is keyed by staging record id; the keys are needed later to mark rejected
        // staging records.
        Map<Integer, Transaction> stgIdToTransaction = this.actualsService.getTransactionsWithNonZeroUnitsToCreate(ctx.masterInstanceDbId, status, ctx.configInstance.batchSizeToGetInstances)
        // A null map counts as zero transactions.
        Integer numberOfTransactionsToCreate = stgIdToTransaction?.size() ?: 0
        log?.info("Number of ${status} Transactions to Insert with Non-Zero Units: ${numberOfTransactionsToCreate}")

        return createTransactions(stgIdToTransaction)
    }

    EntityRestResponse createTransactionsWithZeroUnits(InterfaceStatusEnum status) {
        Map<Integer, Transaction> stgIdToTransaction = this.actualsService.getTransactionsWithZeroUnitsToCreate(ctx.masterInstanceDbId, status, ctx.configInstance.batchSizeToGetInstances)
        Integer numberOfTransactionsToCreate = stgIdToTransaction?.size() ?: 0
        log?.info("Number of ${status} Transactions to Insert with Zero Units: ${numberOfTransactionsToCreate}")

        // Each zero-unit transaction is inserted once with +1 unit and once with -1 unit at zero
        // rates, so the pair nets to zero units. Both calls mutate the same Transaction objects,
        // which works only because the first insert has finished before the second call overwrites
        // units and rates.
        if (numberOfTransactionsToCreate) {
            EntityRestResponse restResponseOneUnit = createTransactions(stgIdToTransaction, 1)
            EntityRestResponse restResponseMinusOneUnit = createTransactions(stgIdToTransaction, -1)

            // Combines the two responses so that errors from both inserts are reported together.
            return EntityRestResponse.mergeRestResponse(restResponseOneUnit, restResponseMinusOneUnit)
        }
        else {
            return new EntityRestResponse()
        }
    }

    /**
     * Groovy truth skips the override both for null and for 0, so in either case the staged units
     * are sent unchanged.
     */
    EntityRestResponse createTransactions(Map<Integer, Transaction> stgIdToTransaction, Double unitsToPostInsteadOfZero = null) {
        EntityRestResponse restResponse
        if (stgIdToTransaction) {
            // Only the values are inserted; the map itself is passed on so failures can be traced
            // back to staging ids.
            List<Transaction> transactions = stgIdToTransaction.collect { Integer stagingDbId, Transaction transaction ->
                return transaction
            }

            //Post Units instead of Zero-ed values
            if (unitsToPostInsteadOfZero) {
                // Changes the transactions in place, so the map's entries see the new units and
                // rates as well.
                transactions.each { Transaction transaction ->
                    transaction.units = unitsToPostInsteadOfZero
                    //In case of '-1' the Actual Cost Rate and Bill Rate must be zero
                    if (unitsToPostInsteadOfZero == -1) {
                        transaction.actualCostRate = 0
                        transaction.billRate = 0
                    }
                    return transaction
                }
            }

            // The insert is split into batches of defaultBatchSize; its REST errors decide which
            // staging records are then marked as failed.
            restResponse = this.actualsService.entityRestUtils.insertTransactions(transactions, this.actualsService.tgtClassVarToStgToTgtInstanceMap, ctx.configInstance.defaultBatchSize)

            //Update Rejected Transactions Stage with the rest exception
            ctx.stagingObjectService.markFailedActualsStagingRecords(stgIdToTransaction, restResponse.restErrors)

            // Posting runs after every insert call, covering only that call's transactions,
            // including ones the insert may have rejected.
            if (ctx.configInstance.postTransactions) {
                // findAll drops null and empty voucher numbers before the spread collects them;
                // the group ids are filtered the same way on the next line.
                List<String> voucherNumbers = transactions.findAll {it.voucherNumber}.voucherNumber
                List<Integer> groupIds = transactions.findAll {it.groupID}.groupID

                this.postActuals(voucherNumbers, groupIds)
            }
        }
        else {
            restResponse = new EntityRestResponse()
        }

        return restResponse
    }

    /**
     * Posts the transactions to Financials, then to WIP, then imports the financial actuals.
     */
    void postActuals(List<String> voucherNumbers, List<Integer> groupIds) {
        //Financials
        Date startDate = new Date()
        log?.info("Post Transactions to Financial starts...")

        // Financials, WIP and the XBL import run strictly in this order, each one blocking until
        // done.
        this.actualsDatabaseUtils.postTransactionsToFinancials(groupIds)

        // TimeCategory.minus yields a TimeDuration, which prints as the elapsed time of the step.
        log?.info("Post Transactions to Financial is completed in ${TimeCategory.minus(new Date(), startDate)}.")

        //WIP
        startDate = new Date()
        log?.info("Post to WIP starts...")

        this.actualsDatabaseUtils.postToWIP(voucherNumbers)

        log?.info("Post to WIP is completed in ${TimeCategory.minus(new Date(), startDate)}.")

        //Financial Actuals
        startDate = new Date()
        log?.info("Import Financial Actuals starts...")

        // Runs the importWIPActuals.xql script under the REST session's security identifier, with
        // an empty second argument and no parameters.
        XBLService.process(ctx.restUtils.securityIdentifier, '', 'importWIPActuals.xql', new ArrayList())

        log?.info("Import Financial Actuals is completed in ${TimeCategory.minus(new Date(), startDate)}.")

    }

    /**
     * After posting actuals, the posted cost may differ from the expected cost.
     * For each such record a copy of the staging record is created that carries the remaining cost.
     */
    RestResponse createStagingRecordsForRemainingCost() {
        RestResponse response = new RestResponse()

        // With posting disabled, nothing was posted, so an empty response is returned.
        if (ctx.configInstance.postTransactions) {
            List<GroovyRowResult> remainingCostRowResults = actualsDatabaseUtils.getRemainingCost(ctx.masterInstanceDbId)
            log?.info("After posting actuals, the number of records for which posted actuals differ from expected cost are ${remainingCostRowResults.size()}")

            if (remainingCostRowResults) {
                log?.info("After posting actuals, the records for which posted actuals differ from expected cost are ${remainingCostRowResults}")

                remainingCostRowResults.each { GroovyRowResult remainingCostRowResult ->
                    Integer instanceDbId = remainingCostRowResult.intfc_actuals_id as Integer
                    String instanceCode = remainingCostRowResult.intfc_actuals_code
                    String instanceName = remainingCostRowResult.intfc_actuals_name
                    // The integer status column is mapped back to its enum so the delta record's
                    // status can be chosen from it.
                    InterfaceStatusEnum instanceStatus = InterfaceStatusEnum.get(remainingCostRowResult.intfc_actuals_status as Integer)
                    Double remainingCost = remainingCostRowResult.remaining_cost as Double

                    // Example: a record coded A1 with a remaining cost of 12.5 becomes A1-delta,
                    // with 0 delta units and 12.5 in the delta cost, cost-rate and bill-rate
                    // fields. Its status is VALIDATED if the original was PROCESSED and WARNING
                    // otherwise.
                    Map payloadMap = [
                            code: "${instanceCode}-delta",
                            name: "${instanceName} - delta",
                            z_status: instanceStatus == InterfaceStatusEnum.PROCESSED ? InterfaceStatusEnum.VALIDATED.id : InterfaceStatusEnum.WARNING.id,
                            z_delta_units_cl: 0,
                            z_delta_cost_cl: remainingCost,
                            z_delta_costrate_cl: remainingCost,
                            z_delta_billrate_cl: remainingCost,
                    ]

                    // Copies the existing staging subobject instance under the same master
                    // instance, with the payload fields overriding the copied values.
                    RestResponse restResponse = ctx.restUtils.copySubobjectInstance(ctx.stagingObjectService.masterObject.apiAlias, ctx.masterInstanceDbId, ctx.stagingObjectService.subobject.apiAlias, instanceDbId, payloadMap)
                    // Responses build up across all the rows, so one failed copy does not stop the
                    // remaining ones.
                    response = RestResponse.mergeRestResponse(response, restResponse)
                }
                log?.info("For the records for which posted actuals differ from expected cost, a copy per such record is created to fix the difference: ${response}")
            }
        }

        return response
    }
}
