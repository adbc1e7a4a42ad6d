/*
 * Checks that merging XOG results keeps the worse status and joins the messages with a space.
 * ERROR has order 2, so it beats SUCCESS at order 4 and makes the merged result bad. A warning
 * merged with an initial result stays WARNING.
 */
package de.fenralia.interfaces.utils.xog

import de.fenralia.interfaces.utils.xog.dto.XogResult
import de.fenralia.interfaces.utils.xog.dto.enums.XogStatus
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertTrue

class XogResultTest {
    @Test
    void mergeKeepsTheWorseStatusAndJoinsMessages() {
        XogResult merged = XogResult.mergeResults(XogResult.successfulResult('a'), XogResult.errorResult('b'))
        assertEquals(XogStatus.ERROR, merged.status)
        assertEquals('a b', merged.msg)
        assertTrue(merged.isBad())
        assertEquals(XogStatus.WARNING, XogResult.mergeResults(XogResult.warningResult('w'), XogResult.initResult()).status)
    }
}
