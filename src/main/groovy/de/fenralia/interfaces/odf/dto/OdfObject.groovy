/*
 * Holds one object node: its code and API alias, the codes and aliases of its parent and
 * grandparent, and its child objects. toString gives a flat summary, while toDetailedString goes
 * down into each subobject.
 */
package de.fenralia.interfaces.odf.dto

class OdfObject {
    Integer dbId
    String code
    String name
    String apiAlias
    String parentCode
    String parentApiAlias
    String grandparentCode
    String grandparentApiAlias
    List<OdfObject> subObjects
    Boolean isEligible

    String toString() {
        return "[" +
                 "Internal Id: $dbId, Code: $code, API Alias: $apiAlias, Name: $name" +
                 ", Parent Object's API Alias: $parentApiAlias, Grandparent Object's API Alias: $grandparentApiAlias" +
                 ", Number of Subobjects: ${subObjects?.size()}" +
               "]"
    }

    /**
     * Calls itself on every subobject, so the output nests as deep as the tree goes. If subObjects
     * is null, both the count and the list print as null.
     */
    String toDetailedString() {
        return "[" +
                 "Internal Id: $dbId, Code: $code, API Alias: $apiAlias, Name: $name" +
                 ", Parent Object's Code: $parentCode, Parent Object's API Alias: $parentApiAlias" +
                 ", Grandparent Object's Code: $grandparentCode, Grandparent Object's API Alias: $grandparentApiAlias" +
                 ", Number of Subobjects: ${subObjects?.size()}, Subobjects: ${subObjects?.collect{ it.toDetailedString() }}"  +
               "]"
    }
}
