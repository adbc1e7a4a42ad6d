/*
 * Describes a fixed lookup with a key column, a display column and a numeric-key flag, and no
 * query id or validation.
 */
package de.fenralia.interfaces.cmn.dto

import groovy.transform.ToString

@ToString(includeNames = true)
class StaticLookup {
    String lookupType
    Boolean isDbKeyAttributeNumeric // is hidden column numeric?
    String dbKeyAttribute           // hidden column - lookup key
    String displayAttribute         // displayed column - lookup value
}
