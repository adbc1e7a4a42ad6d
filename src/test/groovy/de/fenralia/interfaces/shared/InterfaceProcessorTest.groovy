/*
 * Tests the resource processor's constructor checks and the REST utilities' paged reads, both
 * through ProcessScript's shared SQL connection and REST utilities. The host data is reset only
 * once, before all tests, because none of these tests changes it. Each configuration check is an
 * expected constructor failure, and the test compares the exception text.
 */
package de.fenralia.interfaces.shared

import de.fenralia.interfaces.cmn.dto.enums.InterfaceSourceTypeEnum
import de.fenralia.interfaces.cmn.dto.enums.InterfaceTypeEnum
import de.fenralia.interfaces.shared.res.ResourceInterfaceProcessor
import de.fenralia.interfaces.utils.rest.CommonRestUtils
import de.fenralia.interfaces.utils.rest.dto.RestGetResponse
import example.ProcessScript
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

import static example.HostFixture.reset
import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertThrows

// The processor's checks of its configuration and the REST utilities' paging and session renewal, against the host stand-in.
class InterfaceProcessorTest {
    @BeforeAll
    static void setUp() {
        reset()
    }

    /**
     * Builds the processor with the given type, source and configuration code, expects the
     * constructor to throw, and returns the exception's message. The constructor is passed null as
     * its third argument.
     */
    static String failure(InterfaceTypeEnum type, InterfaceSourceTypeEnum source, String configCode) {
        assertThrows(Exception) { new ResourceInterfaceProcessor(ProcessScript.sql.connection, ProcessScript.restUtils(), null, type, source, configCode) }.message
    }

    @Test
    void processorRejectsAMissingConfigAndUnsupportedOrMismatchedTypes() {
        // An empty configuration code is rejected before any configuration is looked up.
        assert failure(InterfaceTypeEnum.RESOURCE, InterfaceSourceTypeEnum.CSV, '').startsWith('A valid value is required')
        // DEPARTMENT is refused on the type alone, since RESOURCE is the only supported type, even
        // though RES_CSV exists.
        assertEquals('Invalid Interface Type DEPARTMENT. Supported Interface Type(s) is/are [RESOURCE]', failure(InterfaceTypeEnum.DEPARTMENT, InterfaceSourceTypeEnum.CSV, 'RES_CSV'))
        // The message for RES_LDAP includes the running source with its id, CSV (1).
        assertEquals('Configuration Instance (RES_LDAP) belongs to different Interface Source Type (LDAP) whereas Current Interface is running for CSV (1) Interface Source Type.',
                failure(InterfaceTypeEnum.RESOURCE, InterfaceSourceTypeEnum.CSV, 'RES_LDAP'))
        // DEPT_CSV fails on its interface type rather than its source, because its source is also
        // CSV.
        assert failure(InterfaceTypeEnum.RESOURCE, InterfaceSourceTypeEnum.CSV, 'DEPT_CSV').startsWith('Configuration Instance (DEPT_CSV) belongs to different Interface Type (DEPARTMENT)')
    }

    @Test
    void restUtilitiesReadAllPagesAndRenewAnExpiredSession() {
        CommonRestUtils restUtils = ProcessScript.restUtils()
        // With the session properties cleared, the first paged call has no usable session and must
        // get a new one.
        restUtils.securityIdentifier.clearSessionProperties()

        // Asks for 4 attributes per page sorted by name, so an object with more attributes takes
        // several requests that are joined into one response.
        RestGetResponse attributes = restUtils.doGetInBatches('describeAttributes', "(resourceName = 'z_itd_intfc_res')", 'name', 4)

        // The number of joined results must equal the attribute rows for the object in the
        // database, so no page is lost.
        assertEquals(ProcessScript.sql.firstRow("select count(*) as n from odf_attributes where object_code = 'z_itd_intfc_res'").n, attributes.results.size())
        // Unique names equal to the reported total show that no record was read twice across
        // pages.
        assertEquals(attributes.totalCount, attributes.results.name.unique().size())
        restUtils.cleanSession()
    }
}
