/*
 * Runs XOG requests through a client and turns the XML reply into a XogResult. execXog sends the
 * request and hands the raw reply to parseXogResult, which reads the overall status and the first
 * error entry. execXogAndMerge folds a new result into an earlier one, so a sequence of calls can
 * build up one combined result. setupXogClient picks the client from a script binding, and the
 * remaining methods are small helpers for strings and dates.
 */
package de.fenralia.interfaces.utils.xog

import de.fenralia.clarity.xog.ITDXogClient
import de.fenralia.clarity.xog.JXOGClient
import de.fenralia.interfaces.shared.InterfaceConstant
import de.fenralia.interfaces.utils.DateUtils
import de.fenralia.interfaces.utils.xog.dto.XogResult
import de.fenralia.interfaces.utils.xog.dto.enums.XogStatus

import groovy.xml.XmlSlurper

import org.codehaus.groovy.runtime.StackTraceUtils

class XogUtils {

    /**
     * The text is the exception message followed by the sanitized stack trace, cut to maxlen
     * characters; a null or zero maxlen means no limit.
     */
    static String stackTraceToString(Throwable e, Integer maxlen = null) {
        def sw = new StringWriter()
        StackTraceUtils.printSanitizedStackTrace(e, new PrintWriter(sw))
        def str = e.getMessage() + "\n" + sw.toString()
        if (maxlen && str.length() > maxlen) {
            return str.substring(0, maxlen)
        } else {
            return str
        }
    }

    static String formatDate2XogFormat(Date date) {
        return DateUtils.formatDate(InterfaceConstant.REST_DATE_PATTERN, date)
    }

    /**
     * A null string compares as not longer than maxLen, so it is returned unchanged.
     */
    static String truncateString(String str, int maxLen) {
        if (str?.length() > maxLen) {
            return str.substring(0, maxLen)
        } else {
            return str
        }
    }

    static XogResult parseXogResult(String request, String xogOutputStr, ArrayList<String> warningsToIgnore = []) {
        //empty result
        if (!xogOutputStr) return XogResult.fatalResult("Empty XOG result!", request, xogOutputStr)

        // A reply that is a bare EXCEPTION document has no XOGOutput to read, so its whole text
        // becomes the fatal message.
        if (xogOutputStr.trim().startsWith("<EXCEPTION"))
            return XogResult.fatalResult(xogOutputStr, request, xogOutputStr)

        // The first XOGOutput element is searched for anywhere in the tree, and its Status state
        // attribute gives the overall status name.
        def xogOutput    = new XmlSlurper().parseText(xogOutputStr).depthFirst().find { it.name() == "XOGOutput" }
        String status    = xogOutput.Status[0].@state

        def errorNodes = xogOutput.depthFirst().findAll { it.name() == "ErrorInformation"}

        //Error during processing
        if (errorNodes[0]){
            def errorNode = errorNodes[0]
            // Only the first ErrorInformation is used. ERROR is renamed FATAL so the severity
            // names a XogStatus constant; an unknown name makes valueOf throw.
            String severity = errorNode.Severity[0]?.text().replace("ERROR", "FATAL")
            String description = errorNode.Description[0]?.text()

            //ignore warnings if configured
            if (warningsToIgnore.contains(description) && severity == XogStatus.WARNING.name() && status == XogStatus.SUCCESS.name())
                return XogResult.successfulResult("", request, xogOutputStr)

            String exception = errorNode?.Exception[0]?.text() ?: ""
            // The message reads like "FATAL: description exceptionText", with the exception text
            // empty when the node has none.
            return new XogResult(XogStatus.valueOf(severity), "${severity}: ${description} ${exception}", request, xogOutputStr)
        }
        // With no error entries, the Status state attribute maps straight onto XogStatus.
        return new XogResult(XogStatus.valueOf(status), "", request, xogOutputStr)
    }

    /**
     * A missing client or an empty reply throws here rather than producing a fatal XogResult.
     */
    static XogResult execXog(ITDXogClient xogClient, String xogStr, ArrayList<String> warningsToIgnore = []) {
        if (!xogClient)
            throw new NullPointerException("No xogClient given.")
        String xogResponseStr = xogClient.callXog(xogStr)
        if (!xogResponseStr)
            throw new Exception("No xogResponse given.")

        //Check for errors and build XogResult
        return XogUtils.parseXogResult(xogStr, xogResponseStr, warningsToIgnore)
    }

    /**
     * The new call's result is merged after oldResult.
     */
    static XogResult execXogAndMerge(ITDXogClient xogClient, String xogStr, XogResult oldResult, ArrayList<String> warningsToIgnore = []) {
        return XogResult.mergeResults(oldResult, XogUtils.execXog(xogClient, xogStr, warningsToIgnore))
    }

    static XogResult mergeResults(XogResult r1, XogResult r2) {
        return XogResult.mergeResults(r1, r2)
    }

    /**
     * An adminXogClient in the binding is preferred over a xogClient; when the binding has
     * neither, a new client is built for "admin".
     */
    static ITDXogClient setupXogClient(Binding binding) {
        if(binding.variables.containsKey("adminXogClient"))
            return binding.getVariables().get("adminXogClient") as ITDXogClient
        else if(binding.variables.containsKey("xogClient"))
            return binding.getVariables().get("xogClient") as ITDXogClient
        else
            return new JXOGClient("admin")
    }
}
