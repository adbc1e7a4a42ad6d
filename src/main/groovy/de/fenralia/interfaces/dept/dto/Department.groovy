/*
 * Holds one department record as a Target subclass, and each exchanged property carries an
 * ApiAlias name, such as dbId under "_internalId" and stagingDbId under "staging_internalId".
 * Parent, manager and entity each appear both as an internal id and as a code. childDepartments
 * links departments into a tree, and toString prints the whole subtree.
 */
package de.fenralia.interfaces.dept.dto

import de.fenralia.interfaces.shared.annotation.ApiAlias
import de.fenralia.interfaces.shared.dto.Target

class Department extends Target {
    @ApiAlias("_internalId")
    Integer dbId

    @ApiAlias("code")
    String code

    @ApiAlias("name")
    String name

    @ApiAlias("description")
    String description

    @ApiAlias("isActive")
    Boolean isActive

    @ApiAlias("parentDbId")
    Integer parentDbId

    @ApiAlias("parentCode")
    String parentCode

    @ApiAlias("managerDbId")
    Integer managerDbId

    @ApiAlias("managerResourceCode")
    String managerResourceCode

    @ApiAlias("entityDbId")
    Integer entityDbId

    @ApiAlias("entity")
    String entity

    /**
     * Defaults to an empty list, so toString prints [] rather than null when no locations are set.
     */
    @ApiAlias("locations")
    List<String> locations = []

    @ApiAlias("staging_internalId")
    Integer stagingDbId

    @ApiAlias("depth")
    Integer depth

    @ApiAlias("obsPath")
    String obsPath

    /**
     * This is the only property without an ApiAlias, and it holds the hierarchy built in memory.
     */
    List<Department> childDepartments = []

    @Override
    String toString() {
        // Interpolating childDepartments calls toString on each child, so one call prints every
        // descendant nested inside brackets.
        return "[" +
            "Internal Id: ${this.dbId}, " +
            "Code: ${this.code}, " +
            "Name: ${this.name}, " +
            "Description: ${this.description}, " +
            "isActive: ${this.isActive}, " +
            "Parent Internal Id: ${this.parentDbId}, " +
            "Parent Code: ${this.parentCode}, " +
            "Manager Internal Id: ${this.managerDbId}, " +
            "Manager Resource Code: ${this.managerResourceCode}, " +
            "Entity Internal Id: ${this.entityDbId}, " +
            "Entity: ${this.entity}, " +
            "Locations: ${this.locations}, " +
            "Staging Internal Id: ${this.stagingDbId}, " +
            "Depth: ${this.depth}, " +
            "OBS Path: ${this.obsPath}, " +
            "Child Departments: ${this.childDepartments}" +
        "]"
    }
}
