/*
 * Wraps a Groovy Sql connection to drive the transaction-import and WIP posting procedures of the
 * financials side and to reconcile their results back into the actuals staging records. The
 * constructor detects the database vendor once, and each method that builds SQL switches on it to
 * choose between Oracle, MSSQL and Postgres forms of the same statement. A typical run posts
 * imported transactions, writes import errors back onto staging rows, removes pending import rows
 * that have staging counterparts, posts to WIP by voucher, and finally compares staged delta cost
 * with posted WIP cost. The methods share no state besides the connection and vendor.
 */
package de.fenralia.interfaces.actuals.utils

import de.fenralia.interfaces.actuals.dto.Investment
import de.fenralia.interfaces.cmn.dto.enums.InterfaceOperationTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceStatusEnum
import de.fenralia.interfaces.shared.InterfaceConstant
import de.fenralia.interfaces.shared.dto.enums.DBVendor
import groovy.sql.GroovyRowResult
import groovy.sql.Sql

/**
 * Holds no caching or transaction handling of its own, so commit behaviour follows whatever the
 * passed Sql instance does.
 */
class ActualsDatabaseUtils {
    Sql sql
    DBVendor dbVendor

    ActualsDatabaseUtils(Sql sql) {
        this.sql = sql
        // The vendor is read once here. The switches only cover ORACLE, MSSQL and POSTGRES, and
        // they leave the query string empty for any other value.
        this.dbVendor = DBVendor.get(sql.connection)
    }

    /**
     * Posts the transactions by calling npm transaction import process
     * @param groupIds
     */
    void postTransactionsToFinancials(List<Integer> groupIds) {
        // Both strings stay empty unless the vendor matches one of the cases below.
        String query = ""
        String groupQuery = ""

        switch (dbVendor) {
            case DBVendor.ORACLE:
            case DBVendor.MSSQL:
                // Oracle and MSSQL take the JDBC call escape in braces, while Postgres takes a
                // bare call statement. The grouped variant passes nulls for the two middle
                // arguments and binds the group id as the fifth.
                query = "{call pac_imp_npmtransimport_sp(999, 1)}"
                groupQuery = "{call pac_imp_npmtransimport_sp(999, 1, null, null, ?)}"
                break
            case DBVendor.POSTGRES:
                query = "call pac_imp_npmtransimport_sp(999, 1)"
                groupQuery = "call pac_imp_npmtransimport_sp(999, 1, null, null, ?)"
                break
        }

        // Groovy truthiness treats both null and an empty list as false, so either one leads to a
        // single ungrouped call.
        if (groupIds) {
            // unique() removes duplicates from the caller's list in place, so [5, 5, 7] makes two
            // calls, with 5 and with 7.
            for (Integer groupId: groupIds.unique()) {
                sql.execute(groupQuery, groupId)
            }
        } else {
            sql.execute(query)
        }
    }

    /**
     * Posts transactions to WIP
     * @param voucherNumbers
     */
    void postToWIP(List<String> voucherNumbers) {
        // Every posting uses the latest transaction date in ppa_transcontrol. If that table yields
        // no date, the method posts nothing at all.
        def maxTransDate = sql.firstRow("""select max(transdate) as transdate from ppa_transcontrol""")?.transdate

        // voucher ids are passed in batches of 100 as comma separated lists
        List commaSeparatedVoucherIdsList = voucherNumbers?.unique()?.collect { String voucherNumber ->
            return sql.rows("""select id from ppa_transcontrolapinfo where voucherno = ${voucherNumber}""")?.id
        }?.flatten()?.collate(100)?.collect { it.join(",") } ?: [null]

        // If voucherNumbers is null or empty, or no voucher resolves to an id, the Elvis fallback
        // gives [null]. The procedure then still runs once, with null ids. Each voucher lookup is
        // a GString, so the voucher number is bound as a parameter.
        if (maxTransDate) {
            String query = ""
            switch (dbVendor) {
                case DBVendor.ORACLE:
                case DBVendor.MSSQL:
                    query = "{call pac_prc_posttowip_job_sp(null, ?, null, null, ?, null, null, 1, 1, 1, 1, null, 1)}"
                    break
                case DBVendor.POSTGRES:
                    // On Postgres, every argument, including the nulls and literals, is cast
                    // explicitly so that the call resolves against the procedure's declared
                    // parameter types. The first bound value is the timestamp, and the second is
                    // the text list of ids.
                    query = """
                        call pac_prc_posttowip_job_sp(
                            cast(null as timestamp),
                            cast(? as timestamp),
                            cast(null as text),
                            cast(null as text),
                            cast(? as text),
                            cast(null as bigint),
                            cast(null as text),
                            cast(1 as double precision),
                            cast(1 as double precision),
                            cast(1 as double precision),
                            cast(1 as double precision),
                            cast(null as text),
                            cast(1 as text)
                        )
                    """
                    break
            }

            // Runs one procedure call per batch of at most 100 ids. For example, 250 matching ids
            // become three comma-joined strings of 100, 100 and 50 ids. The closure discards any
            // results the call returns.
            commaSeparatedVoucherIdsList.each { String commaSeparatedVoucherIds ->
                sql.execute(query, [maxTransDate, commaSeparatedVoucherIds]) {a, b -> null}
            }
        }
    }

    /**
     * Deletes the pending transaction import records that have a matching actuals staging record
     */
    Boolean deletePendingTransactions() {
        // Matches against every staging record, not just one master instance. The Boolean comes
        // from Sql.execute, which is true only when the first result is a result set, so it does
        // not report how many rows were deleted.
        return sql.execute("""
            delete from imp_transactionimport
            where   exists
                        (
                            select
                                intfc_actuals.id
                            from    odf_ca_z_itd_intfc_actuals  intfc_actuals
                            where   intfc_actuals.z_ext_id_cl = imp_transactionimport.external_id
                        )
        """)
    }

    /**
     * Fetches error messages for erroneous transactions and appends them to the given instance's 'Message' attribute
     * @param masterInstanceDbId
     */
    def updateErrorMessageForErroneousTransactions(Integer masterInstanceDbId) {
        // query is typed String, so the GString values below, the master id and the FAILED status
        // id, are turned into literal SQL text rather than bound parameters.
        String query = ""

        // All three variants do the same thing. They take import rows with status 'E', reduce them
        // to distinct external_id and errorcode pairs, join each code to its description, and
        // aggregate the descriptions per external_id with ';'. They then set the matching staging
        // rows of this master to FAILED and append the text to the existing message.
        switch (dbVendor) {
            case DBVendor.ORACLE:
                // When the message is already filled, the new text follows a CR LF. For example,
                // "old" with codes A and B becomes "old", a line break, then "descA;descB". The
                // order of descriptions is not fixed, because no ordering is given to the
                // aggregate.
                query = """
                    merge into odf_ca_z_itd_intfc_actuals intfc_act
                    using   (
                                select
                                    intfc_act.id as id
                                    , case
                                          when intfc_act.z_message is null then txn.error_message
                                          else intfc_act.z_message || chr(13) || chr(10) || txn.error_message
                                      end as error_message_new
                                from        odf_ca_z_itd_intfc_actuals    intfc_act
                                inner join  (
                                                select
                                                    txn.external_id
                                                    , listagg(err.description, ';') as error_message
                                                from        (select external_id, errorcode from imp_transactionimport where importstatus = 'E' group by external_id, errorcode)
                                                                                        txn
                                                inner join  imp_transactionimporterrors err on  err.errorcode = txn.errorcode
                                                group by
                                                    txn.external_id
                                            )                       txn on  txn.external_id = intfc_act.z_ext_id_cl
                                where   intfc_act.odf_parent_id = ${masterInstanceDbId}
                            )   txn
                    on  (intfc_act.id = txn.id)
                    when matched then update
                        set intfc_act.z_status = ${InterfaceStatusEnum.FAILED.id}
                        , intfc_act.z_message = txn.error_message_new
                """
                break
            // Concatenation goes through nested niku.cmn_concat_fct calls instead of an operator.
            // The trailing semicolon is kept because SQL Server requires MERGE statements to be
            // terminated with one.
            case DBVendor.MSSQL:
                query = """
                    merge into odf_ca_z_itd_intfc_actuals intfc_act
                    using   (
                                select
                                    intfc_act.id as id
                                    , case
                                        when intfc_act.z_message is null then txn.error_message
                                        else niku.cmn_concat_fct(
                                                niku.cmn_concat_fct(
                                                    niku.cmn_concat_fct(
                                                        intfc_act.z_message
                                                        , char(13)
                                                    )
                                                    , char(10)
                                                )
                                                , txn.error_message
                                            )
                                      end as error_message_new
                                from        odf_ca_z_itd_intfc_actuals    intfc_act
                                inner join  (
                                                select
                                                    txn.external_id
                                                    , string_agg(err.description, ';') as error_message
                                                from        (select external_id, errorcode from imp_transactionimport where importstatus = 'E' group by external_id, errorcode)
                                                                                        txn
                                                inner join  imp_transactionimporterrors err on  err.errorcode = txn.errorcode
                                                group by
                                                    txn.external_id
                                            )                       txn on  txn.external_id = intfc_act.z_ext_id_cl
                                where   intfc_act.odf_parent_id = ${masterInstanceDbId}
                            )   txn
                    on  (intfc_act.id = txn.id)
                    when matched then update
                        set intfc_act.z_status = ${InterfaceStatusEnum.FAILED.id}
                        , intfc_act.z_message = txn.error_message_new;
                """
                break
            // Postgres builds the new values in a CTE and applies them with UPDATE ... FROM,
            // joining on the staging row id.
            case DBVendor.POSTGRES:
                query = """
                    with txn as (
                        select
                            intfc_act.id as id
                            , case
                                  when intfc_act.z_message is null then txn.error_message
                                  else intfc_act.z_message || chr(13) || chr(10) || txn.error_message
                              end as error_message_new
                        from        odf_ca_z_itd_intfc_actuals    intfc_act
                        inner join  (
                                        select
                                            txn.external_id
                                            , string_agg(err.description, ';') as error_message
                                        from        (select external_id, errorcode from imp_transactionimport where importstatus = 'E' group by external_id, errorcode)
                                                                                txn
                                        inner join  imp_transactionimporterrors err on  err.errorcode = txn.errorcode
                                        group by
                                            txn.external_id
                                    )                       txn on  txn.external_id = intfc_act.z_ext_id_cl
                        where   intfc_act.odf_parent_id = ${masterInstanceDbId}
                    )
                    update odf_ca_z_itd_intfc_actuals
                        set z_status = ${InterfaceStatusEnum.FAILED.id}
                        , z_message = txn.error_message_new
                    from    txn
                    where   odf_ca_z_itd_intfc_actuals.id = txn.id
                """
                break
        }

        // The closure ignores what the statement returns, so the method's result does not reflect
        // the number of updated rows.
        return sql.execute(query) {a, b -> null}
    }

    /**
     * Fetches an Investment given its code
     * @param code
     * @return investment
     */
    Investment getInvFromCode(String code) {
        // The code is bound as a parameter through the GString. The inner join to odf_objects
        // supplies the object code and API alias used as the investment type, so an investment
        // whose object code has no odf_objects row is not found.
        GroovyRowResult rowResult = sql.firstRow("""
            select
                inv.id          as inv_id
                , inv.code      as inv_code
                , inv.name      as inv_name
                , obj.code      as inv_type
                , obj.api_alias as inv_type_api_alias
            from        inv_investments inv
            inner join  odf_objects     obj on  obj.code = inv.odf_object_code
            where   inv.code = ${code}
        """)
        // Returns null when no row matches. If several rows match, firstRow keeps only the first.
        // The id is converted to Long because the driver's numeric type differs by vendor.
        return rowResult ? new Investment(
                id: rowResult.inv_id as Long
                , code: rowResult.inv_code
                , name: rowResult.inv_name
                , type: rowResult.inv_type
                , typeApiAlias: rowResult.inv_type_api_alias
        ) : null
    }

    /**
     * Fetches the remaining cost of processed staging records whose delta cost differs from the posted WIP cost
     * @param masterInstanceDbId
     * @return rows as Map of [intfc_actuals_id, intfc_actuals_code, intfc_actuals_name, intfc_actuals_status, remaining_cost]
     */
    List<GroovyRowResult> getRemainingCost(Integer masterInstanceDbId) {
        // Sql.expand inlines the staging table name, since identifiers cannot be bound, while the
        // master id and enum ids are bound. The inner query considers only CREATE rows with status
        // PROCESSED or PROCESSED_WITH_WARNINGS. It sums the HOME-currency totalcost of their
        // status 0 WIP entries and subtracts that sum from the delta cost, with null treated as 0.
        // It keeps only rows where the two differ. For example, a delta of 1000 against WIP costs
        // of 600 and 300 gives 100. Rows without any WIP entry drop out because of the inner
        // joins.
        return sql.rows("""
            select
                intfc_actuals.id            as intfc_actuals_id
                , intfc_actuals.code        as intfc_actuals_code
                , intfc_actuals.name        as intfc_actuals_name
                , intfc_actuals.z_status    as intfc_actuals_status
                , wip.remaining_cost        as remaining_cost
            from        ${Sql.expand("odf_ca_${InterfaceConstant.STAGING_SUBOBJECT_CODE_ACTUALS}")}
                                                    intfc_actuals
            inner join  (
                            select
                                intfc_actuals.id            as intfc_actuals_id
                                , coalesce(intfc_actuals.z_delta_cost_cl, 0) - sum(wip_val.totalcost)
                                                            as remaining_cost
                            from        odf_ca_z_itd_intfc_actuals
                                                                    intfc_actuals
                            inner join  ppa_wip                     wip             on  wip.external_id = intfc_actuals.z_ext_id_cl
                            inner join  ppa_wip_values              wip_val         on  wip_val.transno = wip.transno
                                                                                    and wip_val.currency_type = 'HOME'
                            where   wip.status = 0
                            and     intfc_actuals.odf_parent_id = ${masterInstanceDbId}
                            and     intfc_actuals.z_status in (${InterfaceStatusEnum.PROCESSED.id}, ${InterfaceStatusEnum.PROCESSED_WITH_WARNINGS.id})
                            and     intfc_actuals.z_operation_type = ${InterfaceOperationTypeEnum.CREATE.id}
                            group by
                                intfc_actuals.id
                                , coalesce(intfc_actuals.z_delta_cost_cl, 0)
                            having  coalesce(intfc_actuals.z_delta_cost_cl, 0) != sum(wip_val.totalcost)
                        )                           wip             on  wip.intfc_actuals_id = intfc_actuals.id
        """)
    }
}
