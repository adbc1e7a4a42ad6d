/*
 * Static validation rules for imported attribute values, each taking raw input and returning a
 * Validation that is valid or carries an error message. Most rules treat null or empty input as
 * valid, so emptiness is checked only by isNotEmpty. Several rules delegate to shared ones:
 * isBoolean and the group identifier checks reuse the list checks, and the lookup rules narrow
 * down to LookupService.validateDynamicLookupValue. Messages keep a literal $attribute token,
 * escaped or single-quoted so Groovy does not interpolate it.
 */
package de.fenralia.interfaces.validation.utils

import com.niku.union.security.SecurityIdentifier

import de.fenralia.interfaces.cmn.dto.DynamicLookup
import de.fenralia.interfaces.cmn.service.LookupService
import de.fenralia.interfaces.utils.DateUtils
import de.fenralia.interfaces.utils.StringUtils
import de.fenralia.interfaces.validation.domain.Validation

import java.text.NumberFormat
import java.text.ParseException
import java.text.ParsePosition
import java.time.format.DateTimeParseException

class ValidationRule {

    /**
     * Applies modificationFct to the input first, so a rule can check a normalised value, for
     * example a trimmed one.
     */
    public static Validation withModifiedInput(Closure<String> modificationFct, Closure<Validation> validationFct, String input) {
        def modifiedInput = modificationFct.call(input)
        validationFct.call(modifiedInput)
    }

    /**
     * Valid only if at least one value is given and every value is non-blank. With no values or a
     * single value the singular message is used, otherwise the plural one.
     */
    public static Validation isNotEmpty(String... input) {
        if (input && input.every { it && it.trim() })
            return Validation.valid()
        else if (!input || input?.size() == 1)
            return Validation.invalid('$attribute is not allowed to be empty')
        else
            return Validation.invalid('Attributes $attribute are not allowed to be empty')
    }

    /**
     * Null or empty input passes; with length 3, "abc" passes and "abcd" fails.
     */
    public static Validation hasMaximalLength(int length, String input) {
        if (!input || input.length() <= length)
            return Validation.valid()
        else
            return Validation.invalid("\$attribute exceeds maximal length of $length ($input)")
    }

    /**
     * Relies on truncateStringByByteSize throwing when the input is too long; any exception
     * becomes an invalid result carrying its message.
     */
    public static Validation hasMaximalByteLength(int length, String input) {
        try {
            StringUtils.truncateStringByByteSize(input, length, true, false)
        } catch (Exception e) {
            return Validation.invalid("\$attribute: $e.message")
        }
        return Validation.valid()
    }

    /**
     * Delegates to inList, so the match ignores case and empty input passes.
     */
    public static Validation isBoolean(List<String> options = ['1', '0'], String input) {
        return inList(options, "\$attribute has invalid value ($input), expected one of the values from $options", input)
    }

    /**
     * Input that the locale's parser cannot read whole, such as "8abc", is invalid. Null or empty
     * input skips parsing and passes.
     */
    public static Validation isNumber(Locale locale = Locale.GERMAN, String input) {
        try {
            NumberFormat numForm = NumberFormat.getInstance(locale)
            ParsePosition position = new ParsePosition(0)
            // a value is a number in the given locale only if the parser reads all of it
            if (input && (numForm.parse(input.trim(), position) == null || position.index != input.trim().length())) {
                throw new ParseException(input, position.index)
            }
        } catch (ParseException ignored) {
            return Validation.invalid("\$attribute is not a valid number ($input) for locale $locale")
        }
        return Validation.valid()
    }

    /**
     * Checks each input separately and folds the results with Validation.merge, starting from a
     * valid result.
     */
    public static Validation isNumber(Locale locale = Locale.GERMAN, String... inputs) {
        List<Validation> validations = inputs.collect { String input -> isNumber(locale, input) }
        return validations.inject(Validation.valid()) { Validation v1, Validation v2 -> Validation.merge(v1, v2) }
    }

    /**
     * The short-circuit skips parseInt for null or empty input; "12a" or "1.5" throws and fails.
     */
    public static Validation isInteger(String input) {
        try {
            // parsing throws a NumberFormatException for values that are not integers
            if (input &&  Integer.parseInt(input)) {
            }
        } catch (NumberFormatException ignored) {
            return Validation.invalid("\$attribute is not a valid integer ($input)")
        }
        return Validation.valid()
    }

    /**
     * Only DateTimeParseException is mapped to invalid; any other exception from DateUtils
     * propagates to the caller.
     */
    public static Validation isDate(String dateFormat = 'dd.MM.uuuu', String input) {
        try {
            DateUtils.parseStringToLocalDate(dateFormat, input, true)
        } catch (DateTimeParseException ignored) {
            return Validation.invalid("\$attribute has valid date ($input) with format $dateFormat")
        }
        return Validation.valid()
    }

    /**
     * Parses both bounds with the same format and delegates to the Date overload.
     */
    public static Validation isDateBetween(String fieldName, String dateFormat, String fromDate, String toDate, Date input) {
        isDateBetween(fieldName, DateUtils.parseStringToDate(dateFormat, fromDate), DateUtils.parseStringToDate(dateFormat, toDate), input)
    }

    /**
     * Bounds are inclusive because before and after are strict comparisons; a null input passes.
     * Messages use fieldName instead of the placeholder.
     */
    public static Validation isDateBetween(String fieldName, Date fromDate, Date toDate, Date input) {
        if (input && input.before(fromDate)) {
            return Validation.invalid(fieldName + ' is less than the minimum possible date (' + fromDate + ')')
        }
        if (input && input.after(toDate)) {
            return Validation.invalid(fieldName + ' is greater than the maximum possible date (' + toDate + ')')
        }
        return Validation.valid()
	}

    /**
     * Matching ignores case, so "TRUE" matches an option "true".
     */
    public static Validation inList(List<String> options, String message, String input) {
        if (!input || options.find{ it.equalsIgnoreCase(input) })
            return Validation.valid()
        return Validation.invalid(message)
    }

    /**
     * Every element must match some option ignoring case; a null or empty list passes.
     */
    public static Validation inListOfList(List<String> options, String message, List<String> input) {
        if (!input || input?.every { it?.toLowerCase() in options*.toLowerCase() })
            return Validation.valid()

        return Validation.invalid(message)
    }

    /**
     * Substring matching is case-sensitive; a null forbidden list lets every input pass.
     */
    public static Validation doesNotContain(List<String> forbiddenSubstrings, String input) {
        if (!input || !forbiddenSubstrings?.any { substring -> input.contains(substring) }) {
            return Validation.valid()
        } else {
            return Validation.invalid("\$attribute has invalid value ($input), it must not contain $forbiddenSubstrings")
        }
    }

    /**
     * Requires a local part, an @, a domain and a final dot followed by at least two letters.
     */
    public static Validation isEmailAddress(String input) {
        if (!input || input?.matches('^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$'))
            return Validation.valid()

        return Validation.invalid("\$attribute has invalid email address ($input)")
    }

    public static Validation isValidDynamicLookupValue(SecurityIdentifier securityIdentifier, LookupService lookupService,
                                                       String dynamicLookupType, Map<String, Object> defaultSearchCriteria,
                                                       List<String> searchField, Object... input) {

        // Values are paired with search fields by position, so their counts must match; null input
        // counts as zero.
        if((input?.length ?: 0) != searchField.size()) {
            return Validation.invalid("For validation of \$attribute, invalid number of arguments passed, expected " + searchField.size() + " but got " + (input?.length ?: 0))
        }

        DynamicLookup dynamicLookup = lookupService.getDynamicLookup(dynamicLookupType)
        // Pairs fields and values positionally over the defaults, with later keys overriding. For
        // example, fields [code, type] and values (A, X) give defaults plus [code: A, type: X].
        // With no values the criteria are empty and the defaults are dropped.
        Map searchCriteria = input ? (defaultSearchCriteria + searchField.withIndex().collectEntries { String field, int index -> [(field):input[index]]}) as Map : [:]
        // Failures thrown while checking the lookup are reported as invalid instead of being
        // propagated.
        try {
            Boolean isValid = LookupService.validateDynamicLookupValue(securityIdentifier, dynamicLookup, searchCriteria)
            return isValid ? Validation.valid() : Validation.invalid("\$attribute has invalid value ($input) for $dynamicLookup.lookupType lookup")
        } catch (Exception e) {
            return Validation.invalid("\$attribute has invalid value ($input) for $dynamicLookup.lookupType lookup: " + e.toString())
        }
    }

    public static Validation isValidMVLDynamicLookupValue(SecurityIdentifier securityIdentifier, LookupService lookupService,
                                                          String dynamicLookupType, Map<String, Object> defaultSearchCriteria,
                                                          String searchField, Object... input) {
        // Accepts at most one argument, a comma-separated list of values.
        if ((input?.length ?: 0) > 1) {
            return Validation.invalid("For validation of \$attribute, invalid number of arguments passed, expected no argument or one argument but got " + input.length)
        }
        // "A, B" becomes [A, " B"]; the spaces are trimmed later, when each value is checked.
        List<String> inputs = (input ? input[0] as String : null)?.split(',')?.toList()

        return areValidMVLDynamicLookupValues(securityIdentifier, lookupService, dynamicLookupType, defaultSearchCriteria, searchField, inputs)
    }

    public static Validation areValidMVLDynamicLookupValues(SecurityIdentifier securityIdentifier, LookupService lookupService,
                                                            String dynamicLookupType, Map<String, Object> defaultSearchCriteria,
                                                            String searchField, List<String> inputs) {
        // Any exception thrown while checking the values becomes an invalid result naming the
        // lookup type.
        DynamicLookup dynamicLookup = lookupService.getDynamicLookup(dynamicLookupType)
        try {
            List<String> invalidValues = validateMVLDynamicLookupValues(securityIdentifier, dynamicLookup, defaultSearchCriteria, searchField, inputs)
            return invalidValues ? Validation.invalid("\$attribute has at least one invalid value for $dynamicLookup.lookupType lookup: " + invalidValues.join(', ')) : Validation.valid()
        } catch (Exception e) {
            return Validation.invalid("\$attribute has at least one invalid value for $dynamicLookup.lookupType lookup: " + e.toString())
        }
    }

    public static List<String> validateMVLDynamicLookupValues(SecurityIdentifier securityIdentifier, DynamicLookup dynamicLookup,
                                                              Map<String, Object> defaultSearchCriteria, String searchField, List<String> inputs) {
        // Checks each value on its own with the defaults plus its trimmed value under searchField.
        // It returns the untrimmed originals of the values that fail.
        return inputs.findAll{ String v -> !LookupService.validateDynamicLookupValue(securityIdentifier, dynamicLookup, defaultSearchCriteria + [(searchField): v?.trim()]) }
    }

    public static Validation areGroupIdentifiersValid(List<String> validGroupIdentifiers, String delimiter, String delimitedGroupIdentifiers) {
        // String.split treats the delimiter as a regular expression, so characters such as "|"
        // must be escaped. Null input yields a null list, which passes.
        List<String> inputGroupIdentifiers = delimitedGroupIdentifiers?.split(delimiter)?.collect { it.trim() }
        return areGroupIdentifiersValid(validGroupIdentifiers, inputGroupIdentifiers)
    }

    public static Validation areGroupIdentifiersValid(List<String> validGroupIdentifiers, List<String> inputGroupIdentifiers) {
        // Group identifiers must match valid ones ignoring case, through inListOfList.
        return inListOfList(validGroupIdentifiers, "\$attribute has at least one invalid value, expected one of the values from $validGroupIdentifiers", inputGroupIdentifiers)
    }

}
