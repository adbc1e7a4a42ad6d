/*
 * Checks the validation library from single rules up to whole rows: ValidationRule results, the
 * merging of Validation and FieldValidationResult, OutputFormatter conversions, FieldValidation on
 * one staged record and RowValidation over several fields. The shared attributes map gives the
 * labels and aliases that the expected messages are built from, and RowValidation resolves its
 * plain codes against it. The field test reuses one StgSubRecord across its cases, so each later
 * assertion also sees what the earlier ones wrote or left untouched.
 */
package de.fenralia.interfaces.validation

import de.fenralia.interfaces.nmc.dto.Group
import de.fenralia.interfaces.odf.dto.OdfAttribute
import de.fenralia.interfaces.odf.dto.StgSubRecord
import de.fenralia.interfaces.odf.dto.StgToTgt
import de.fenralia.interfaces.validation.domain.FieldValidationResult
import de.fenralia.interfaces.validation.domain.Validation
import de.fenralia.interfaces.validation.domain.enums.ValidationStatus
import de.fenralia.interfaces.validation.utils.OutputFormatter
import de.fenralia.interfaces.validation.utils.ValidationRule
import org.junit.jupiter.api.Test

import static de.fenralia.interfaces.validation.domain.enums.ValidationStatus.FAIL
import static de.fenralia.interfaces.validation.domain.enums.ValidationStatus.PASS
import static de.fenralia.interfaces.validation.domain.enums.ValidationStatus.WARN
import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertThrows

class ValidationTest {
    /**
     * Two attributes whose API alias equals their code and whose label is the capitalized code, so
     * expected messages read as "Code (code) ...".
     */
    static Map<String, OdfAttribute> attributes = ['code', 'name'].collectEntries { [(it): new OdfAttribute(code: it, apiAlias: it, name: it.capitalize())] }

    /**
     * The spread operator gives the statuses in argument order, so one assertEquals checks several
     * rules at once.
     */
    static List<ValidationStatus> statuses(Validation... validations) {
        validations*.status
    }

    @Test
    void rulesPassEmptyInputExceptIsNotEmptyAndRejectInvalidValues() {
        assertEquals([PASS, FAIL, FAIL], statuses(ValidationRule.isNotEmpty('x'), ValidationRule.isNotEmpty(null as String), ValidationRule.isNotEmpty('a', ' ')))
        // The expected text keeps $attribute as written, since single quotes stop Groovy from
        // interpolating it.
        assertEquals('Attributes $attribute are not allowed to be empty', ValidationRule.isNotEmpty('a', ' ').message)
        // An empty value passes, and 'TRUE' passes against ['true', 'false'], so the allowed
        // values are expected to match regardless of case.
        assertEquals([PASS, PASS, FAIL], statuses(ValidationRule.isBoolean(''), ValidationRule.isBoolean(['true', 'false'], 'TRUE'), ValidationRule.isBoolean('yes')))
        assertEquals([PASS, FAIL], statuses(ValidationRule.hasMaximalLength(3, 'abc'), ValidationRule.hasMaximalLength(3, 'abcd')))
        assertEquals([PASS, FAIL], statuses(ValidationRule.isEmailAddress('a.b@c.de'), ValidationRule.isEmailAddress('a.b@c')))
        // 31.02.2026 must fail, so an impossible day is rejected rather than rolled over into
        // March.
        assertEquals([PASS, FAIL], statuses(ValidationRule.isDate('28.02.2026'), ValidationRule.isDate('31.02.2026')))
        // '8abc' fails, so a leading number followed by text is not enough; with several values,
        // the one bad value 'x' fails the whole call.
        assertEquals([PASS, FAIL, FAIL, FAIL], statuses(ValidationRule.isNumber('7,5'), ValidationRule.isNumber('eight'), ValidationRule.isNumber('8abc'), ValidationRule.isNumber(Locale.GERMAN, '1', 'x')))
        assertEquals([PASS, FAIL], statuses(ValidationRule.isInteger('12'), ValidationRule.isInteger('1.5')))
        assertEquals([PASS, FAIL], statuses(ValidationRule.doesNotContain(['/'], 'ab'), ValidationRule.doesNotContain(['/'], 'a/b')))
        // 'pm, ext' passes against ['PM', 'EXT'], so case and spaces around the separator must not
        // matter; one unknown part 'X' fails the list.
        assertEquals([PASS, FAIL], statuses(ValidationRule.areGroupIdentifiersValid(['PM', 'EXT'], ',', 'pm, ext'), ValidationRule.areGroupIdentifiersValid(['PM'], ',', 'PM,X')))
        // The deprecated Date constructor counts years from 1900 and months from 0, giving 1 Jan
        // and 31 Dec 2026; both bounds pass and 1 Jan 2027 fails.
        Date from = new Date(126, 0, 1), to = new Date(126, 11, 31)
        assertEquals([PASS, PASS, FAIL], statuses(ValidationRule.isDateBetween('Date', from, to, from), ValidationRule.isDateBetween('Date', from, to, to),
                ValidationRule.isDateBetween('Date', from, to, new Date(127, 0, 1))))
    }

    @Test
    void mergeKeepsTheWorstStatusAndJoinsTheMessages() {
        assertEquals(FAIL, Validation.merge(Validation.warn('w'), Validation.invalid('f')).status)
        // The messages are joined with "; " and a CRLF, in argument order.
        assertEquals('w; \r\nf', Validation.merge(Validation.warn('w'), Validation.invalid('f')).message)
        assertEquals(WARN, Validation.merge(Validation.valid(), Validation.warn('w')).status)
        // The merged result keeps the worse status, unites both output maps and takes the
        // warning's message.
        FieldValidationResult merged = FieldValidationResult.merge(FieldValidationResult.pass([a: 1]), FieldValidationResult.warn([b: 2], 'w'))
        assertEquals([WARN, [a: 1, b: 2], 'w'], [merged.status, merged.output, merged.message])
    }

    @Test
    void formattersConvertTheSourceText() {
        assertEquals([true, false, null], ['1', '0', 'x'].collect { OutputFormatter.asBoolean(it) })
        // 'a' finds the key 'A', so the mapping lookup is expected to ignore case.
        assertEquals('x', OutputFormatter.asMapping([A: 'x'], 'a'))
        // '42' padded left with '0' to length 5 gives '00042'; 'abcdef' cut to 3 gives 'abc';
        // '7,5' read with a decimal comma gives 7.5.
        assertEquals(['00042', 'abc', '7.5'], [OutputFormatter.asPadLeft('0', 5, '42'), OutputFormatter.asTruncate(3, 'abcdef'), OutputFormatter.asNumber('7,5')].collect { it as String })
        assertEquals('2026-12-01T00:00:00', OutputFormatter.asDate('dd.MM.uuuu', '01.12.2026'))
        // The empty item between the two commas is dropped, while an item missing from the mapping
        // ('X') stays in the list as null.
        assertEquals([['a', 'b'], [1, null]], [OutputFormatter.asList(',' as char, 'a,,b'), OutputFormatter.asListWithMapping([A: 1], '|' as char, 'A|X')])
        // The arguments are predicate, value if true, value if false and input: 'y' gives 2 and
        // 'x' gives 1.
        assertEquals([2, 1], ['y', 'x'].collect { OutputFormatter.asCondition({ it == 'x' }, 1, 2, it) })
        // default groups first, then those of every identifier whose parts are all in the input, each once
        assertEquals([1, 3, 2], OutputFormatter.asGroupDbIds([new Group(dbId: 1)], ['PM': [new Group(dbId: 3), new Group(dbId: 1)], 'EXT,PM': [new Group(dbId: 2)], 'X': [new Group(dbId: 4)]], ',', 'pm,ext'))
    }

    @Test
    void fieldValidationWritesTheFormattedValueOrFailsOrWarnsWithTheFallback() {
        StgSubRecord row = new StgSubRecord(code: ' A1 ')

        // The source value ' A1 ' is trimmed and written both to the output, keyed by the target's
        // API alias, and onto the record's name.
        FieldValidationResult passed = new FieldValidation([attributes.code], attributes.name, [ValidationRule.&isNotEmpty], OutputFormatter.&asTrimmed, null).validateField(row)
        assertEquals([PASS, [name: 'A1'], 'A1'], [passed.status, passed.output, row.name])

        row.code = 'ABCD'
        // After this failed check row.name still holds 'A1' from the first case, so a failure must
        // write nothing to the record.
        FieldValidationResult failed = new FieldValidation([attributes.code], attributes.name, [ValidationRule.&hasMaximalLength.curry(3)], OutputFormatter.&asIs, null).validateField(row)
        assertEquals([FAIL, 'Code (code) exceeds maximal length of 3 (ABCD)', 'A1'], [failed.status, failed.message, row.name])
        // With warn-only set to true and fallback 'ZZZ', the same failure becomes WARN and the
        // fallback goes to the output.
        FieldValidationResult warned = new FieldValidation([attributes.code], attributes.name, [ValidationRule.&hasMaximalLength.curry(3)], OutputFormatter.&asIs, true, 'ZZZ').validateField(row)
        assertEquals([WARN, [name: 'ZZZ']], [warned.status, warned.output])
        // An exception from the formatter is caught and reported as FAIL rather than thrown out of
        // validateField.
        FieldValidationResult thrown = new FieldValidation([attributes.code], attributes.name, [], { throw new IllegalStateException('boom') }, null).validateField(row)
        assertEquals(FAIL, thrown.status)
        assert thrown.message.startsWith('Exception occurred while validating Code (code) fields')
    }

    @Test
    void rowValidationBindsCodesWithTheTargetSettingsAndMergesTheFields() {
        Map<String, StgToTgt> targets = [name: new StgToTgt(onlyWarnOnInvalid: true, fallbackVal: '-'), code: new StgToTgt()]
        // Codes are resolved in the attribute map and settings by target code: name warns only,
        // with fallback '-', and code has neither.
        RowValidation rowValidation = new RowValidation(attributes, targets, [new FieldValidation(['code'], 'name', [ValidationRule.&isNotEmpty], OutputFormatter.&asIs),
                new FieldValidation(['name'], 'code', [ValidationRule.&isEmailAddress], OutputFormatter.&asIs)])

        // For an empty record, code to name fails isNotEmpty and, being warn-only, outputs '-';
        // name to code passes the email rule on the empty value and outputs null; the merge is
        // WARN.
        FieldValidationResult result = rowValidation.validateRow(new StgSubRecord())
        assertEquals([WARN, [name: '-', code: null], 'Code (code) is not allowed to be empty'], [result.status, result.output, result.message])
        // 'code' is a known attribute but is still reported with an empty target map, so every
        // target code needs an entry in the target settings too.
        Exception unknown = assertThrows(Exception) { new RowValidation(attributes, [:], [new FieldValidation(['size'], 'code', [], OutputFormatter.&asIs)]) }
        assertEquals('2 invalid attribute(s) used in the validation: [size, code]', unknown.message)
        // a record takes back its own payload, whose keys are the API aliases
        StgSubRecord record = new StgSubRecord()
        record.putAll(new StgSubRecord(code: 'A1', status: 5, message: 'old').preparePayload())
        assertEquals(['A1', 5, 'old'], [record.code, record.status, record.message])
    }
}
