/*
 * Four string fields, each tagged with an alias equal to its own name.
 */
package de.fenralia.interfaces.shared.dto

import de.fenralia.interfaces.shared.annotation.ApiAlias
import groovy.transform.ToString

@ToString(includeNames = true)
class RestFileProperty {
  @ApiAlias("fileName")
  String fileName
  /**
   * The alias keeps the leading underscore, so it matches `_type` exactly.
   */
  @ApiAlias("_type")
  String _type
  @ApiAlias("mimeType")
  String mimeType
  @ApiAlias("url")
  String url
}
