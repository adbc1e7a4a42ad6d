/*
 * Resolves the host's lookups. initStaticLookupEnum gives each constant of an interface enum the id
 * of the static lookup value with the same code. Dynamic lookups are read through CmnDatabaseUtils,
 * which caches them in InterfaceContext.CACHED_DYNAMIC_LOOKUPS, and their query, stored by the host
 * under the lookup's sqlId, is run with the criteria as bound parameters.
 */
package de.fenralia.interfaces.cmn.service

import com.niku.union.security.SecurityIdentifier
import de.fenralia.interfaces.cmn.dto.DynamicLookup
import de.fenralia.interfaces.cmn.dto.StaticLookup
import de.fenralia.interfaces.cmn.utils.CmnDatabaseUtils
import de.fenralia.interfaces.shared.InterfaceConstant

import groovy.sql.GroovyRowResult
import groovy.sql.Sql

class LookupService {
    /**
     * The static lookup checks have no instance, so they run on the connection of the last service
     * created.
     */
    static Sql lookupSql

    Sql sql
    CmnDatabaseUtils cmnDatabaseUtils

    LookupService(Sql sql) {
        this.sql = sql
        this.cmnDatabaseUtils = new CmnDatabaseUtils(sql)
        lookupSql = sql
    }

    void initStaticLookupEnum(Class enumClass) {
        String lookupType = InterfaceConstant.STATIC_LOOKUPS.get(enumClass.LOOKUP_KEY)
        StaticLookup staticLookup = cmnDatabaseUtils.getStaticLookup(lookupType)
        List<GroovyRowResult> values = cmnDatabaseUtils.getStaticLookupValues(staticLookup)
        enumClass.values().each { constant ->
            // a display name such as "Imported into Staging" matches the constant IMPORTED_INTO_STAGING
            GroovyRowResult value = values.find { (it.name as String)?.trim()?.toUpperCase()?.replaceAll(/\W+/, '_') == constant.name() }
            if (!value) {
                throw new Exception("Could not find value for ${constant.name()} in \"${lookupType}\" lookup.")
            }
            constant.id = value.id as Integer
            constant.name = value.name
        }
    }

    DynamicLookup getDynamicLookup(String lookupType) {
        return cmnDatabaseUtils.getDynamicLookup(lookupType)
    }

    static Boolean validateDynamicLookupValue(SecurityIdentifier securityIdentifier, DynamicLookup dynamicLookup, Map criteria) {
        return queryDynamicLookup(dynamicLookup, criteria).size() > 0
    }

    static Object getDynamicLookupValue(SecurityIdentifier securityIdentifier, DynamicLookup dynamicLookup, String column, Map criteria) {
        List<GroovyRowResult> rows = queryDynamicLookup(dynamicLookup, criteria)
        return rows ? rows.first().get(column.toLowerCase()) : null
    }

    private static List<GroovyRowResult> queryDynamicLookup(DynamicLookup dynamicLookup, Map criteria) {
        dynamicLookup.validateProperties()
        String queryText = lookupSql.firstRow('select query_text from cmn_lov_queries where id = ?', [dynamicLookup.sqlId])?.query_text
        if (!queryText) {
            throw new Exception("Could not find query ${dynamicLookup.sqlId} of dynamic lookup ${dynamicLookup.lookupType}.")
        }
        List params = []
        String where = (criteria ?: [:]).collect { key, value ->
            if (!(key ==~ /\w+/)) {
                throw new Exception("Invalid search field \"${key}\" for dynamic lookup ${dynamicLookup.lookupType}.")
            }
            params << value
            "cast(q.${key} as varchar) = cast(? as varchar)"
        }.join(' and ')
        return lookupSql.rows(("select * from (${queryText}) q" + (where ? " where ${where}" : '')).toString(), params)
    }
}
