/*
 * Holds one staging sub-record and moves its values in and out as maps. putAll fills properties
 * from a map, and preparePayload reads them back under their API aliases with dates formatted for
 * REST.
 */
package de.fenralia.interfaces.odf.dto

import de.fenralia.interfaces.shared.annotation.ApiAlias
import de.fenralia.interfaces.shared.dto.Entity
import de.fenralia.interfaces.shared.dto.ClassProperty
import de.fenralia.interfaces.utils.DateUtils
import groovy.transform.ToString

@ToString(includeNames = true)
class StgSubRecord extends Entity {

  @ApiAlias("_internalId")
  Integer _internalId
  @ApiAlias("code")
  String code
  @ApiAlias("name")
  String name
  @ApiAlias("z_status")
  Integer status
  @ApiAlias("z_message")
  String message

  void putAll (final Map<String, Object> values) {
    // Each map key is an API alias and fills the property that carries it; a key that no property
    // carries as its alias is used as the property name.
    Map<String, String> nameByApiAlias = this.apiAnnotatedFieldsList.collectEntries { [it.apiAlias, it.name] }
    values.each { String apiAlias, Object value ->
      setProperty(nameByApiAlias.get(apiAlias) ?: apiAlias, value)
    }
  }

  Map<String, Object> preparePayload() {
    // Only properties with an alias are kept, and only Date-typed values go through DateUtils, so
    // status is sent as z_status.
    this.apiAnnotatedFieldsList.findAll { it.apiAlias }.collectEntries { ClassProperty classProperty ->
      def value = classProperty.dataType == Date ? DateUtils.formatDateToRestFormattedString(this."${classProperty.name}") : this."${classProperty.name}"

      [classProperty.apiAlias, value]
    }
  }
}
