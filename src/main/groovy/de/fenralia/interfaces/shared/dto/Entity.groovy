/*
 * Subclasses expose the aliases of their annotated fields as one comma-separated string.
 */
package de.fenralia.interfaces.shared.dto

import de.fenralia.interfaces.utils.SharedUtils

abstract class Entity {
  List<ClassProperty> getApiAnnotatedFieldsList() {
    SharedUtils.getApiAnnotatedClassProperties(this.class)
  }

  String getApiAnnotatedFields() {
    // If the list is null, safe navigation returns null rather than an empty string.
    apiAnnotatedFieldsList?.apiAlias?.join(",")
  }
}
