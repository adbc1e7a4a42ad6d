/*
 * Collects the API-exposed properties of a class, both declared fields marked with ApiAlias and
 * properties added at runtime through the metaclass, and converts raw values to the types those
 * properties need. addPropertiesToClass adds properties whose types come from inferDataType and
 * records their names in a static registry keyed by canonical class name.
 * getApiAnnotatedVirtualClassProperties reads that registry, so it only sees properties added
 * earlier. prepareStagingValues uses a ClassProperty list to find each target variable's alias and
 * builds a map keyed by staging API attribute name.
 */
package de.fenralia.interfaces.utils

import de.fenralia.interfaces.cmn.dto.enums.InterfaceSourceTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceStatusEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceTargetTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceTypeEnum
import de.fenralia.interfaces.odf.dto.OdfAttribute
import de.fenralia.interfaces.odf.dto.StgToTgt
import de.fenralia.interfaces.odf.dto.enums.UpdateTypeEnum
import de.fenralia.interfaces.shared.annotation.ApiAlias
import de.fenralia.interfaces.shared.dto.ClassProperty

import java.lang.reflect.Field
import java.util.regex.Pattern

/**
 * Shared helper methods
 */
class SharedUtils {

    /**
     * Shared state for the class: canonical class name mapped to the names of properties added at
     * runtime; addPropertiesToClass writes it and getApiAnnotatedVirtualClassProperties reads it.
     */
    static Map<String, List<String>> VIRTUAL_API_ANNOTATED_PROPERTIES = [:]

    /**
     * Retrieve all API annotated class properties of a class.
     *
     * @param entityClass The class to be processed.
     *
     * @return List of properties each containing a data type, a name and an API alias.
     */
    static List<ClassProperty> getApiAnnotatedClassProperties (Class entityClass) {
        List physicalClassProperties = getApiAnnotatedPhysicalClassProperties(entityClass)
        List virtualClassProperties = getApiAnnotatedVirtualClassProperties(entityClass)

        // Physical properties come first, then virtual ones; the same name can appear in both
        // lists.
        return physicalClassProperties + virtualClassProperties
    }

    static List<ClassProperty> getApiAnnotatedPhysicalClassProperties (Class entityClass) {
        // declaredFields only covers fields declared on this class, not inherited ones; when the
        // annotation value is Groovy-false, the alias falls back to the field name.
        return entityClass.declaredFields.findAll { it.isAnnotationPresent(ApiAlias) }?.collect { Field field ->
            return new ClassProperty(
                    dataType: field.type,
                    name: field.name,
                    apiAlias: field.getAnnotation(ApiAlias)?.value() ?: field.name
            )
        } ?: []
    }

    static List<ClassProperty> getApiAnnotatedVirtualClassProperties (Class entityClass) {
        // The metaclass lists ordinary properties and those added through addPropertiesToClass, so
        // this maps every known property name to its type.
        Map propertiesByType = entityClass.metaClass.properties.collectEntries { [it.name, it.type] }

        // A class with no registry entry yields an empty list, and registered names the metaclass
        // no longer knows are dropped; virtual properties always use their name as alias.
        return VIRTUAL_API_ANNOTATED_PROPERTIES.get(entityClass.canonicalName)?.findAll {
            propertiesByType.containsKey(it)
        }?.collect { String propertyName ->
            return new ClassProperty(
                    dataType: propertiesByType.get(propertyName),
                    name: propertyName,
                    apiAlias: propertyName
            )
        } ?: []
    }

    /**
     * Cast a value to the given target class.
     *
     * @param targetClass The class to cast to.
     * @param value The value to cast.
     *
     * @return Value casted to appropriate type.
     */
    static def castValue(Class targetClass, def value) {
        // Groovy matches a Class case through isAssignableFrom, so a case also fires for a
        // subclass of the listed class.
        switch (targetClass) {
            case Integer:
                return value as Integer
            case Double:
                return value as Double
            case String:
                return value?.toString()
            case Date:
                return DateUtils.parseRestFormattedStringToDate(value as String)
            case Pattern:
                // A null or empty value is returned unchanged instead of being compiled.
                return value ? Pattern.compile(value as String) : value
            case InterfaceSourceTypeEnum:
                // These three lookups pass the value on even when it is null.
                return InterfaceSourceTypeEnum.get(value as Integer)
            case InterfaceTypeEnum:
                return InterfaceTypeEnum.get(value as Integer)
            case InterfaceStatusEnum:
                return InterfaceStatusEnum.get(value as Integer)
            case UpdateTypeEnum:
                // Any Groovy-false value, including 0 and null, is returned as is, so code 0 never
                // reaches the lookup.
                return value ? UpdateTypeEnum.get(value as Integer) : value
            case InterfaceTargetTypeEnum:
                return value ? InterfaceTargetTypeEnum.get(value as Integer) : value
            default:
                // Types such as BigDecimal, Boolean or List, which inferDataType can produce, pass
                // through unconverted.
                return value
        }
    }

    /**
     * Add a list of non existing properties to a class.
     *
     * @param targetClass The class to be extended.
     * @param attributes Attributes describing the properties to be added.
     *
     * @return List of added properties in the following format: {Data type} {Property name}.
     */
    static List<String> addPropertiesToClass (Class targetClass, List<OdfAttribute> attributes) {
        // Each attribute yields one description string; if one property fails, the exception stops
        // the loop, and the properties added before it stay on the class.
        return attributes.collect { OdfAttribute attribute ->
            Class clazz = inferDataType(attribute)

            // Property name is either assigned API alias or code.
            String propertyName = attribute.apiAlias ?: attribute.code

            // Boolean properties default to false, all others to null.
            if (clazz == Boolean) {
                // Assigning an initial value through the ExpandoMetaClass defines the property
                // with its getter and setter.
                targetClass.metaClass."$propertyName" = false
            } else {
                targetClass.metaClass."$propertyName" = null
            }

            // Set the data type of the new property explicitly.
            targetClass.metaClass.getMetaProperty(propertyName).type = clazz

            // Retrieve the meta property
            MetaProperty metaProp = targetClass.metaClass.getMetaProperty(propertyName)

            // The property is looked up again so that the check covers what the metaclass actually
            // holds.
            if (!metaProp) {
                // If the property could not be added ...
                throw new Exception("Property \"$propertyName\" could not be added to the \"$targetClass\" Class.")
            } else {
                // The name list is rebuilt and the map entry replaced, so adding the same name
                // twice records it twice.
                VIRTUAL_API_ANNOTATED_PROPERTIES << [(targetClass.canonicalName): (VIRTUAL_API_ANNOTATED_PROPERTIES.get(targetClass
                        .canonicalName) ?: []) + [propertyName]]

                // For example, a single-valued 'string' attribute with code 'title' and no alias
                // gives "java.lang.String title".
                return "${metaProp.type.name} $propertyName" as String
            }
        }
    }

    /**
     * Infer the data type from an attribute of the ODF.
     *
     * @param attribute The attribute to be processed.
     *
     * @return A class reference to the inferred data type.
     */
    static Class inferDataType (OdfAttribute attribute) {
        // Example: 'number' with extendedDataType 'double' gives BigDecimal; 'number',
        // multi-valued, with no extended type gives List. Extended types are checked first, so a
        // multi-valued boolean number gives Boolean, and unknown types give Object.
        switch (attribute.dataType) {
            case 'number':
                if (attribute.extendedDataType == 'double') {
                    return BigDecimal
                } else if (attribute.extendedDataType == 'boolean') {
                    return Boolean
                } else if (attribute.isMultiValued) {
                    return List
                } else {
                    return Integer
                }
            case 'string':
                return attribute.isMultiValued ? List : String
            case 'money':
                return BigDecimal
            case 'date':
                return Date
            case 'clob':
                return String
            default:
                return Object
        }
    }

    /**
     * Prepare staging values based on target values of an instance of an entity.
     *
     * @param tgtClassVarToStgToTgtInstanceMap Mapping of class properties to STG-to-TGT instances.
     * @param entity Instance of an entity.
     * @param entityClassProperties All class properties (annotated and unannotated) of an entity.
     * @param valuesToOverwrite Previous values to be overwritten with new values (only valid for API-annotated properties).
     * @param includeOnly Optionally a list of API aliases to be included in the preparation otherwise all API-annotated
     * properties are used.
     *
     * @return Prepared staging values.
     */
    static Map<String, Object> prepareStagingValues (
        Map<String, StgToTgt> tgtClassVarToStgToTgtInstanceMap,
        def entity,
        List<ClassProperty> entityClassProperties,
        Map<String, Object> valuesToOverwrite,
        List<String> includeOnly = []
    ) {
        // An empty includeOnly is Groovy-false, so every entry is kept; otherwise the target
        // variable's API alias must be listed. Each target variable is expected to have a matching
        // entry in entityClassProperties.
        return tgtClassVarToStgToTgtInstanceMap.findAll { String k, StgToTgt v ->
            if (includeOnly) {
                return entityClassProperties.find { it.name == k }.apiAlias in includeOnly
            }

            return true
        }.collectEntries { String tgtClassVar, StgToTgt stgToTgt ->
            String apiAlias = entityClassProperties.find { it.name == tgtClassVar }.apiAlias

            // Example: target variable 'name' with alias 'title' and valuesToOverwrite ['title':
            // 'X'] puts 'X' under the staging API name. Without that key, the value is read
            // dynamically from entity.name.
            return [
                    stgToTgt.stgAttrApi,
                    valuesToOverwrite && apiAlias in valuesToOverwrite.keySet() ? valuesToOverwrite.get(apiAlias) : entity."$tgtClassVar"
            ]
        }
    }
}
