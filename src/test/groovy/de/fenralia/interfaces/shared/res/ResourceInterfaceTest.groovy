/*
 * Runs the resource interface from CSV, an attached file, REST JSON and LDIF through
 * ProcessScript, and checks the staging rows and the users, resources and groups written. The
 * later tests run the CSV first, so they begin with users already in place. Status 5 rows are not
 * written, while status 7 rows are written with their warning kept as the message. The third
 * staged value grows by one each time a later run stages the same record again.
 */
package de.fenralia.interfaces.shared.res

import de.fenralia.interfaces.cmn.dto.enums.InterfaceSourceTypeEnum
import example.ProcessScript
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

import static example.HostFixture.data
import static example.HostFixture.reset
import static example.HostFixture.staged
import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertTrue

// The resource interface's jobs as the example start runs them, against the host stand-in.
class ResourceInterfaceTest {
    @BeforeEach
    void setUp() {
        reset()
    }

    /**
     * Maps each user name, except admin, to its status id, email, resource code, active flag,
     * availability and group codes. The group codes are joined with commas in group id order. The
     * left join gives nulls for a user without a resource.
     */
    static Map<String, List> users() {
        ProcessScript.sql.rows('''select u.user_name, u.user_status_id, u.email, r.unique_name, r.is_active, r.availability,
                (select string_agg(g.group_code, ',' order by g.id) from cmn_sec_user_groups ug inner join cmn_sec_groups g on g.id = ug.group_id where ug.user_id = u.id) as grps
                from cmn_sec_users u left join srm_resources r on r.user_id = u.id where u.user_name != 'admin' ''')
                .collectEntries { [(it.user_name): [it.user_status_id, it.email, it.unique_name, it.is_active, it.availability, it.grps]] }
    }

    @Test
    void csvFileIsStagedValidatedAndWrittenAsUsersWithResourcesAndGroups() {
        Map results = ProcessScript.runResourcesFromCsv(data('resources_20261201.csv'))

        assertEquals([1], results.'CSV import')
        // After import, the CSV file is found under processed.
        assertTrue(new File('target/interfaces/resources/processed/resources_20261201.csv').exists())
        Map<String, List> rows = staged('z_itd_intfc_res', 'z_res_code_cl')
        assertEquals([6, '', 1], rows.R0001)
        // R0002's email fails validation with status 7, but its user is still created, and the
        // invalid email is kept.
        assertEquals([7, 'Z Email Cl (z_email_cl) has invalid email address (anna.smith@example)', 1], rows.R0002)
        // R0003 and R0004 fail with status 5, so no user is created for them and only two users
        // appear below.
        assertEquals(5, rows.R0003[0])
        assertTrue(rows.R0003[1].contains('has invalid value (yes)'))
        assertEquals([5, 'Z User Name Cl (z_user_name_cl) is not allowed to be empty'], rows.R0004[0..1])
        assertEquals([jdoe: [200, 'john.doe@example.com', 'R0001', 1, 8.0, 'TIME_ENTRY,PROJECT_MANAGER'],
                      asmith: [200, 'anna.smith@example', 'R0002', 1, 7.5, 'TIME_ENTRY']], users())
        assertEquals(1, ProcessScript.sql.firstRow('select count(*) as n from odf_ca_resource where z_imported_by_intfc = 1 and id = 1').n)
        // the resource type comes from the staging-to-target default value
        assertEquals(4, ProcessScript.sql.firstRow('select count(*) as n from odf_ca_z_itd_intfc_res where z_res_type_cl = 1').n)
        // close stores the run duration on the staging master
        assertTrue(ProcessScript.sql.firstRow('select z_duration_ms from odf_ca_z_itd_intfc where id = 1').z_duration_ms > 0)
    }

    @Test
    void csvFileWithOnlyItsHeaderStagesNoRowsInBatchesOrWhole() {
        // The file holds only the first line of the sample CSV, which is its header.
        File header = new File('target/resources_20261203.csv')
        header.text = data('resources_20261201.csv').readLines()[0]

        assertEquals([1], ProcessScript.importInput(ProcessScript.resources(InterfaceSourceTypeEnum.CSV, 'RES_CSV'), header, 'resources', null))
        // Switching the configuration to whole-file reading gives a different import result, yet
        // the staging table stays empty in both modes.
        ProcessScript.sql.execute("update odf_ca_z_itd_intfc_cfg set z_read_src_in_batch = 0 where code = 'RES_CSV'")
        assertEquals([2], ProcessScript.importInput(ProcessScript.resources(InterfaceSourceTypeEnum.CSV, 'RES_CSV'), header, 'resources', null))
        assertEquals(0, ProcessScript.sql.firstRow('select count(*) as n from odf_ca_z_itd_intfc_res').n)
    }

    @Test
    void attachedFileUpdatesAnExistingUserAndDiscardsDuplicateRows() {
        // The first run creates the user for R0001, which the attachment then updates.
        ProcessScript.runResourcesFromCsv(data('resources_20261201.csv'))

        Map results = ProcessScript.runResourcesFromAttachment(data('resources_20261202.csv'))

        assertEquals([2], results.'attachment import')
        // Two duplicate rows in the attached file are discarded. R0009 is rejected with the
        // duplicate message, and the user it describes is never created.
        assertEquals(2, results.'discarded duplicates')
        Map<String, List> rows = staged('z_itd_intfc_res', 'z_res_code_cl')
        // R0001 is staged a second time, so its third value becomes 2.
        assertEquals([6, '', 2], rows.R0001)
        assertEquals([5, 'Found more than one record for the same username or resource code in the same file', 1], rows.R0009)
        assertEquals('j.doe@example.com', users().jdoe[1])
        assertTrue(!users().fgreen)
    }

    @Test
    void restJsonUpdatesDeactivatesAndCreatesWithTheFallbackValue() {
        ProcessScript.runResourcesFromCsv(data('resources_20261201.csv'))

        Map results = ProcessScript.runResourcesFromRest(data('users.json').text)

        // The REST import counts 2 for this input.
        assertEquals(2, results.'REST import')
        Map<String, List> rows = staged('z_itd_intfc_res', 'z_res_code_cl')
        assertEquals([[6, '', 2], [6, '', 3]], [rows.R0001, rows.R0002])
        // The availability text eight is not a number under the de locale, so R0005 gets status 7.
        // Its user is still created, with the fallback availability of 8.0.
        assertEquals([7, 'Z Availability Src (z_availability_src) is not a valid number (eight) for locale de', 1], rows.R0005)
        Map<String, List> users = users()
        // R0002's user is missing from the REST input, so it is deactivated: the user status
        // becomes 201 and the resource's active flag becomes 0.
        assertEquals([201, 0], [users.asmith[0], users.asmith[3]])
        assertEquals([200, 'R0005', 1, 8.0, 'TIME_ENTRY,EXTERNAL'], users.cwhite[[0, 2, 3, 4, 5]])
        assertEquals('Doe-Miller', ProcessScript.sql.firstRow("select last_name from cmn_sec_users where user_name = 'jdoe'").last_name)
        // The REST input changes R0001's last name and availability, the latter to 6.0.
        assertEquals(6.0, users.jdoe[4])
    }

    @Test
    void ldapEntriesAreStagedAndUsersMissingInTheDirectoryAreDeactivated() {
        ProcessScript.runResourcesFromCsv(data('resources_20261201.csv'))

        Map results = ProcessScript.runResourcesFromLdap(data('users.ldif'))

        // Three directory entries are staged and all succeed.
        assertEquals('Out of 3 records, 3 records were successful and 0 records failed.', results.'LDAP import'.toString())
        // One extra staging record is made for the user that the directory lacks. That user is
        // then deactivated with status 201 and active flag 0.
        assertEquals('Out of 1 records, 1 records were successful and 0 records failed.', results.'staging records for missing users'.toString())
        Map<String, List> rows = staged('z_itd_intfc_res', 'z_user_name_cl')
        assertEquals([[6, '', 2], [6, '', 1], [6, '', 3]], [rows.jdoe, rows.dlee, rows.asmith])
        // One entry fails with status 5.
        assertEquals(5, rows.eblack[0])
        Map<String, List> users = users()
        assertEquals([[200, 1], [200, 1], [201, 0]], [users.jdoe, users.dlee, users.asmith].collect { it[[0, 3]] })
    }
}
