/*
 * Reads department data for the interface from the Clarity tables through a shared Groovy Sql
 * connection and turns the rows into Department objects. Both department queries select the same
 * columns and pass their rows through one converter. The converter adds a location lookup for each
 * row and copies extra columns onto each object as dynamic properties. Small lookups resolve a
 * manager's resource code or an entity name from a database id.
 */
package de.fenralia.interfaces.dept.utils

import de.fenralia.interfaces.dept.dto.Department
import de.fenralia.interfaces.shared.InterfaceConstant
import de.fenralia.interfaces.shared.dto.ClassProperty
import de.fenralia.interfaces.utils.SharedUtils

import groovy.sql.GroovyRowResult
import groovy.sql.Sql

/**
 * Holds no state besides the connection, so every call queries the database afresh.
 */
class DeptDatabaseUtils {
    Sql sql

    DeptDatabaseUtils(Sql sql) {
        this.sql = sql
    }

    /**
     * Row keys must match the column aliases chosen in the two department queries below.
     */
    List<Department> convertRowsToDepartments(List<GroovyRowResult> departmentRows) {
        // Computed once per call and reused for every row.
        List<ClassProperty> virtualClassProperties = SharedUtils.getApiAnnotatedVirtualClassProperties(Department)

        // dbId reads the id column that odf_dept.* supplies, which equals dept.id through the
        // join. isActive is true only for 1, and the queries map a null is_active to 0. Each row
        // also runs one location query keyed on its department code, and locations becomes the
        // list of those location ids.
        return departmentRows.collect { GroovyRowResult rowResult ->
            Department department = new Department(
                    dbId: rowResult.id as Integer

                    // Standard department attributes
                    , code: rowResult.departcode
                    , name: rowResult.shortdesc
                    , description: rowResult.description
                    , isActive: rowResult.is_active == 1

                    , parentDbId: rowResult.parent_department_id as Integer
                    , parentCode: rowResult.parent_departcode
                    , managerDbId: rowResult.manager_id as Integer
                    , managerResourceCode: rowResult.manager_resource_code
                    , entityDbId: rowResult.entity_id as Integer
                    , entity: rowResult.entity
                    , locations: getLocationDeptFromClarity(rowResult.departcode)?.locationid
            )

            // Virtual department class properties, added to the department's metaClass
            virtualClassProperties.each { ClassProperty virtualClassProperty ->
                department.metaClass."$virtualClassProperty.name" = SharedUtils.castValue(
                        virtualClassProperty.dataType
                        , rowResult."$virtualClassProperty.name"
                )
            }

            return department
        }
    }

    /**
     * Returns every department that has a row in odf_ca_department and a matching entity, because
     * both are inner joins.
     */
    List<Department> getFlatDepartmentsFromClarity() {
        return convertRowsToDepartments(getDepartmentRowsFromClarity())
    }

    List<GroovyRowResult> getDepartmentRowsFromClarity() {
        return sql.rows('''
            select
                dept.departcode, dept.shortdesc, dept.description, coalesce(dept.is_active, 0) as is_active
                , parent_dept.id as parent_department_id, parent_dept.departcode as parent_departcode
                , usr_mgr.id as manager_id, res_mgr.unique_name as manager_resource_code
                , entity.id as entity_id, entity.entity as entity
                , odf_dept.*
            from            departments         dept
            inner join      odf_ca_department   odf_dept    on  odf_dept.id = dept.id
            left outer join departments         parent_dept on  parent_dept.id = dept.parent_department_id
            inner join      entity              entity      on  entity.id = dept.entity_id
            left outer join cmn_sec_users       usr_mgr     on  usr_mgr.id = dept.department_manager_id
            left outer join srm_resources       res_mgr     on  res_mgr.user_id = dept.department_manager_id
        ''')
    }

    /**
     * Same conversion as the full load, restricted to departments that have no staging record yet.
     */
    List<Department> getDepartmentsMissingInStaging(Integer masterInstanceDbId) {
        return convertRowsToDepartments(getDepartmentRowsMissingInStaging(masterInstanceDbId))
    }

    /**
     * The table name is built from the constant and inserted literally with Sql.expand, because a
     * table name cannot be a bind parameter. masterInstanceDbId stays a bound value. A department
     * counts as missing when no row under this master instance has its departcode in
     * z_dept_code_cl.
     */
    List<GroovyRowResult> getDepartmentRowsMissingInStaging(Integer masterInstanceDbId) {
        String subobjectCode = InterfaceConstant.STAGING_SUBOBJECT_CODE_DEPARTMENT

        return sql.rows("""
            select
                dept.departcode, dept.shortdesc, dept.description, coalesce(dept.is_active, 0) as is_active
                , parent_dept.id as parent_department_id, parent_dept.departcode as parent_departcode
                , usr_mgr.id as manager_id, res_mgr.unique_name as manager_resource_code
                , entity.id as entity_id, entity.entity as entity
                , odf_dept.*
            from            departments         dept
            inner join      odf_ca_department   odf_dept    on  odf_dept.id = dept.id
            left outer join departments         parent_dept on  parent_dept.id = dept.parent_department_id
            inner join      entity              entity      on  entity.id = dept.entity_id
            left outer join cmn_sec_users       usr_mgr     on  usr_mgr.id = dept.department_manager_id
            left outer join srm_resources       res_mgr     on  res_mgr.user_id = dept.department_manager_id
            where   not exists
                        (
                            select
                                intfc_dept.id
                            from    ${Sql.expand("odf_ca_${subobjectCode}")}    intfc_dept
                            where   intfc_dept.odf_parent_id = $masterInstanceDbId
                            and     intfc_dept.z_dept_code_cl = dept.departcode
                        )
        """)
    }

    /**
     * A null argument makes its filter match any row whose column is not null. For example,
     * departcode 'D1' with a null locationid returns every location of D1.
     */
    List<GroovyRowResult> getLocationDeptFromClarity(String departcode = null, String locationid = null) {
        return sql.rows('''
            select
                dept_id, locn_id, departcode, locationid
            from    locationdept
            where   departcode = coalesce(?, departcode)
            and     locationid = coalesce(?, locationid)
        ''', [departcode, locationid])
    }

    /**
     * A null or zero id returns null without querying, and an unknown id also gives null through
     * the safe navigation.
     */
    String getResourceCodeByDbId(Integer userDbId) {
        return userDbId ? sql.firstRow("select unique_name from srm_resources where user_id = $userDbId")?.unique_name : null
    }

    /**
     * With a null id the comparison matches no row, so the result is null.
     */
    String getEntityByDbId(Integer entityDbId) {
        return sql.firstRow("select entity from entity where id = $entityDbId")?.entity
    }
}
