/*
 * Stand-in settings of the host: where its database and its REST / XOG endpoint are on this machine.
 * System properties db.url, db.user, db.password and rest.base.url override the defaults.
 */
package host

import groovy.sql.Sql

class HostSettings {
    static String getDbUrl() { System.getProperty('db.url', 'jdbc:postgresql://localhost:5432/ppm') }

    static Sql openSql() {
        return Sql.newInstance(dbUrl, System.getProperty('db.user', 'ppm'), System.getProperty('db.password', 'ppm'), 'org.postgresql.Driver')
    }

    static String getRestBaseUrl() { System.getProperty('rest.base.url', 'http://localhost:8089/ppm/rest/v1') }
}
