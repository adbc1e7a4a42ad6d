package example

import host.HostServer

// The host stand-in for the job tests: its server started once, its database loaded anew for each test.
class HostFixture {
    static HostServer server

    static void reset() {
        server = server ?: HostServer.start()
        // the data script's temporary tables live as long as the session
        ProcessScript.sql.execute('discard temp')
        ProcessScript.sql.execute(new File('stubs/sql/host-schema.sql').text)
        ProcessScript.sql.execute(new File('stubs/sql/host-data.sql').text)
        new File('target/interfaces').deleteDir()
    }

    static File data(String name) {
        new File("example/data/$name")
    }

    // the staged rows of the last staging master: [key: [status, message, operation type]]
    static Map<String, List> staged(String subobject, String key) {
        ProcessScript.sql.rows("select * from odf_ca_${subobject} where odf_parent_id = (select max(id) from odf_ca_z_itd_intfc) order by id".toString())
                .collectEntries { [(it[key]): [it.z_status as Integer, it.z_message ?: '', it.z_operation_type as Integer]] }
    }
}
