/*
 * Describes a lookup whose values come from a query, keyed by a hidden column and shown through a
 * display column.
 */
package de.fenralia.interfaces.cmn.dto

import groovy.transform.ToString

@ToString(includeNames = true)
class DynamicLookup {
    String lookupType
    Integer sqlId             // based on query
    String dbKeyAttribute     // hidden column - lookup key
    String displayAttribute   // displayed column - lookup value

    /**
     * By Groovy truth an empty string or a sqlId of 0 counts as missing. The first missing field,
     * checked in declaration order, raises the exception, and displayAttribute is never checked.
     */
    void validateProperties() {
        if (lookupType && sqlId && dbKeyAttribute) {
            return
        }
        if (!lookupType) {
            throw new Exception("Lookup Type is unknown for dynamic lookup ${this.toString()}.")
        }
        if (!sqlId) {
            throw new Exception("Query Id is unknown for dynamic lookup ${this.toString()}.")
        }
        if (!dbKeyAttribute) {
            throw new Exception("Hidden Attribute is unknown for dynamic lookup ${this.toString()}.")
        }
    }
}
