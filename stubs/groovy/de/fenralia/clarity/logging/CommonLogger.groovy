/*
 * Replacement for the maker's logger: writes messages to standard output.
 */
package de.fenralia.clarity.logging

class CommonLogger {
    void info(Object message) { println "INFO  ${message}" }

    void error(Object message) { println "ERROR ${message}" }
}
