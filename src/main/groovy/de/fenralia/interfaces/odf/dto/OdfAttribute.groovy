/*
 * Describes one attribute of an ODF object and links it to the object that owns it. Each field
 * carries the name it has in the API. The class can also build a query filter that fetches the
 * active, non-deprecated attributes of one object.
 */
package de.fenralia.interfaces.odf.dto

import de.fenralia.interfaces.shared.annotation.ApiAlias
import de.fenralia.interfaces.shared.dto.ClassProperty
import de.fenralia.interfaces.shared.dto.Entity

class OdfAttribute extends Entity {
    OdfObject odfObject

    @ApiAlias("code")
    String code
    /**
     * The apiAlias field is read from the API's name value, and the name field is read from label.
     */
    @ApiAlias("name")
    String apiAlias
    @ApiAlias("label")
    String name
    @ApiAlias("isCustom")
    Boolean isCustom
    @ApiAlias("dataType")
    String dataType
    @ApiAlias("extendedType")
    String extendedDataType
    @ApiAlias("size")
    Integer dataSize
    @ApiAlias("isReadOnly")
    Boolean isReadOnly
    @ApiAlias("isMultiValued")
    Boolean isMultiValued
    @ApiAlias("lookupType")
    String lookupType
    @ApiAlias("lookupCode")
    String lookupCode

    /**
     * Takes the base class's list of annotated fields and drops every entry whose alias is 'code'.
     */
    List<ClassProperty> getApiAnnotatedFieldsList() {
        return super.getApiAnnotatedFieldsList().findAll { it.apiAlias != 'code' }
    }

    String toString() {
        return "[" +
               "Code: $code, API Alias: $apiAlias, Maximum Size: $dataSize" +
               ", Data Type: $dataType, Extended Data Type: $extendedDataType, is Read Only: $isReadOnly, is Multi-Valued: $isMultiValued"  +
               "]"
    }

    /**
     * For example, getFilter("project") gives "(resourceName = 'project') and (isActive = true)
     * and (isDeprecated = false)".
     */
    static String getFilter(String objectApiAlias) {
        return "(resourceName = '$objectApiAlias') and (isActive = true) and (isDeprecated = false)"
    }
}
