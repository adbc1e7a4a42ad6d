/*
 * Unit tests for the date, string, JSON, staging and XOG helpers, with no host data involved.
 * Dates are checked for strict parsing, REST formatting, the midnight rule and inclusive day
 * counts. Strings are checked for byte-based truncation and the error that names the source
 * column. REST replies are checked as they become counts, ids and errors, and XOG replies as they
 * become a status, with ignorable messages turning a warning into success.
 */
package de.fenralia.interfaces.utils

import de.fenralia.interfaces.dept.dto.Department
import de.fenralia.interfaces.nmc.dto.User
import de.fenralia.interfaces.shared.InterfaceConstant
import de.fenralia.interfaces.odf.dto.OdfAttribute
import de.fenralia.interfaces.odf.dto.OdfObject
import de.fenralia.interfaces.odf.dto.SrcToStg
import de.fenralia.interfaces.odf.dto.StgToTgt
import de.fenralia.interfaces.utils.rest.CommonRestUtils
import de.fenralia.interfaces.utils.rest.JsonUtils
import de.fenralia.interfaces.utils.rest.dto.EntityRestResponse
import de.fenralia.interfaces.utils.rest.dto.RestGetResponse
import de.fenralia.interfaces.utils.rest.dto.RestResponse
import de.fenralia.interfaces.utils.xog.XogUtils
import de.fenralia.interfaces.utils.xog.dto.XogResult
import de.fenralia.interfaces.utils.xog.dto.enums.XogStatus
import org.junit.jupiter.api.Test

import java.net.http.HttpResponse
import java.time.format.DateTimeParseException

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertThrows

class UtilsTest {
    @Test
    void datesAreParsedStrictlyAndFormattedToTheRestPattern() {
        Date date = DateUtils.parseStringToDate('dd.MM.uuuu HH:mm', '01.12.2026 13:30')
        assertEquals('2026-12-01T13:30:00', DateUtils.formatDate(InterfaceConstant.REST_DATE_PATTERN, date))
        // The date is formatted without its time, so 13:30 becomes midnight.
        assertEquals('2026-12-01T00:00:00', DateUtils.formatDateToRestFormattedString(date))
        // A null input string gives null rather than an exception.
        assertEquals(null, DateUtils.parseStringToDate('dd.MM.uuuu', null))
        // The 29th of February in a year that is not a leap year is rejected, not rolled over to
        // March, because parsing is strict.
        assertThrows(DateTimeParseException) { DateUtils.parseStringToLocalDate('dd.MM.uuuu', '29.02.2026') }
        assertEquals('2026-02-28T00:00:00', DateUtils.formatDateString('28.02.2026', 'dd.MM.uuuu', InterfaceConstant.REST_DATE_PATTERN))
        // patterns with the year of era, yyyy, parse as well
        assertEquals(date, DateUtils.parseStringToDate('dd.MM.yyyy HH:mm', '01.12.2026 13:30'))
        assertEquals('2026-12-01T00:00:00', DateUtils.formatDateString('2026-12-01', 'yyyy-MM-dd', InterfaceConstant.REST_DATE_PATTERN))
        // a finish date at midnight belongs to the day before; the day difference counts both days
        Date midnight = DateUtils.parseStringToDate('dd.MM.uuuu', '02.12.2026')
        // A date exactly at midnight, with the flag true, moves back one day. A date later in the
        // day moves to its own midnight instead.
        assertEquals(DateUtils.addDays(midnight, -1), DateUtils.getMidnightDate(midnight, true))
        assertEquals(midnight, DateUtils.getMidnightDate(DateUtils.parseStringToDate('dd.MM.uuuu HH:mm', '02.12.2026 10:00'), true))
        // From one midnight to the next gives 2, because both the start day and the end day are
        // counted.
        assertEquals(2, DateUtils.getDifferenceInDays(DateUtils.addDays(midnight, -1), midnight))
    }

    @Test
    void stringsAreTruncatedByBytesOrRejectedWithTheirColumn() {
        // In UTF-8 the ä takes 2 bytes, so a 3-byte limit keeps ä and b and cuts c. The last flag
        // allows the cut.
        assertEquals('äb', StringUtils.truncateStringByByteSize('äbc', 3, false, true))
        // the trimmed value is checked and cut
        assertEquals(['abc', 'abc'], [StringUtils.truncateStringByByteSize(' abc ', 3, true, false), StringUtils.truncateStringByByteSize(' abcd', 3, true, true)])
        // With the last flag false, a value too long for the limit throws instead of being cut.
        Exception tooLong = assertThrows(Exception) { StringUtils.truncateStringByByteSize('abcd', 3, false, false) }
        assert tooLong.message.startsWith('The length of given string exceeds the maximum allowed length of 3')
        OdfAttribute attribute = new OdfAttribute(code: 'z_code', dataSize: 3, odfObject: new OdfObject(code: 'z_obj'))
        // The zero-based source index 0 is reported as column #1. The attribute is named as object
        // code dot attribute code.
        Exception firstColumn = assertThrows(Exception) { StringUtils.truncateStringByByteSize(2, new SrcToStg(srcIndex: 0, stgAttr: attribute), 'abcd', true) }
        assert firstColumn.message.startsWith('Error occurred for line #2, column #1, attribute z_obj.z_code')
        assertEquals('ab', StringUtils.truncateStringByCharSize('abc', 2))
        // The filter is wrapped in another pair of parentheses and its spaces are encoded as %20.
        // The fields follow after an ampersand.
        assertEquals('filter=((a%20=%201))&fields=x,y', StringUtils.prepareRestFilterString('(a = 1)', 'x,y'))
        // A null filter leaves only the fields part.
        assertEquals('fields=x', StringUtils.prepareRestFilterString(null, 'x'))
    }

    @Test
    void restRepliesAreParsedIntoCountsIdsAndErrors() {
        // The total counts both results and errors: 1 success plus 1 failure gives 2. Only the
        // successful record's internal id is collected.
        RestResponse bulk = JsonUtils.parseCustomInstanceResponse([_results: [[_internalId: 4]], _errors: [[resourceId: 'x', httpStatus: 400, errorCode: 'api.e', errorMessage: 'bad']]])
        assertEquals([2, 1, 1, [4]], [bulk.totalNumberOfRecords, bulk.numberOfSuccessfulRecords, bulk.numberOfFailedRecords, bulk.internalIds])
        assertEquals(['x', 'bad'], [bulk.restErrors[0].resourceId, bulk.restErrors[0].errorMessage])
        // A single object with an internal id, not wrapped in _results, counts as one success.
        assertEquals([1, [7]], JsonUtils.parseCustomInstanceResponse([_internalId: 7]).with { [numberOfSuccessfulRecords, internalIds] })
        // A reply that carries only api.emptyRequestBody counts as no records and no failures.
        assertEquals([0, 0], JsonUtils.parseCustomInstanceResponse([errorCode: 'api.emptyRequestBody']).with { [totalNumberOfRecords, numberOfFailedRecords] })
        EntityRestResponse users = JsonUtils.parseEntityResponse(User, [_results: [[_internalId: 3, userName: 'jdoe']], _errors: []])
        assertEquals([1, 'jdoe', []], [users.numberOfSuccessfulRecords, users.users[0].userName, users.resources])
        // The offset passed in, 2, is kept as the page offset. Total and page size come from the
        // reply's underscore fields.
        RestGetResponse page = JsonUtils.parseGetResponse('/users', [_totalCount: 5, _pageSize: 2, _recordsReturned: 2, _results: [[_internalId: 1, userName: 'a']]], 2, User)
        assertEquals([5, 2, 2, 'a'], [page.totalCount, page.pageSize, page.offset, page.results[0].userName])
        // A top-level errorCode becomes the first REST error.
        assertEquals('api.unauthorized', JsonUtils.parseGetResponse('/users', [errorCode: 'api.unauthorized'], 0).restErrors[0].errorCode)
        // Coerces a map holding a body closure into an HttpResponse. A JSON body becomes a map,
        // and a blank body gives null.
        assertEquals([[a: 1], null], ['{"a":1}', ' '].collect { String body -> CommonRestUtils.parseBody([body: { body }] as HttpResponse) })
    }

    @Test
    void stagingValuesAreLimitedToTheGivenApiAliases() {
        Map<String, StgToTgt> mappings = [name: new StgToTgt(stgAttrApi: 'z_dept_name_cl'), code: new StgToTgt(stgAttrApi: 'z_dept_code_cl')]
        Department department = new Department(code: 'DEV', name: 'Development')
        // Only the name alias is requested, so the map holds just its staging API name even though
        // code is mapped too.
        assertEquals([z_dept_name_cl: 'Development'], SharedUtils.prepareStagingValues(mappings, department, department.apiAnnotatedFieldsList, [:], ['name']))
    }

    @Test
    void xogRepliesGiveTheStatusOfTheirFirstErrorUnlessTheWarningIsIgnored() {
        // Builds a XOG reply with the given state. A severity adds one record whose error
        // description is Manager not found, and a null severity adds no records.
        Closure<String> reply = { String state, String severity -> """<XOGOutput><Status state="$state"/>${severity ? "<Records><Record><ErrorInformation><Severity>$severity</Severity>" +
                "<Description>Manager not found</Description></ErrorInformation></Record></Records>" : ''}</XOGOutput>""" }
        assertEquals(XogStatus.SUCCESS, XogUtils.parseXogResult('req', reply('SUCCESS', null)).status)
        XogResult error = XogUtils.parseXogResult('req', reply('FAILURE', 'ERROR'))
        // A FAILURE state with an ERROR record gives FATAL, and the message is the status, a
        // colon, the description and a trailing space.
        assertEquals([XogStatus.FATAL, 'FATAL: Manager not found '], [error.status, error.msg])
        assertEquals(XogStatus.WARNING, XogUtils.parseXogResult('req', reply('SUCCESS', 'WARNING')).status)
        // Listing the description as ignorable turns the warning reply into SUCCESS.
        assertEquals(XogStatus.SUCCESS, XogUtils.parseXogResult('req', reply('SUCCESS', 'WARNING'), ['Manager not found']).status)
        // An empty reply and an EXCEPTION reply both give FATAL.
        assertEquals(XogStatus.FATAL, XogUtils.parseXogResult('req', '').status)
        assertEquals(XogStatus.FATAL, XogUtils.parseXogResult('req', '<EXCEPTION>down</EXCEPTION>').status)
    }
}
