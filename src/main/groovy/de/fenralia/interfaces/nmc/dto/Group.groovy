/*
 * Holds one group's database id, code, name and active flag.
 */
package de.fenralia.interfaces.nmc.dto

import groovy.transform.ToString

@ToString(includeNames = true)
class Group {
    Integer dbId
    String groupCode
    String groupName
    Boolean isActive
}
