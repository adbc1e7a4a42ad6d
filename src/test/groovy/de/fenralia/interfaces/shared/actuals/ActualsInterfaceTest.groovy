/*
 * Runs the actuals interface end to end through ProcessScript and checks what reaches the posting
 * tables and the staging rows. Each test starts from reset data in which only two resource codes
 * exist, so transactions for any other resource are rejected. CSV and REST JSON input go through
 * the same job.
 */
package de.fenralia.interfaces.shared.actuals

import example.ProcessScript
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

import static example.HostFixture.data
import static example.HostFixture.reset
import static example.HostFixture.staged
import static org.junit.jupiter.api.Assertions.assertEquals

// The actuals interface's jobs as the example start runs them, against the host stand-in.
class ActualsInterfaceTest {
    @BeforeEach
    void setUp() {
        reset()
        // Only R0001 and R0006 exist, so a transaction naming another resource fails with the
        // RESOURCE error code.
        ProcessScript.sql.execute("insert into srm_resources (id, unique_name) values (1, 'R0001'), (2, 'R0006')")
    }

    /**
     * Joins the WIP row, its values and its actuals row on the transaction number. Each posted
     * transaction becomes one string of external id, quantity and total cost, in transaction
     * order.
     */
    static List posted() {
        ProcessScript.sql.rows('''select w.external_id || ' ' || w.quantity || ' ' || v.totalcost as t from ppa_wip w
                inner join ppa_wip_values v on v.transno = w.transno inner join prj_actuals a on a.transno = w.transno order by w.transno''').t
    }

    @Test
    void csvTransactionsArePostedWithZeroUnitsAsPlusAndMinusOneAndTheRemainingCost() {
        Map results = ProcessScript.runActuals(data('actuals_20261201.csv'), 'T100')

        assertEquals(['T100'], ProcessScript.sql.rows('select code from prj_tasks').code)
        // A2 has zero units and is posted twice: once as +1 carrying its cost of 50.00, and once
        // as -1 with zero cost. A1's delta follows the same pattern: +1 with 0.010, then -1 with
        // 0.00.
        assertEquals(['A1 3.0 999.990', 'A2 1.0 50.00', 'A2 -1.0 0.00', 'A1 1.0 0.010', 'A1 -1.0 0.00'], posted())
        Map<String, List> rows = staged('z_itd_intfc_actuals', 'code')
        // The staged rows 2, 3 and the delta row 2-delta all end with status 6 and an empty
        // message.
        assertEquals([[6, '', 1], [6, '', 1], [6, '', 1]], [rows.'2', rows.'3', rows.'2-delta'])
        assertEquals([5, '\r\nResource does not exist'], rows.'4'[0..1])
        assertEquals(5, rows.'5'[0])
        assertEquals([[external_id: 'A3', errorcode: 'RESOURCE']], results.'erroneous transactions')
        // The count comes back as a Long, so the expected value must be 0L for assertEquals to
        // match.
        assertEquals(0L, results.'pending transactions left')
    }

    @Test
    void restJsonTransactionsArePostedAndInvalidUnitsRejected() {
        ProcessScript.runActuals(data('actuals.json').text, 'T200')

        assertEquals(['B1 2.5 300.00'], posted())
        // The units value many cannot be parsed under the de locale, so B2 is staged with status 5
        // and never posted.
        assertEquals([5, 'Z Units Src (z_units_src) is not a valid number (many) for locale de', 1], staged('z_itd_intfc_actuals', 'z_ext_id_cl').B2)
    }
}
