/*
 * Carries one record's id, code and name, plus the ids of its parent and grandparent.
 */
package de.fenralia.interfaces.odf.dto

import groovy.transform.ToString

@ToString(includeNames = true)
class OdfObjectInstance {
    Integer dbId
    String code
    String name
    Integer parentDbId
    Integer grandparentDbId
}
