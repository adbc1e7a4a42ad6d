/*
 * Checks that choosing a file by the date in its name moves the newest matching file from input to
 * in_progress. Every other file in input, whether it matches the pattern or not, goes to ignored.
 * The base directory is a fresh temporary directory for each run.
 */
package de.fenralia.interfaces.io.utils

import de.fenralia.interfaces.io.dto.enums.FileSortingTypeEnum
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.nio.file.Path

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertTrue

class FileUtilsTest {
    @TempDir
    Path baseDir

    @Test
    void newestFileByDateInNameGoesToInProgressAndTheOthersAreIgnored() {
        FileUtils fileUtils = new FileUtils(baseDir.toString())
        // Creates input, in_progress and ignored under the base directory; the file writes on the
        // next line need input to exist.
        fileUtils.createSubDirectories()
        ['res_20240301.csv', 'res_20240115.csv', 'notes.txt'].each { new File(baseDir.toFile(), "input/$it").text = 'x' }

        // Both CSV names match the pattern and their dates parse with yyyyMMdd; the one with the
        // later date wins. The text file does not match, yet still ends up in ignored.
        File file = fileUtils.findRelevantFileAndIgnoreOthers(FileSortingTypeEnum.DATE_IN_FILE_NAME, ~/res_.*\.csv/, 'yyyyMMdd', false)

        assertEquals('res_20240301.csv', file.name)
        assertEquals('in_progress', file.parentFile.name)
        assertEquals(['notes.txt', 'res_20240115.csv'], new File(baseDir.toFile(), 'ignored').list().toList().sort())
        assertTrue(new File(baseDir.toFile(), 'input').list().length == 0)
    }
}
