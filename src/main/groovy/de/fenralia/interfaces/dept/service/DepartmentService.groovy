/*
 * Reads departments from Clarity or from staging records, arranges them into a parent/child tree,
 * turns that tree into a XOG department write request and sends it. The constructor builds a map
 * from target class property names to their staging-to-target mappings. getDepartmentsToWrite uses
 * that map to fetch staged records in batches and adds manager resource codes and entities from
 * the database. buildDepartmentHierarchy links children to parents and sets depth and path.
 * createXMLStructure then nests each child element inside its parent's element. writeDepartments
 * runs these steps in order and throws unless the XOG result is neither bad nor a warning.
 */
package de.fenralia.interfaces.dept.service

import com.niku.union.config.ConfigurationManager

import de.fenralia.clarity.xog.ITDXogClient
import de.fenralia.interfaces.cmn.dto.enums.InterfaceStatusEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceTargetTypeEnum
import de.fenralia.interfaces.dept.dto.Department
import de.fenralia.interfaces.dept.utils.DeptDatabaseUtils
import de.fenralia.interfaces.odf.dto.StgToTgt
import de.fenralia.interfaces.shared.InterfaceContext
import de.fenralia.interfaces.shared.dto.ClassProperty
import de.fenralia.interfaces.shared.service.TargetService
import de.fenralia.interfaces.utils.SharedUtils
import de.fenralia.interfaces.utils.xog.XogUtils
import de.fenralia.interfaces.utils.xog.dto.XogResult
import de.fenralia.interfaces.utils.xog.dto.enums.XogStatus

import groovy.xml.StreamingMarkupBuilder
import groovy.xml.XmlUtil

class DepartmentService extends TargetService {

    ITDXogClient xogger
    DeptDatabaseUtils deptDatabaseUtils

    DepartmentService(InterfaceContext ctx, InterfaceTargetTypeEnum tgtType, ITDXogClient xogger) {
        super(ctx, tgtType)
        // Keys are the name of the target class property whose apiAlias equals the mapping's
        // tgtAttrCode. Mappings without a tgtAttrCode are dropped, so only attributes that reach
        // the target appear in the field list and the batch fetch.
        this.tgtClassVarToStgToTgtInstanceMap = ctx.tgtTypeToStgAttrApiToStgToTgtInstanceMap.get(InterfaceTargetTypeEnum.DEPARTMENT).values().findAll { it.tgtAttrCode }
                .collectEntries { StgToTgt stgToTgt ->
                    [(this.tgtClassProperties.find { it.apiAlias == stgToTgt.tgtAttrCode }.name): stgToTgt]
                }
        this.xogger = xogger
        this.deptDatabaseUtils = new DeptDatabaseUtils(ctx.sql)
    }

    List<Department> getFlatDepartmentsFromClarity() {
        return deptDatabaseUtils.flatDepartmentsFromClarity
    }

    List<Department> getDepartmentHierarchyFromClarity() {
        return buildDepartmentHierarchy(deptDatabaseUtils.flatDepartmentsFromClarity)
    }

    // Build department hierarchy by tracing parent-child relationships recursively
    List<Department> buildDepartmentHierarchy(List<Department> flatDepartments, Department parentDepartment = null) {
        // With no parent, the first call picks the departments that have no parentCode as roots.
        // Each level then takes the departments whose parentCode equals the current code. For A
        // (no parent) and B (parent A), A gets depth 1 and obsPath "/A", and B gets depth 2 and
        // "/A/B". A department whose parentCode matches no code in the list is never placed in the
        // tree. The passed objects are changed in place.
        return flatDepartments.findAll { it.parentCode == parentDepartment?.code || (!it.parentCode && !parentDepartment) }.collect { Department department ->
            department.depth = (parentDepartment?.depth ?: 0) + 1
            department.obsPath = "${parentDepartment?.obsPath ?: ''}/${department.name}"
            department.childDepartments = buildDepartmentHierarchy(flatDepartments, department)
            department
        }
    }

    List<Department> flattenDepartmentHierarchy(List<Department> departments) {
        // Lists the given level first, then the flattened subtree of each department in turn. For
        // roots R1 and R2 this gives R1, R2, then R1's descendants, then R2's descendants.
        departments + departments.collect { Department department -> flattenDepartmentHierarchy(department.childDepartments) }?.flatten()
    }

    List<Department> getDescendants(Department department) {
        department.childDepartments + department.childDepartments.collect { getDescendants(it) }.flatten()
    }

    /**
     * A staged record is reported when its code matches an existing department and its new
     * parentCode is one of that department's own descendants. Such a move would make the
     * department a child of its own subtree.
     */
    List<Department> validateChildParentRelationship(List<Department> departments, List<Department> stagedDepartments) {
        List invalidRelationships = []
        departments.each { department ->
            List descendantCodes = getDescendants(department).code
            List invalidStagedDepartments = stagedDepartments.findAll { it.code == department.code && it.parentCode in descendantCodes}
            invalidRelationships = invalidRelationships + invalidStagedDepartments
            // Recursing into the children checks every level of the existing tree, not just the
            // roots.
            invalidRelationships = invalidRelationships + validateChildParentRelationship(department.childDepartments, stagedDepartments)
        }
        return invalidRelationships
    }

    List<Department> getDepartmentsMissingInStaging(Integer masterInstanceDbId) {
        return deptDatabaseUtils.getDepartmentsMissingInStaging(masterInstanceDbId)
    }

    List<Department> buildDepartmentHierarchyFromStaging(Integer masterInstanceDbId, List<InterfaceStatusEnum> statuses, Integer batchSize) {
        Map departmentsToWrite = getDepartmentsToWrite(masterInstanceDbId, statuses, batchSize)
        // Only the Department values are kept, so the staging database ids do not reach the tree
        // or the XML.
        List departments = departmentsToWrite.collect { k, v -> v }
        return buildDepartmentHierarchy(departments)
    }

    List<Department> buildDepartmentHierarchyFromStaging(Integer masterInstanceDbId, Integer batchSize) {
        // VALIDATED and WARNING are the default statuses, here and in the matching
        // getDepartmentsToWrite overload.
        return buildDepartmentHierarchyFromStaging(masterInstanceDbId, [InterfaceStatusEnum.VALIDATED, InterfaceStatusEnum.WARNING], batchSize)
    }

    Map<Integer, Department> getDepartmentsToWrite(Integer masterInstanceDbId, List<InterfaceStatusEnum> statuses, Integer batchSize) {
        // The returned map is keyed by staging database id. Manager and entity arrive only as
        // database ids, so the loop below resolves them to the codes that the XML needs.
        Map departments = entityRestUtils.getDepartmentsToProcessInBatches(masterInstanceDbId, tgtClassVarToStgToTgtInstanceMap, getDeptFilterString(statuses), getDeptFieldsString(), batchSize)
        departments.each { Integer stagingDbId, Department department ->
            department.managerResourceCode = deptDatabaseUtils.getResourceCodeByDbId(department.managerDbId)
            department.entity = deptDatabaseUtils.getEntityByDbId(department.entityDbId)
        }
        return departments
    }

    Map<Integer, Department> getDepartmentsToWrite(Integer masterInstanceDbId, Integer batchSize) {
        return getDepartmentsToWrite(masterInstanceDbId, [InterfaceStatusEnum.VALIDATED, InterfaceStatusEnum.WARNING], batchSize)
    }

    static String getDeptFilterString(List<InterfaceStatusEnum> statuses) {
        // For statuses with ids 3 and 5 this gives "(z_status in (3,5))". A null or empty list
        // gives an empty filter.
        statuses ? "(z_status in (${statuses.id.join(',')}))" : ''
    }

    String getDeptFieldsString() {
        // Comma-separated staging attribute API names taken from the mapping values, or null when
        // no mapping map exists.
        tgtClassVarToStgToTgtInstanceMap?.values()?.stgAttrApi?.join(',')
    }

    String createXMLStructure(List<Department> departmentHierarchy) {
        // Falls back to '16' as the header version when the configuration has no version property.
        String clarityVersion = ConfigurationManager.getInstance().getVersionProperty('version') ?: '16'
        List virtualClassProperties = SharedUtils.getApiAnnotatedVirtualClassProperties(Department)
        StreamingMarkupBuilder markupBuilder = new StreamingMarkupBuilder()
        // The closure's builder argument is passed down to convertDepartmentToXML, so that
        // method's elements are written inside the Departments element.
        def xml = markupBuilder.bind { builder ->
            NikuDataBus {
                Header(action        : 'write',
                        externalSource: 'NIKU',
                        objectType    : 'department',
                        version       : clarityVersion)
                Departments {
                    departmentHierarchy.each { Department department ->
                        convertDepartmentToXML(builder, department, virtualClassProperties)
                    }
                }
            }
        }
        return XmlUtil.serialize(xml as Writable)
    }

    void convertDepartmentToXML(def builder, Department department, List<ClassProperty> virtualClassProperties) {
        // Manager and entity are written as the codes resolved in getDepartmentsToWrite, and
        // isActive is written as 1 or 0.
        builder.Department(department_code : department.code,
                short_description : department.name,
                is_active : department.isActive ? 1 : 0,
                dept_manager_code : department.managerResourceCode,
                entity : department.entity) {
            Description(department.description)
            LocationAssociations {
                department.locations.each { String location ->
                    LocationAssociation(locationcode: location)
                }
            }
            CustomInformation {
                // Writes one ColumnValue per API-annotated virtual property. Its value is read
                // from the department dynamically by property name.
                virtualClassProperties.each { ClassProperty virtualClassProperty ->
                    ColumnValue(name: virtualClassProperty.name, department."${virtualClassProperty.name}")
                }
            }
            // Each child element is emitted inside its parent's Department element, so XOG
            // receives the hierarchy through the nesting alone.
            department.childDepartments.each { Department childDepartment ->
                convertDepartmentToXML(builder, childDepartment, virtualClassProperties)
            }
        }
    }

    XogResult writeDepartments(Integer masterInstanceDbId, List<InterfaceStatusEnum> statuses, Integer batchSize) {
        List departmentHierarchy = buildDepartmentHierarchyFromStaging(masterInstanceDbId, statuses, batchSize)
        String departmentXML = createXMLStructure(departmentHierarchy)
        return writeDepartments(departmentXML)
    }

    XogResult writeDepartments(String departmentXML) {
        XogResult xogResult = XogUtils.execXog(xogger, departmentXML)
        // A warning status counts as a failure here too. The exception carries the status, the XOG
        // response and the submitted XML for diagnosis.
        if (xogResult.isBad() || xogResult.status == XogStatus.WARNING) {
            throw new Exception("XOG call not successful (${xogResult.status}),\r\nXOG response: \r\n${xogResult.xogResponse},\r\nInput Department XOG: \r\n${departmentXML}")
        }
        return xogResult
    }

}
