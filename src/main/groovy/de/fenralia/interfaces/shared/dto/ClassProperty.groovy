/*
 * Holds one field's type, name and alias, and prints them labelled by toString.
 */
package de.fenralia.interfaces.shared.dto

import groovy.transform.ToString

@ToString(includeNames = true)
class ClassProperty {
  Class dataType
  String name
  String apiAlias
}
