/*
 * Converts between date strings, java.time values and java.util.Date, and does whole-day
 * arithmetic on Date values. The parse methods build a STRICT formatter from the given pattern,
 * with the current era as the default for patterns that give the year of era.
 * parseStringToDate looks at the pattern to choose a date-time or a date-only parse, then converts
 * the result through the JVM default zone. The REST variants fix the pattern to
 * InterfaceConstant.REST_DATE_PATTERN. Formatting goes back through the same default zone, so a
 * parsed value and its formatted string match only under the same zone setting.
 */
package de.fenralia.interfaces.utils

import de.fenralia.interfaces.shared.InterfaceConstant
import groovy.time.TimeCategory

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.DateTimeParseException
import java.time.format.ResolverStyle
import java.time.temporal.ChronoField

class DateUtils {

    /**
     * A STRICT formatter for parsing; the era defaults to the current one, so a year of era (yyyy)
     * resolves under STRICT.
     */
    private static DateTimeFormatter strictParser(String pattern) {
        return new DateTimeFormatterBuilder().appendPattern(pattern)
                .parseDefaulting(ChronoField.ERA, 1).toFormatter().withResolverStyle(ResolverStyle.STRICT)
    }

    /**
     * Use parseStringToLocalDateTime for parsing Strings with Time-format to Date
     *
     * @throws DateTimeParseException
     */
    static LocalDateTime parseStringToLocalDateTime(String dateFormat, String dateString, Boolean allowNull = true) {
        if (allowNull && dateString == null) {
            return null
        }

        try {
            DateTimeFormatter dateFormatter = strictParser(dateFormat)

            return LocalDateTime.parse(dateString, dateFormatter)
        } catch (DateTimeParseException e) {
            // The rethrow adds the input and the pattern to the message, but keeps the parsed
            // string and error index of the original failure.
            throw new DateTimeParseException("Error occurred while parsing Date-string ${dateString} with Date-format ${dateFormat}: ${e.message}", e.parsedString, e.errorIndex)
        }
    }

    /**
     * Use parseStringToLocalDate for parsing Strings with no Time-format to Date
     *
     * @throws DateTimeParseException
     */
    static LocalDate parseStringToLocalDate(String dateFormat, String dateString, Boolean allowNull = true) {
        if (allowNull && dateString == null) {
            return null
        }

        try {
            DateTimeFormatter dateFormatter = strictParser(dateFormat)

            return LocalDate.parse(dateString, dateFormatter)
        } catch (DateTimeParseException e) {
            throw new DateTimeParseException("Error occurred while parsing Date-string ${dateString} with Date-format ${dateFormat}: ${e.message}", e.parsedString, e.errorIndex)
        }
    }

    /**
     * Use parseStringToDate for parsing Strings to Date.
     *
     * Decides automatically which specific parse method should be used
     * @throws DateTimeParseException
     */
    static Date parseStringToDate(String dateFormat, String dateString, Boolean allowNull = true) {
        if (allowNull && dateString == null) {
            return null
        }
        try {
            // The letters H, m or s choose the date-time path. "dd.MM.yyyy" has none of them (MM
            // is month), while "yyyy-MM-dd HH:mm" does; a pattern with only h or S takes the
            // date-only path.
            final boolean hasTimeFormat = dateFormat.contains('H') || dateFormat.contains('m') || dateFormat.contains('s')
            // A date-only value becomes midnight of that day in the system default zone.
            return hasTimeFormat ?
                    Date.from(parseStringToLocalDateTime(dateFormat, dateString, allowNull).atZone(ZoneId.systemDefault()).toInstant())
                    : Date.from(parseStringToLocalDate(dateFormat, dateString, allowNull).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant())
        } catch (DateTimeParseException e) {
            throw new DateTimeParseException("Error occurred while parsing Date-string ${dateString} with Date-format ${dateFormat}: ${e.message}", e.parsedString, e.errorIndex)
        }
    }

    /**
     * Use parseRestFormattedStringToDate for parsing "rest formatted" Strings to Date.
     *
     * @throws DateTimeParseException
     */
    static Date parseRestFormattedStringToDate(String dateString, Boolean allowNull = true) {
        return parseStringToDate(InterfaceConstant.REST_DATE_PATTERN, dateString, allowNull)
    }

    /**
     * Format one date pattern to another
     *
     * @param input original date string
     * @param inputDateFormat original date pattern
     * @param targetDateFormat target date pattern
     */
    static String formatDateString(String input, String inputDateFormat, String targetDateFormat){
        if (!input) {
            return null
        }

        LocalDateTime localDateTime
        DateTimeFormatter inputDateFormatter = strictParser(inputDateFormat)

        // This is the same H/m/s test as in parseStringToDate. Date-only input is widened to
        // midnight, so a time-bearing target pattern shows 00:00. Parse failures propagate
        // unwrapped.
        if (inputDateFormat.contains('H') || inputDateFormat.contains('m') || inputDateFormat.contains('s')) {
            localDateTime = LocalDateTime.from(inputDateFormatter.parse(input))
        } else {
            localDateTime = LocalDate.from(inputDateFormatter.parse(input)).atStartOfDay()
        }

        return localDateTime.format(
                DateTimeFormatter.ofPattern(targetDateFormat).withResolverStyle(ResolverStyle.STRICT)
        )
    }

    /**
     * Use formatDate to format date to string
     */
    static String formatDate(String dateFormat, Date date) {
        if (date == null) {
            return null
        }
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(dateFormat)
                .withResolverStyle(ResolverStyle.STRICT)
        // The instant is read in the system default zone, so the same Date can format differently
        // under another zone.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().format(dateFormatter)
    }

    /**
     * Use formatDateToRestFormattedString to format date to "rest formatted" string
     */
    static String formatDateToRestFormattedString(Date date) {
        if (date == null) {
            return null
        }
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(InterfaceConstant.REST_DATE_PATTERN)
                .withResolverStyle(ResolverStyle.STRICT)
        // The time of day is dropped first, so any time fields in the REST pattern print as zero.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay().format(dateFormatter)
    }

    /**
     * A finish date that is exactly midnight steps back one day: 00:00 maps to 00:00 of the
     * previous day, while 14:30 maps to 00:00 of the same day.
     */
    static Date getMidnightDate(Date date, Boolean isFinishDate){
        Date midnightDate = date.toLocalDate().atStartOfDay().toDate()
        if (isFinishDate && midnightDate.equals(date)){
            midnightDate = addDays(midnightDate, -1)
        }
        return midnightDate
    }

    // Adds numberOfDays to date.
    static Date addDays(Date date, long numberOfDays) {
        // A null date yields null, and negative counts move backwards. Going through LocalDate
        // drops the time of day.
        return date?.toLocalDate()?.plusDays(numberOfDays)?.toDate()
    }

    /**
     * The TimeCategory difference holds whole days between the two instants, and adding 1 counts
     * both ends: the same instant gives 1, and two midnights one day apart give 2.
     */
    static Integer getDifferenceInDays(Date startDate, Date finishDate) {
        return use(TimeCategory){
            (finishDate - startDate).days + 1
        }
    }
}
