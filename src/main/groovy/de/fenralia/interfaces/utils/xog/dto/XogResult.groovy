/*
 * Carries the outcome of one XOG exchange: a status, a message, and the raw request and response
 * texts. Static factories fix the status for each kind of result. isBad treats only ERROR and
 * FATAL as failures. mergeResults folds two results into one.
 */
package de.fenralia.interfaces.utils.xog.dto

import de.fenralia.interfaces.utils.xog.dto.enums.XogStatus
import groovy.transform.ToString

@ToString(includeNames = true)
class XogResult {
    XogStatus status
    String msg
    String xogRequest
    String xogResponse

    XogResult(XogStatus status, String msg = "", String xogRequest = "", String xogResponse = "") {
        this.status = status
        this.msg = msg
        this.xogRequest = xogRequest
        this.xogResponse = xogResponse
    }

    /**
     * A WARNING result is not bad here; only ERROR and FATAL are.
     */
    Boolean isBad() {
        [XogStatus.ERROR, XogStatus.FATAL].contains(status)
    }

    static XogResult initResult(String xogRequest = "", String xogResponse = "") {
        return new XogResult(XogStatus.SUCCESS, "", xogRequest, xogResponse)
    }

    static XogResult successfulResult(String msg="", String xogRequest = "", String xogResponse = "") {
        return new XogResult(XogStatus.SUCCESS, msg, xogRequest, xogResponse)
    }

    static XogResult warningResult(String msg, String xogRequest = "", String xogResponse = "") {
        return new XogResult(XogStatus.WARNING, msg, xogRequest, xogResponse)
    }

    static XogResult errorResult(String msg, String xogRequest = "", String xogResponse = "") {
        return new XogResult(XogStatus.ERROR, msg, xogRequest, xogResponse)
    }

    static XogResult fatalResult(String msg, String xogRequest = "", String xogResponse = "") {
        return new XogResult(XogStatus.FATAL, msg, xogRequest, xogResponse)
    }

    // Joins messages and responses; the status with the lower order is kept
    static XogResult mergeResults(XogResult r1, XogResult r2) {
        // A space is added only when both sides are non-empty, so merging "a" with "" gives "a"
        // and "a" with "b" gives "a b".
        def maybeSpaceMsg = (r1.msg && r2.msg) ? " " : ""
        def maybeSpaceXogResponse = (r1.xogResponse && r2.xogResponse) ? " " : ""
        def mergedMsg = (r1.msg ?: "") + maybeSpaceMsg + (r2.msg ?: "")
        def mergedXogResponse = (r1.xogResponse ?: "") + maybeSpaceXogResponse + (r2.xogResponse ?: "")
        // The merged result never keeps either request text, only messages and responses.
        def result
        // Groovy truth fails this check on a null or zero order, so the merge becomes FATAL with
        // an "Unknown error." prefix.
        if (r1.status.order && r2.status.order) {
            // On equal orders, r1's status wins.
            if (r1.status.order <= r2.status.order) {
                result = new XogResult(r1.status, mergedMsg, "", mergedXogResponse)
            } else {
                result = new XogResult(r2.status, mergedMsg, "", mergedXogResponse)
            }
        } else {
            result = fatalResult("Unknown error. ${mergedMsg}", "", mergedXogResponse)
        }
        result
    }
}
