/*
 * Reads groups and a user's group memberships from the security tables, and locks the default
 * password of users imported by the interface. The class wraps one Groovy Sql connection that
 * every method uses. The constructor detects the database vendor once, and only the
 * password-locking update depends on it. The two read methods run portable SQL with bound
 * parameters.
 */
package de.fenralia.interfaces.nmc.utils

import de.fenralia.interfaces.nmc.dto.Group
import de.fenralia.interfaces.shared.dto.enums.DBVendor
import groovy.sql.GroovyRowResult
import groovy.sql.Sql

class NmcDatabaseUtils {

    /**
     * Shared by all methods; no method here closes it.
     */
    Sql sql
    DBVendor dbVendor

    NmcDatabaseUtils(Sql sql) {
        this.sql = sql
        // Resolved once here, so the switch in lockDefaultPassword never re-inspects the
        // connection.
        this.dbVendor = DBVendor.get(sql.connection)
    }

    /**
     * Builds one Group per matching English-language row; codes with no row are simply absent from
     * the result.
     */
    List<Group> getGroupsByCodes(List<String> groupCodes) {
        // the codes are passed as bind parameters, one placeholder per code
        List<Object> codes = groupCodes ? groupCodes.collect { String.valueOf(it) } : ['']
        // For ['A','B'] this yields "?, ?", matching the two bound values in order.
        String placeholders = codes.collect { '?' }.join(', ')
        sql.rows("""
            select
                id, group_code, group_name, is_active
            from    cmn_sec_groups_v
            where   language_code = 'en'
            and     group_code in (${placeholders})
        """.toString(), codes).collect { GroovyRowResult rowResult ->
            new Group(
                dbId:        rowResult.id,
                groupCode:   rowResult.group_code,
                groupName:   rowResult.group_name,
                isActive:    rowResult.is_active
            )
        }
    }

    List<Integer> getUserGroups(Integer userDbId) {
        // The interpolated userDbId in this GString is sent as a bind parameter by Groovy Sql, not
        // spliced into the text.
        sql.rows("""
            select
                grp.id as group_id
            from        cmn_sec_groups      grp
            inner join  cmn_sec_user_groups usr_grp on  usr_grp.group_id = grp.id
            where   grp.group_role_type = 'GROUP'
            and     grp.principal_type is null
            and     grp.right_type is null
            and     usr_grp.user_id = ${userDbId}
        """)?.group_id?.collect {
            // The GPath group_id gathers the column from every row, and the cast turns the
            // driver's numeric type into Integer; no rows gives an empty list.
            return it as Integer
        }
    }

    // replaces the known default password hash of users imported by the interface (salt still null)
    // with random values, so the default password can no longer be used; returns null for other vendors
    Integer lockDefaultPassword() {
        // Each case returns the executeUpdate row count, so there is no fall-through between
        // cases.
        switch (dbVendor) {
            case DBVendor.ORACLE:
                // Oracle fills pwd with 69 random letters and salt with 16.
                return sql.executeUpdate('''
                update cmn_sec_users set
                    pwd = dbms_random.string('a', 69)
                    , salt = dbms_random.string('a', 16)
                where   pwd = 'uOKlIQvhjQY5DkehDm8EWN825FHlOsjjRg+jaQcvmlQ='
                and     salt is null
                and     id in
                            (
                                select
                                    res.user_id 
                                from        srm_resources   res
                                inner join  odf_ca_resource odf_res on  odf_res.id = res.id
                                where   odf_res.z_imported_by_intfc = 1
                            )
            ''')

            case DBVendor.MSSQL:
                // Three hyphen-free newid() values give 96 hex characters, cut to 69 for pwd; one
                // gives 32, cut to 16 for salt.
                return sql.executeUpdate('''
                update cmn_sec_users set
                    pwd = left(replace(newid(), '-', '') + replace(newid(), '-', '') + replace(newid(), '-', ''), 69)
                    , salt = left(replace(newid(), '-', ''), 16)
                where   pwd = 'uOKlIQvhjQY5DkehDm8EWN825FHlOsjjRg+jaQcvmlQ='
                and     salt is null
                and     id in
                            (
                                select
                                    res.user_id 
                                from        srm_resources   res
                                inner join  odf_ca_resource odf_res on  odf_res.id = res.id
                                where   odf_res.z_imported_by_intfc = 1
                            )
            ''')

            case DBVendor.POSTGRES:
                // Postgres writes a 32-character MD5 hex string into both columns. Setting salt
                // makes the salt-is-null filter skip these rows on later runs.
                return sql.executeUpdate('''
                update cmn_sec_users set
                    pwd = (SELECT MD5(random()::text))
                    ,salt = (SELECT MD5(random()::text))
                where   pwd = 'uOKlIQvhjQY5DkehDm8EWN825FHlOsjjRg+jaQcvmlQ='
                and     salt is null
                and     id in
                            (
                                select
                                    res.user_id 
                                from        srm_resources   res
                                inner join  odf_ca_resource odf_res on  odf_res.id = res.id
                                where   odf_res.z_imported_by_intfc = 1
                            )
            ''')
        }
    }

}
