/*
 * Turns raw string inputs into trimmed, padded, mapped, numeric, date, boolean, list or looked-up
 * values through static methods that are meant to be curried. Each method takes its fixed settings
 * first and the input last, so a caller can bind the settings and pass the input later. The
 * dynamic lookup methods fetch a lookup definition from the LookupService and then query values
 * with search criteria built from the inputs. The varargs multi-value overloads check the input
 * count and split one comma-separated input, then hand the parts to the list overload, which runs
 * one query per part. asGroupDbIds merges the default group ids with the ids of groups whose
 * identifier parts all appear in the delimited input.
 */
package de.fenralia.interfaces.validation.utils

import com.niku.union.security.SecurityIdentifier

import de.fenralia.interfaces.cmn.dto.DynamicLookup
import de.fenralia.interfaces.cmn.service.LookupService
import de.fenralia.interfaces.nmc.dto.Group
import de.fenralia.interfaces.shared.InterfaceConstant
import de.fenralia.interfaces.utils.DateUtils

import java.text.NumberFormat

/**
 *  The class offers formatter methods that are meant to be used as closures, e.g. as method references with curried leading parameters.
 *  <ul>
 *      <li>asType</li>
 *      <li>asIs</li>
 *      <li>asTrimmed</li>
 *      <li>asMapping</li>
 *      <li>asDate</li>
 *      <li>asCondition</li>
 *      <li>asConditions</li>
 *      <li>asBoolean</li>
 *      <li>asNumber</li>
 *      <li>asTruncate</li>
 *      <li>asList</li>
 *      <li>asDynamicLookupValue</li>
 *      <li>asMVLDynamicLookupValue</li>
 *      <li>asGroupDbIds</li>
 *      <li>asPadLeft</li>
 *  </ul>
 *  The closure relies on the order in which the parameters are passed, as the order is:
 *  Closure(Fixed parameters adjusted by formatter method, Parameters that will be submitted by code calling the closure.). <br>
 *  For example:  <br>
 *  Closure clsOutputFormatter = OutputFormatter.&asDate.curry('yyyy-MM-dd') <br>
 *  // In this case, 'yyyy-MM-dd' belongs to the first group and is a constant. The last parameter is to be submitted from the calling code. Like,
 *  String str2 = clsOutputFormatter("2010-08-02") // Invoking the closure
 *  <br> <br>
 *  <b>asIs</b> <br>
 *  Closure clsOutputFormatter = OutputFormatter.&asIs<br>
 *  String str2 = clsOutputFormatter("Some Input") <br>
 *  - Returns String "Some Input"
 *  <br> <br>
 *  <b>asTrimmed<b/>  <br>
 *  Closure clsOutputFormatter = OutputFormatter.&asTrimmed <br>
 *   String str2 = clsOutputFormatter("    Some Input  ") <br>
 *  - Returns the trimmed input "Some Input"
 *  <br> <br>
 *  <b>asMapping<b/> <br>
 *  Closure clsOutputFormatter = OutputFormatter.&asMapping.curry(['FORMAT':'AB', 'RESOURCE':'CD']) <br>
 *  String str2 = clsOutputFormatter('format') <br>
 *  - Returns String "AB", the keys are compared case insensitive
 *  <br> <br>
 *  <b>asTruncate<b/>   <br>
 *  Closure clsOutputFormatter = OutputFormatter.&asTruncate.curry(50) <br>
 *  String str2 = clsOutputFormatter('String more than 50 characters.......') <br>
 *  - Returns at most the first 50 characters
 *  <br> <br>
 *  <b>asList<b/>   <br>
 *  Closure clsOutputFormatter = OutputFormatter.&asList.curry('|' as Character) <br>
 *  def str2 = clsOutputFormatter('20001|20002|20003') <br>
 *  - Returns List<String> ["20001", "20002", "20003"]
 */
class OutputFormatter {

    /**
     * Builds an upper-cased copy of the map on every call so the lookup ignores case; if two keys
     * differ only by case, whichever comes later in iteration wins. Null or empty input returns
     * null without touching the map, e.g. ['FORMAT':'AB'] with 'format' gives 'AB'.
     */
    private static <T> T getValueCaseInsensitive(Map<String, T> mapping, String input) {
        input ? mapping.collectEntries { key, value -> [key.toUpperCase(), value] }[input.toUpperCase()] : null
    }

    /**
     * Calls the static valueOf of the given class through Groovy dynamic dispatch, e.g. Integer
     * with '42' gives 42.
     */
    public static <T> T asType(final Class<T> type, final String input) { type.valueOf(input) }

    /**
     * Null passes through unchanged.
     */
    public static String asIs(input) {
        return input
    }

    public static String asTrimmed(final String input) {
        return input?.trim()
    }

    /**
     * take returns the whole string when it is shorter than length, and null stays null.
     */
    public static String asTruncate(final int length, final String input) {
        return input?.take(length)
    }

    /**
     * Pads the input with sequence to the left to adjust the input to given size. Defaults will pad with zeroe to achieve a size of 8.
     * @param sequence Sequence to repat to achieve the size.
     * @param size Defines the size of the return value or the minimum size.
     * @param input Input to be filled up.
     * @return "000000000" + "1" --> "0000000001"
     */
    public static String asPadLeft(final String sequence = '0', final int size = 8, final String input) {
        // Null and empty input both become pure padding, e.g. size 8 gives '00000000'. padLeft
        // repeats the sequence only as far as the size needs, and an input already at or above the
        // size comes back unchanged, e.g. '1' gives '00000001'.
        return (input ?: '').padLeft(size, sequence)
    }

    /**
     * Keys must match exactly, so any other input, including null or 'true' with the defaults,
     * gives null.
     */
    public static Boolean asBoolean(final Map<String, Boolean> options = ['1':true, '0':false], final String input) {
        return options[input]
    }

    /**
     * With the German default, '1.234,5' parses to 1234.5. parse reads a leading number and
     * ignores trailing text, but throws a ParseException when the trimmed text does not start with
     * a number, as with input made only of spaces.
     */
    public static Number asNumber(final Locale locale = Locale.GERMAN, final String input) {
        return input ? NumberFormat.getInstance(locale).parse(input.trim()) : null
    }

    /**
     * The condition receives the input, and the Groovy truth of its result picks one of the two
     * fixed values.
     */
    public static <T> T asCondition(final Closure condition, final T conTrue, final T conFalse, final String input) {
        return condition(input) ? conTrue : conFalse
    }

    /**
     * The condition receives the whole input array in one call, not one element at a time.
     */
    public static <T> T asConditions(final Closure condition, final T conTrue, final T conFalse, final String ... input) {
        return condition(input) ? conTrue : conFalse
    }

    public static String asMapping(final Map<String, String> mapping, final String input) {
        return getValueCaseInsensitive(mapping, input)
    }

    /**
     * Because the target format has a default, Groovy also provides a form without it, so
     * curry(inputFormat) followed by a call with the input works.
     */
    public static String asDate(final String inputDateFormat, final String targetDateFormat = InterfaceConstant.ISO_DATE_PATTERN_SEC, final String input) {
        return DateUtils.formatDateString(input, inputDateFormat, targetDateFormat)
    }

    /**
     * tokenize drops empty tokens, so 'a||b' gives ['a', 'b']; null input, or input holding only
     * delimiters, gives an empty list.
     */
    public static List<String> asList(final Character delimiter, final String input) {
        return input?.tokenize(delimiter) ?: []
    }

    /**
     * Enables an easy conversion to a list of e.g. clarity group dbId's from a list of group identifiers.
     * @param mapping Mapping of the list entries to the returned values.
     * @param delimiter Delimiter of the list entries in the input.
     * @param input Delimited list of entries.
     * @return List of the mapped values.
     */
    public static <T> List<T> asListWithMapping(final Map<String, T> mapping, final Character delimiter, final String input) {
        // Entries missing from the mapping become null elements at their position, e.g. 'A|X' with
        // ['A':1] gives [1, null].
        asList(delimiter, input).collect { String value -> mapping[value] }
    }

    public static List<String> asFilteredList(final List<String> options, final Character delimiter, final String input) {
        // Keeps the input order and any duplicates; the match against options is case-sensitive.
        return asList(delimiter, input).findAll { options.contains(it) }
    }

    // Uses the default db key attribute of the dynamic lookup as column to read.
    public static Object asDynamicLookupValue(final SecurityIdentifier securityIdentifier, final LookupService lookupService,
                                              final String dynamicLookupType,
                                              final Map<String, Object> defaultSearchCriteria, final List<String> searchField, final Object ... inputs) {
        // Passing null as columnToRead makes the other overload read the lookup's dbKeyAttribute.
        return asDynamicLookupValue(securityIdentifier, lookupService, dynamicLookupType, null, defaultSearchCriteria, searchField, inputs)
    }

    // The inputs are matched to the search fields by their position.
    public static Object asDynamicLookupValue(final SecurityIdentifier securityIdentifier, final LookupService lookupService,
                                              final String dynamicLookupType, final String columnToRead,
                                              final Map<String, Object> defaultSearchCriteria, final List<String> searchField, final Object ... inputs) {
        // one search field can have the inputs null.
        if(!(inputs == null && searchField.size() == 1) && (inputs?.length ?: 0) != searchField.size()) {
            // Raised when the number of inputs differs from the number of search fields; the only
            // exception is a null inputs array with exactly one search field.
            throw new Exception("Invalid number of arguments passed, expected ${searchField.size()} but got ${inputs?.length ?: 0}")
        }

        DynamicLookup dynamicLookup = lookupService.getDynamicLookup(dynamicLookupType)
        // Pairs each search field with the input at the same index. The + puts these pairs after
        // the defaults, so they override defaults with the same key. Null or empty inputs give
        // empty criteria and drop the defaults as well, e.g. fields ['code','type'] with inputs
        // ['A', 1] add [code:'A', type:1].
        Map searchCriteria = inputs ? (defaultSearchCriteria + searchField.withIndex().collectEntries { String field, int index -> [(field): inputs[index]] }) as Map : [:]

        // A null or empty columnToRead falls back to the lookup's dbKeyAttribute.
        return LookupService.getDynamicLookupValue(securityIdentifier, dynamicLookup, columnToRead ?: dynamicLookup.dbKeyAttribute, searchCriteria)
    }

    // Uses the default db key attribute of the dynamic lookup as column to read.
    public static List<Object> asMVLDynamicLookupValue(final SecurityIdentifier securityIdentifier, final LookupService lookupService,
                                                       final String dynamicLookupType,
                                                       final Map<String, Object> defaultSearchCriteria, final String searchField, final Object ... input) {
        // A null columnToRead here leads the list overload to read the dbKeyAttribute.
        return asMVLDynamicLookupValue(securityIdentifier, lookupService, dynamicLookupType, null, defaultSearchCriteria, searchField, input)
    }

    // See #asMVLDynamicLookupValue
    public static List<Object> asMVLDynamicLookupValue(final SecurityIdentifier securityIdentifier, final LookupService lookupService,
                                                       final String dynamicLookupType, final String columnToRead,
                                                       final Map<String, Object> defaultSearchCriteria, final String searchField, final Object ... input) {

        // Accepts either no input or exactly one input.
        if((input?.length ?: 0) > 1) {
            throw new Exception("Invalid number of arguments passed, expected no argument or one argument but got ${input.length}")
        }

        // The single input is converted to a String and split on commas, e.g. 'A, B' gives ['A', '
        // B'], and the parts are trimmed later. Without an input a null list is passed on, which
        // the list overload returns as an empty list.
        return asMVLDynamicLookupValue(securityIdentifier, lookupService, dynamicLookupType, columnToRead, defaultSearchCriteria, searchField, (input ? input[0] as String : null)?.split(',')?.toList())
    }

    /**
     * Returns an mv-list.
     * @param securityIdentifier Clarity security identifier.
     * @param lookupService Service to get the dynamic lookup.
     * @param dynamicLookupType Name of the dynamic lookup.
     * @param columnToRead Name of the columns that shall be read. If null or blank the default db key attribute is used.
     * @param defaultSearchCriteria Search criteria added to the search field criterion.
     * @param searchField Field name for the search criteria.
     * @param inputs Values to be turned into an mv-list based on the passed parameters.
     * @return List<Object> of the converted query results.
     */
    public static List<Object> asMVLDynamicLookupValue(final SecurityIdentifier securityIdentifier, final LookupService lookupService,
                                                             final String dynamicLookupType, final String columnToRead,
                                                             final Map<String, Object> defaultSearchCriteria, final String searchField, final List<String> inputs) {

        // The lookup definition is fetched once before the loop, and this happens even when inputs
        // is null.
        DynamicLookup dynamicLookup = lookupService.getDynamicLookup(dynamicLookupType)

        // Runs one query per element on the trimmed value. A blank element is queried with empty
        // criteria rather than with the defaults. Null or empty inputs give an empty list.
        return inputs?.collect { String inputSubstring ->
            return LookupService.getDynamicLookupValue(securityIdentifier, dynamicLookup, columnToRead ?: dynamicLookup.dbKeyAttribute, inputSubstring?.trim() ? defaultSearchCriteria + [(searchField): inputSubstring?.trim()] : [:])
        } ?: []
    }

    public static List<Integer> asGroupDbIds(final List<Group> defaultGroups, final Map<String, List<Group>> groupIdentifierToGroupsMap,
                                             final String delimiter, final String delimitedGroupIdentifiers) {
        // Selects a group identifier when every part of it, split by the delimiter, appears
        // (ignoring case) among the parts of the delimited input, e.g. with ',' the identifier
        // 'A,B' matches input 'b,a,c'. split treats the delimiter as a regular expression. findAll
        // drops null and zero ids, and the default ids come first in the result.
        def groupDbIds = defaultGroups?.dbId + (groupIdentifierToGroupsMap?.findAll { String groupIdentifier, List<Group> clarityGroups -> // Get the relevant groups.
                    groupIdentifier?.split(delimiter)?.toList()?.every { it?.toLowerCase() in delimitedGroupIdentifiers?.split(delimiter)?.toList()*.toLowerCase() }
            }?.collect { String groupIdentifier, List<Group> clarityGroups -> // Get the group db ids for the group identifiers.
                return clarityGroups?.dbId
            }?.flatten()?.findAll { it } ?: [])
        // unique removes duplicates in place and keeps the first occurrence of each id.
        return groupDbIds?.unique()
    }
}
