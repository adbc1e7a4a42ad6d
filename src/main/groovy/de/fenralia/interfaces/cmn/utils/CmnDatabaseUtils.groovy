/*
 * Reads lookup definitions from the cmn_ lookup tables through one shared Groovy Sql connection
 * and turns them into StaticLookup or DynamicLookup objects. A caller first resolves a static
 * lookup with getStaticLookup and then passes the result to getStaticLookupValues, which uses its
 * column names to fetch the active English id/name pairs. Dynamic lookups are resolved by
 * getDynamicLookup, which keeps each result in InterfaceContext.CACHED_DYNAMIC_LOOKUPS so that
 * later calls for the same type skip the database. Both resolvers throw an Exception when no
 * matching definition row exists.
 */
package de.fenralia.interfaces.cmn.utils

import de.fenralia.interfaces.cmn.dto.DynamicLookup
import de.fenralia.interfaces.cmn.dto.StaticLookup
import de.fenralia.interfaces.shared.InterfaceContext

import groovy.sql.GroovyRowResult
import groovy.sql.Sql

/**
 * Utility methods that are directly working with the database aren't related to specific interface.
 */
class CmnDatabaseUtils {
    /**
     * Every query in this class runs on this connection, so whoever owns it controls its
     * transaction and lifetime.
     */
    Sql sql

    CmnDatabaseUtils(Sql sql) {
        this.sql = sql
    }

    StaticLookup getStaticLookup(String lookupType) {
        // Groovy turns $lookupType in the GString into a bind parameter rather than pasting in the
        // text. The CASE marks the key as numeric only when its column is ID or LOOKUP_ENUM. For
        // example, a key column of lookup_code gives is_integer 0.
        GroovyRowResult lookupTypeRowResult = this.sql.firstRow("""
            select
                lkp_type.lookup_type            as lookup_type
                , lkp_db_attr.column_name       as db_key_attribute /* 4 = ID, 5 = LOOKUP_CODE, 6 = LOOKUP_ENUM, 7 = NAME, 8 = DESCRIPTION */
                , lkp_display_attr.column_name  as display_attribute /* 4 = ID, 5 = LOOKUP_CODE, 6 = LOOKUP_ENUM, 7 = NAME, 8 = DESCRIPTION */
                , case upper(lkp_db_attr.column_name)
                    when 'ID' then 1
                    when 'LOOKUP_ENUM' then 1
                    else 0
                  end                           as is_integer
            from        cmn_lookup_types    lkp_type
            inner join  cmn_list_of_values  lkp_lov             on  lkp_lov.lookup_type_code = lkp_type.lookup_type
            inner join  cmn_lov_objects     lkp_config          on  lkp_config.lookup_type_code = lkp_type.lookup_type
            inner join  cmn_attributes      lkp_db_attr         on  lkp_db_attr.id = lkp_config.key_attribute_id
            inner join  cmn_attributes      lkp_display_attr    on  lkp_display_attr.id = lkp_config.label_attribute_id
            where   lkp_lov.lookup_source_code = 'LOOKUP_SOURCE_STATIC'
            and     lkp_type.lookup_type = $lookupType
        """)

        // firstRow returns null when nothing matches, so this branch is taken only for an existing
        // lookup that has the LOOKUP_SOURCE_STATIC source.
        if (lookupTypeRowResult) {
            return new StaticLookup(
                    lookupType: lookupTypeRowResult.lookup_type,
                    isDbKeyAttributeNumeric: lookupTypeRowResult.is_integer == 1,
                    dbKeyAttribute: lookupTypeRowResult.db_key_attribute,
                    displayAttribute: lookupTypeRowResult.display_attribute,
            )
        } else {
            throw new Exception("Could not find details of \"${lookupType}\" lookup. Either the lookup does not exist or it's not a static lookup.")
        }
    }

    List<GroovyRowResult> getStaticLookupValues(StaticLookup staticLookup) {
        return this.sql.rows("""
            select
                lkp.${Sql.expand(staticLookup.dbKeyAttribute)}      as id
                , lkp.${Sql.expand(staticLookup.displayAttribute)}  as name
            from    cmn_lookups_v   lkp
            where   lkp.language_code = 'en'
            and     lkp.is_active = 1
            and     upper(lkp.lookup_type) = upper(${staticLookup.lookupType})
        """)
    }

    DynamicLookup getDynamicLookup(String lookupType) {
        // The cache key is the caller's exact string. The query below matches case-insensitively,
        // so 'abc' and 'ABC' become two separate cache entries for the same definition.
        if (InterfaceContext.CACHED_DYNAMIC_LOOKUPS.containsKey(lookupType)) {
            return InterfaceContext.CACHED_DYNAMIC_LOOKUPS.get(lookupType)
        }

        // This matches only rows with a LOV_SELECT UI type and a dynamic source. Static lookups
        // are never cached.
        GroovyRowResult lookupRowResult = this.sql.firstRow("""
                select
                    lov.lookup_type_code            as lookup_type
                    , lov.sql_text_id               as sql_id
                    , key_attr.column_name          as db_key_attribute
                    , display_attr.column_name      as display_attribute
                from        cmn_list_of_values  lov
                inner join  cmn_lov_objects     lov_obj         on  upper(lov_obj.lookup_type_code) = upper(lov.lookup_type_code)
                inner join  cmn_attributes      key_attr        on  key_attr.id = lov_obj.key_attribute_id
                inner join  cmn_attributes      display_attr    on  display_attr.id = lov_obj.label_attribute_id
                where   lov_obj.ui_type = 'LOV_SELECT'
                and     lov.lookup_source_code = 'LOOKUP_SOURCE_DYNAMIC'
                and     upper(lov.lookup_type_code) = upper($lookupType)
            """)

        if (lookupRowResult) {
            DynamicLookup dynamicLookup = new DynamicLookup(
                lookupType: lookupRowResult.lookup_type,
                sqlId: lookupRowResult.sql_id as Integer,
                dbKeyAttribute: lookupRowResult.db_key_attribute,
                displayAttribute: lookupRowResult.display_attribute,
            )
            InterfaceContext.CACHED_DYNAMIC_LOOKUPS << [(lookupType): dynamicLookup]

            return dynamicLookup
        } else {
            throw new Exception("Could not find details of \"${lookupType}\" lookup. Either the lookup does not exist or it's not a dynamic lookup.")
        }
    }
}
