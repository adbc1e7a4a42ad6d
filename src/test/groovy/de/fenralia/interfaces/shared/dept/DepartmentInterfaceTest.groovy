/*
 * Runs the department interface through ProcessScript and checks the department tables and the
 * staging rows it leaves behind. The resource CSV is imported first so that a manager user already
 * exists. Each test then starts from the departments CSV. Hierarchy checks are covered by the
 * tests: a child set as a parent, duplicate names, a department that is its own parent, and levels
 * below ten.
 */
package de.fenralia.interfaces.shared.dept

import example.ProcessScript
import groovy.json.JsonOutput
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

import static example.HostFixture.data
import static example.HostFixture.reset
import static example.HostFixture.staged
import static org.junit.jupiter.api.Assertions.assertEquals

// The department interface's jobs as the example start runs them, against the host stand-in.
class DepartmentInterfaceTest {
    @BeforeEach
    void setUp() {
        reset()
        // The resources run must come first; otherwise the HQ department's manager user would not
        // exist and its manager column would stay null.
        ProcessScript.runResourcesFromCsv(data('resources_20261201.csv'))
        ProcessScript.runDepartments(data('departments_20261201.csv'))
    }

    /**
     * Maps each department code to its short description, active flag, parent code and manager
     * user name. The left joins leave parent and manager null where none is set.
     */
    static Map<String, List> departments() {
        ProcessScript.sql.rows('''select d.departcode, d.shortdesc, d.is_active, p.departcode as parent, u.user_name from departments d
                left join departments p on p.id = d.parent_department_id left join cmn_sec_users u on u.id = d.department_manager_id''')
                .collectEntries { [(it.departcode): [it.shortdesc, it.is_active, it.parent, it.user_name]] }
    }

    @Test
    void csvFileIsWrittenThroughXogAsAHierarchyWithoutTheRejectedRows() {
        // FIN and OPS are missing here because their rows were rejected during staging.
        assertEquals([HQ: ['Headquarters', 1, null, 'jdoe'], IT: ['Information Technology', 1, 'HQ', null], DEV: ['Development', 1, 'IT', null]], departments())
        Map<String, List> rows = staged('z_itd_intfc_dept', 'z_dept_code_cl')
        assertEquals([5, 'Found more than one record with the same department code'], rows.FIN[0..1])
        assertEquals([5, 'Parent is same as the department code'], rows.OPS[0..1])
        // DEV is staged with status 7 and is still written, as the hierarchy above shows.
        assertEquals(7, rows.DEV[0])
        // DEV sits on level 3, and its path joins the names of its ancestors and itself, each
        // prefixed with a slash.
        assertEquals('3 /Headquarters/Information Technology/Development',
                ProcessScript.sql.firstRow("select z_depth_cl || ' ' || z_obs_path_cl as v from odf_ca_z_itd_intfc_dept where z_dept_code_cl = 'DEV'").v)
    }

    @Test
    void restJsonUpdatesAddsAndDeactivatesTheDepartmentsItMisses() {
        Map results = ProcessScript.runDepartments(data('departments.json').text)

        // The write result prints as its status followed by a space and an empty message.
        assertEquals('SUCCESS ', results.'write departments'.toString())
        // DEV is absent from the JSON input, so it is kept but set inactive. QA is new and is
        // added under IT.
        assertEquals([HQ: ['Headquarters', 1, null, 'jdoe'], IT: ['Information Technology', 1, 'HQ', null], DEV: ['Development', 0, 'IT', null],
                      QA: ['Quality', 1, 'IT', null]], departments())
        // HR has an empty name, so it is rejected with status 5; its third staged value stays
        // null.
        assertEquals([5, 'Z Dept Name Cl (z_dept_name_cl) is not allowed to be empty', null], staged('z_itd_intfc_dept', 'z_dept_code_cl').HR)
    }

    @Test
    void checksRejectAChildAsParentTheSameNameTwiceAndLevelsBelowTen() {
        // HQ under DEV, where DEV is a grandchild of HQ, makes a circle. S1 and S2 share one name.
        // L1 to L10 form a chain that hangs under DEV.
        List input = [[code: 'HQ', name: 'Headquarters', parentCode: 'DEV', active: '1'],
                            [code: 'S1', name: 'Sales', parentCode: 'HQ', active: '1'], [code: 'S2', name: 'Sales', parentCode: 'HQ', active: '1']] +
                (1..10).collect { [code: "L$it", name: "Level $it", parentCode: it == 1 ? 'DEV' : "L${it - 1}", active: '1'] }

        Map results = ProcessScript.runDepartments(JsonOutput.toJson([departments: input]))

        // Both Sales records are counted as duplicates. L8, L9 and L10 fall below level 10, which
        // gives 3. No department names itself as its parent.
        assertEquals([1, 2, 0, 3], results.subMap('child set as parent', 'duplicate names', 'parent same as code', 'below level 10').values().toList())
        Map<String, List> rows = staged('z_itd_intfc_dept', 'z_dept_code_cl')
        assertEquals('Attempt made to set a child department as a parent', rows.HQ[1])
        // HQ below DEV closes a circle, so L1 is on level 4 and L8 on level 11
        assertEquals([5, 5, 6], [rows.S2[0], rows.L8[0], rows.L7[0]])
        // The rejected HQ row does not change the stored HQ, so its parent stays null.
        assertEquals(null, departments().HQ[2])
    }
}
