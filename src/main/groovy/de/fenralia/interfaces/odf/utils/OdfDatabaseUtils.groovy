/*
 * Reads the host's object definitions (odf_objects, odf_attributes) and reads and writes the
 * instances of the configuration and staging objects, which the host keeps in one table per object
 * named odf_ca_<object code>; a subobject row points at its master row through odf_parent_id.
 * Table names come from object codes and are inserted with Sql.expand; all values are bound.
 */
package de.fenralia.interfaces.odf.utils

import de.fenralia.interfaces.cmn.dto.enums.InterfaceStatusEnum
import de.fenralia.interfaces.dept.dto.Department
import de.fenralia.interfaces.odf.dto.OdfAttribute
import de.fenralia.interfaces.odf.dto.OdfObject
import de.fenralia.interfaces.shared.InterfaceConstant
import de.fenralia.interfaces.utils.StringUtils

import groovy.sql.GroovyRowResult
import groovy.sql.Sql
import groovy.time.TimeDuration

/**
 * Every query is a GString, so its interpolated values become bound parameters; only table names
 * go in as text, through table().
 */
class OdfDatabaseUtils {
    Sql sql

    OdfDatabaseUtils(Sql sql) {
        this.sql = sql
    }

    private static Object table(String objectCode) {
        // Only letters, digits and underscores pass, which is what allows the code to be written
        // into SQL unbound. For example, 'z_itd_intfc' becomes odf_ca_z_itd_intfc, while 'a b'
        // throws.
        if (!(objectCode ==~ /\w+/)) {
            throw new Exception("Invalid object code \"${objectCode}\"")
        }
        // Sql.expand makes the name part of the statement text instead of a '?' parameter.
        return Sql.expand("odf_ca_${objectCode}")
    }

    OdfObject getOdfObject(String code) {
        // The two outer joins fetch the parent's and grandparent's API aliases in one query; both
        // are null for a top-level object.
        GroovyRowResult row = sql.firstRow("""
            select obj.id, obj.code, obj.name, obj.api_alias, obj.parent_object_code
                , parent.api_alias as parent_api_alias, parent.parent_object_code as grandparent_code
                , grandparent.api_alias as grandparent_api_alias
            from            odf_objects obj
            left outer join odf_objects parent      on  parent.code = obj.parent_object_code
            left outer join odf_objects grandparent on  grandparent.code = parent.parent_object_code
            where   obj.code = $code
        """)
        // An unknown code throws instead of returning null, so callers never receive a missing
        // object.
        if (!row) {
            throw new Exception("Could not find object \"${code}\".")
        }
        return new OdfObject(
                dbId: row.id as Integer, code: row.code, name: row.name, apiAlias: row.api_alias,
                parentCode: row.parent_object_code, parentApiAlias: row.parent_api_alias,
                grandparentCode: row.grandparent_code, grandparentApiAlias: row.grandparent_api_alias,
                isEligible: row.api_alias != null,
                subObjects: sql.rows("select code from odf_objects where parent_object_code = $code order by id").collect { getOdfObject(it.code as String) }
        )
    }

    List<OdfAttribute> getOdfAttributes(String objectCode) {
        // Loaded once and shared by every attribute; the 0/1 flag columns become booleans by
        // comparing with 1.
        OdfObject odfObject = getOdfObject(objectCode)
        return sql.rows("""
            select code, api_alias, name, is_custom, data_type, extended_type, data_size, is_read_only, is_multi_valued, lookup_type
            from    odf_attributes
            where   object_code = $objectCode
            order by id
        """).collect { GroovyRowResult row ->
            new OdfAttribute(odfObject: odfObject, code: row.code, apiAlias: row.api_alias, name: row.name,
                    isCustom: row.is_custom == 1, dataType: row.data_type, extendedDataType: row.extended_type,
                    dataSize: row.data_size as Integer, isReadOnly: row.is_read_only == 1,
                    isMultiValued: row.is_multi_valued == 1, lookupType: row.lookup_type)
        }
    }

    Integer getInstanceDbId(String objectCode, String instanceCode) {
        // A missing row, a null id and an id of 0 all lead to the exception below.
        Integer id = sql.firstRow("select id from ${table(objectCode)} where code = $instanceCode")?.id as Integer
        if (!id) {
            throw new Exception("Could not find instance \"${instanceCode}\" of object \"${objectCode}\".")
        }
        return id
    }

    Integer setRecordDuration(String objectCode, Integer id, TimeDuration duration) {
        // Stores the duration in milliseconds and returns the number of rows updated, 0 if the id
        // is not found.
        return sql.executeUpdate("update ${table(objectCode)} set z_duration_ms = ${duration.toMilliseconds()} where id = $id")
    }

    Integer setRecordStatus(String objectCode, def ids, InterfaceStatusEnum status) {
        return updateRecords(objectCode, ids, 'z_status = ?', [status.id])
    }

    Integer setRecordMessage(String objectCode, def ids, String message, Integer messageDataSize) {
        // The message is cut to messageDataSize bytes before it is stored.
        return updateRecords(objectCode, ids, 'z_message = ?', [StringUtils.truncateStringByByteSize(message, messageDataSize, false, true)])
    }

    Integer setRecordStatusAndMessage(String objectCode, def ids, InterfaceStatusEnum status, String message, Integer messageDataSize) {
        return updateRecords(objectCode, ids, 'z_status = ?, z_message = ?', [status.id, StringUtils.truncateStringByByteSize(message, messageDataSize, false, true)])
    }

    /**
     * ids is one id or a list of them; null ids are left out, and no id updates nothing.
     */
    private Integer updateRecords(String objectCode, def ids, String assignments, List values) {
        // One id becomes a list; nulls are dropped and the rest are cast to Integer, so [3, null,
        // '7'] becomes [3, 7].
        List<Integer> idList = ((ids instanceof Collection ? ids : [ids]) as List).findAll { it != null }.collect { it as Integer }
        if (!idList) {
            return 0
        }
        // The assignment values come before the ids, matching the order of the placeholders.
        // Example: status id 5 with ids [3, 7] runs "set z_status = ? where id in (?,?)" with [5,
        // 3, 7]. The .object call takes the plain name out of the expand wrapper for this String
        // statement.
        return sql.executeUpdate("update ${table(objectCode).object} set ${assignments} where id in (${idList.collect { '?' }.join(',')})".toString(), values + idList)
    }

    /**
     * Validated rows become processed, rows with warnings processed with warnings.
     */
    Integer markRecordsAsProcessed(String subobjectCode, Integer masterInstanceDbId) {
        // Touches only this master's rows in VALIDATED or WARNING; FAILED and already processed
        // rows keep their status.
        return sql.executeUpdate("""
            update ${table(subobjectCode)} set z_status = case when z_status = ${InterfaceStatusEnum.WARNING.id}
                    then ${InterfaceStatusEnum.PROCESSED_WITH_WARNINGS.id} else ${InterfaceStatusEnum.PROCESSED.id} end
            where   odf_parent_id = $masterInstanceDbId
            and     z_status in (${InterfaceStatusEnum.VALIDATED.id}, ${InterfaceStatusEnum.WARNING.id})
        """)
    }

    List<GroovyRowResult> findDuplicateResourceStagingRecords(Integer masterInstanceDbId) {
        // Both rows of a pair are returned, not only the later one. The match ignores case and
        // holds on either the user name or the resource code, and a null value never matches.
        return sql.rows("""
            select res.id as instance_id
            from    ${table(InterfaceConstant.STAGING_SUBOBJECT_CODE_RESOURCE)} res
            where   res.odf_parent_id = $masterInstanceDbId
            and     exists (select 1 from ${table(InterfaceConstant.STAGING_SUBOBJECT_CODE_RESOURCE)} other
                            where other.odf_parent_id = res.odf_parent_id and other.id != res.id
                            and (upper(other.z_user_name_cl) = upper(res.z_user_name_cl) or upper(other.z_res_code_cl) = upper(res.z_res_code_cl)))
        """)
    }

    List<GroovyRowResult> findDuplicateStgDeptCodes(Integer masterInstanceDbId) {
        // Codes are compared with case, so 'D1' and 'd1' are not duplicates.
        return sql.rows("""
            select dept.id as instance_id
            from    ${table(InterfaceConstant.STAGING_SUBOBJECT_CODE_DEPARTMENT)} dept
            where   dept.odf_parent_id = $masterInstanceDbId
            and     exists (select 1 from ${table(InterfaceConstant.STAGING_SUBOBJECT_CODE_DEPARTMENT)} other
                            where other.odf_parent_id = dept.odf_parent_id and other.id != dept.id and other.z_dept_code_cl = dept.z_dept_code_cl)
        """)
    }

    List<GroovyRowResult> findStgDeptParentSameAsCode(Integer masterInstanceDbId) {
        return sql.rows("""
            select dept.id as instance_id
            from    ${table(InterfaceConstant.STAGING_SUBOBJECT_CODE_DEPARTMENT)} dept
            where   dept.odf_parent_id = $masterInstanceDbId
            and     dept.z_parent_code_cl = dept.z_dept_code_cl
        """)
    }

    List<GroovyRowResult> findDuplicateStgDeptNames(Integer masterInstanceDbId) {
        // A name counts as a duplicate only under the same parent, and coalesce makes two rows
        // without a parent count as the same parent.
        return sql.rows("""
            select dept.id as instance_id
            from    ${table(InterfaceConstant.STAGING_SUBOBJECT_CODE_DEPARTMENT)} dept
            where   dept.odf_parent_id = $masterInstanceDbId
            and     exists (select 1 from ${table(InterfaceConstant.STAGING_SUBOBJECT_CODE_DEPARTMENT)} other
                            where other.odf_parent_id = dept.odf_parent_id and other.id != dept.id
                            and other.z_dept_name_cl = dept.z_dept_name_cl
                            and coalesce(other.z_parent_code_cl, '') = coalesce(dept.z_parent_code_cl, ''))
        """)
    }

    /**
     * Follows each staged department's parent code through the staged rows and then the host's
     * departments; a chain longer than 10 puts the department below level 10.
     */
    List<GroovyRowResult> findDepartmentsBelowLevel10(Integer masterInstanceDbId) {
        // Maps each host department code to its parent's code, with null for a top-level
        // department.
        Map<String, String> parentByCode = sql.rows("select dept.departcode, parent.departcode as parent_code from departments dept left outer join departments parent on parent.id = dept.parent_department_id")
                .collectEntries { [it.departcode, it.parent_code] }
        List<GroovyRowResult> staged = sql.rows("select id, z_dept_code_cl, z_parent_code_cl from ${table(InterfaceConstant.STAGING_SUBOBJECT_CODE_DEPARTMENT)} where odf_parent_id = $masterInstanceDbId")
        // Staged parents override the host's, so a department that is both staged and in the host
        // is followed through its new parent.
        parentByCode.putAll(staged.collectEntries { [it.z_dept_code_cl, it.z_parent_code_cl] })
        return staged.findAll { GroovyRowResult row ->
            Integer level = 1
            String parentCode = row.z_parent_code_cl
            Set<String> seen = [row.z_dept_code_cl] as Set
            while (parentCode && seen.add(parentCode) && level <= 10) {
                level++
                parentCode = parentByCode.get(parentCode)
            }
            level > 10
        }.collect { new GroovyRowResult([instance_id: it.id]) }
    }

    List<Department> getStagedDepartments(Integer masterInstanceDbId) {
        // The status test also leaves out rows whose status is null, since comparing null with !=
        // is never true in SQL.
        return sql.rows("""
            select dept.id, dept.z_dept_code_cl, dept.z_dept_name_cl, dept.z_parent_code_cl, dept.z_status
            from    ${table(InterfaceConstant.STAGING_SUBOBJECT_CODE_DEPARTMENT)} dept
            where   dept.odf_parent_id = $masterInstanceDbId
            and     dept.z_status != ${InterfaceStatusEnum.FAILED.id}
        """).collect { new Department(stagingDbId: it.id as Integer, code: it.z_dept_code_cl, name: it.z_dept_name_cl, parentCode: it.z_parent_code_cl) }
    }

    /**
     * Users imported by the interface whose resource has no staging row under this master.
     */
    List<Map<String, Integer>> getUsersMissingInStaging(Integer masterInstanceDbId) {
        // Only resources with a linked user are returned, and codes are compared without case.
        return sql.rows("""
            select usr.id as user_id, res.id as resource_id
            from        srm_resources   res
            inner join  odf_ca_resource odf_res on  odf_res.id = res.id
            inner join  cmn_sec_users   usr     on  usr.id = res.user_id
            where   odf_res.z_imported_by_intfc = 1
            and     not exists (select 1 from ${table(InterfaceConstant.STAGING_SUBOBJECT_CODE_RESOURCE)} stg
                                where stg.odf_parent_id = $masterInstanceDbId and upper(stg.z_res_code_cl) = upper(res.unique_name))
        """).collect { [userDbId: it.user_id as Integer, resourceDbId: it.resource_id as Integer] }
    }

    Integer setUserResourceDbIds(Integer masterInstanceDbId) {
        // Both ids are set for every row of the master, and each becomes null when no user or
        // resource matches the name without case.
        return sql.executeUpdate("""
            update ${table(InterfaceConstant.STAGING_SUBOBJECT_CODE_RESOURCE)} stg set
                z_user_id = (select usr.id from cmn_sec_users usr where upper(usr.user_name) = upper(stg.z_user_name_cl))
                , z_res_id = (select res.id from srm_resources res where upper(res.unique_name) = upper(stg.z_res_code_cl))
            where   stg.odf_parent_id = $masterInstanceDbId
        """)
    }

    Integer markResourcesAsImported(Integer masterInstanceDbId) {
        // Sets the flag that getUsersMissingInStaging reads; staged rows with a null z_res_id flag
        // nothing.
        return sql.executeUpdate("""
            update odf_ca_resource set z_imported_by_intfc = 1
            where   id in (select stg.z_res_id from ${table(InterfaceConstant.STAGING_SUBOBJECT_CODE_RESOURCE)} stg where stg.odf_parent_id = $masterInstanceDbId)
        """)
    }
}
