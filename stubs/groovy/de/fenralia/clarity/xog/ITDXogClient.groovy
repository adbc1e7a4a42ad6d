/*
 * Replacement for the maker's XOG client interface.
 */
package de.fenralia.clarity.xog

interface ITDXogClient {
    String callXog(String xml)
}
