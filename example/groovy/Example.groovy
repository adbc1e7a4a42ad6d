/*
 * The example start: starts the host stand-in's REST/XOG server and runs each interface as the host's
 * process scripts do (ProcessScript) on the inputs in example/data, printing what each step returned.
 * Resources come from a CSV file, a file attached to a staging master, REST JSON and LDAP; then the
 * departments and the actuals from CSV and REST JSON.
 */
import example.ProcessScript
import host.HostServer

HostServer hostServer = HostServer.start()
Closure print = { String run, Map results -> results.each { step, result -> println "$run - $step: $result" } }
try {
    print 'resources from CSV', ProcessScript.runResourcesFromCsv(new File('example/data/resources_20261201.csv'))
    print 'resources from an attachment', ProcessScript.runResourcesFromAttachment(new File('example/data/resources_20261202.csv'))
    print 'resources from REST', ProcessScript.runResourcesFromRest(new File('example/data/users.json').text)
    print 'resources from LDAP', ProcessScript.runResourcesFromLdap(new File('example/data/users.ldif'))
    print 'departments from CSV', ProcessScript.runDepartments(new File('example/data/departments_20261201.csv'))
    print 'departments from REST', ProcessScript.runDepartments(new File('example/data/departments.json').text)
    print 'actuals from CSV', ProcessScript.runActuals(new File('example/data/actuals_20261201.csv'), 'T100')
    print 'actuals from REST', ProcessScript.runActuals(new File('example/data/actuals.json').text, 'T200')
    println "staging masters (code, status, duration in ms): " + ProcessScript.sql.rows('select code, z_status, z_duration_ms from odf_ca_z_itd_intfc order by id')*.values()
} finally {
    ProcessScript.sql.close()
    hostServer.stop()
}
