/*
 * Cuts strings to a character count or to a UTF-8 byte budget, and joins strings for messages and
 * REST query strings. The ODF-attribute and source-to-staging overloads take the limit from their
 * argument and delegate to the String-based method. They rewrap any failure with the attribute
 * code and source position.
 */
package de.fenralia.interfaces.utils

import de.fenralia.interfaces.odf.dto.OdfAttribute
import de.fenralia.interfaces.odf.dto.SrcToStg
import de.fenralia.interfaces.shared.InterfaceConstant

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharsetEncoder
import java.nio.charset.CoderResult
import java.nio.charset.StandardCharsets

class StringUtils {
    private static final CharsetEncoder CHARSET_ENCODER = StandardCharsets.UTF_8.newEncoder()

    static String truncateStringByCharSize(String inputString, Integer charactersLimit) {
        // The limit is clamped to the range 0 to length. "abcdef" with 3 gives "abc", a null limit
        // gives "", and an oversized limit returns the whole string.
        return inputString?.substring(0, Math.max(Math.min(charactersLimit ?: 0, inputString?.length() ?: 0), 0))
    }

    static String truncateStringByByteSize(OdfAttribute odfAttribute, String inputString, Boolean trim, Boolean truncateOnExceedingLength) {
        try {
            return truncateStringByByteSize(inputString, odfAttribute.dataSize, trim, truncateOnExceedingLength)
        } catch (Exception exception) {
            throw new Exception("Error occurred for attribute ${odfAttribute.odfObject.code}.${odfAttribute.code}: ${exception.message}")
        }
    }

    static String truncateStringByByteSize(Integer rowIndex, SrcToStg srcToStg, String inputString, Boolean trim) {
        try {
            return truncateStringByByteSize(inputString, srcToStg.stgAttr.dataSize, trim, srcToStg.truncateOnExceedingLength)
        } catch (Exception exception) {
            // If neither srcField nor srcIndex is set, the failure is swallowed and null is
            // returned; the first column has srcIndex 0.
            if (srcToStg.srcField) {
                throw new Exception("Error occurred for line #${rowIndex}, source field #${srcToStg.srcField}, attribute ${srcToStg.stgAttr.odfObject.code}.${srcToStg.stgAttr.code}: ${exception.message}")
            } else if (srcToStg.srcIndex != null) {
                throw new Exception("Error occurred for line #${rowIndex}, column #${srcToStg.srcIndex + 1}, attribute ${srcToStg.stgAttr.odfObject.code}.${srcToStg.stgAttr.code}: ${exception.message}")
            }
        }
        return null
    }

    static String truncateStringByByteSize(String inputString, Integer bytesLimit, Boolean trim, Boolean truncateOnExceedingLength) {
        String outputString = trim ? inputString?.trim() : inputString

        if (outputString) {
            CharBuffer charBuffer = CharBuffer.wrap(outputString)
            // A null or 0 limit falls back to MAX_STRING_SIZE. Overflow means the UTF-8 form did
            // not fit whole.
            ByteBuffer byteBuffer = ByteBuffer.allocate(bytesLimit ?: InterfaceConstant.MAX_STRING_SIZE)
            CoderResult coderResult = CHARSET_ENCODER.
                    encode(charBuffer, byteBuffer, true)

            if (coderResult.isOverflow()) {
                if (!truncateOnExceedingLength) {
                    throw new Exception("The length of given string exceeds the maximum allowed length of ${bytesLimit}, " +
                            "the given string is \"${inputString}\"")
                } else {
                    // Flip keeps only the characters that were encoded. With limit 4, "aäbc" gives
                    // "aäb" (1+2+1 bytes).
                    outputString = charBuffer.flip().toString()
                }
            }
        }

        return outputString
    }

    static String mergeStrings(String s1, String s2, String connector = "; \r\n") {
        return [s1, s2].findAll { it }.join(connector)
    }

    static String prepareRestFilterString(String filter, String fields) {
        // Empty parts are dropped by mergeStrings. Filter "a eq 1" with fields "x" gives
        // "filter=(a%20eq%201)&fields=x".
        return mergeStrings(filter ? "filter=(${filter.replaceAll(' ', '%20')})" : '', fields ? "fields=${fields}" : '', '&')
    }
}
