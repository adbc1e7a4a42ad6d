/*
 * Orders the input files of an interface, oldest first: by name, by modification time, or by the
 * date written in the name in the configured date format.
 */
package de.fenralia.interfaces.io.dto.enums

import de.fenralia.interfaces.utils.DateUtils

import java.util.regex.Pattern

enum FileSortingTypeEnum {
    FILE_NAME({ File file, Pattern pattern, String dateFormat -> file.name }),
    LAST_MODIFIED({ File file, Pattern pattern, String dateFormat -> file.lastModified() }),
    DATE_IN_FILE_NAME({ File file, Pattern pattern, String dateFormat ->
        // the date is the part of the name with the shape of the format, e.g. 20240131 for yyyyMMdd
        String datePart = file.name.find(dateFormat.replaceAll(/[A-Za-z]/, '\\\\d'))
        datePart ? DateUtils.parseStringToDate(dateFormat, datePart) : new Date(0)
    })

    final Closure sortKey

    FileSortingTypeEnum(Closure sortKey) {
        this.sortKey = sortKey
    }

    static List<File> sort(List<File> files, Closure closure) {
        return files?.sort(false, closure)
    }

    List<File> sort(List<File> files, Pattern pattern = null, String dateFormat = null) {
        return files?.sort(false) { File file -> sortKey(file, pattern, dateFormat) }
    }

    List<File> reverseSort(List<File> files, Pattern pattern = null, String dateFormat = null) {
        return sort(files, pattern, dateFormat)?.reverse()
    }
}
