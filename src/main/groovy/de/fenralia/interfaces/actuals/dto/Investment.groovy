/*
 * An investment of the host, with the object type it belongs to and that type's API alias, which
 * makes up the REST path of its tasks.
 */
package de.fenralia.interfaces.actuals.dto

import groovy.transform.ToString

@ToString(includeNames = true)
class Investment {
    Long id
    String code
    String name
    String type
    String typeApiAlias
}
