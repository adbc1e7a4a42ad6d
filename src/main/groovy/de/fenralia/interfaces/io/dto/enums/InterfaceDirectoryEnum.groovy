/*
 * Subdirectories of an interface's base directory, by the stage a file is in; each directory is
 * named after its constant in lower case, e.g. in_progress.
 */
package de.fenralia.interfaces.io.dto.enums

enum InterfaceDirectoryEnum {
    INPUT, IN_PROGRESS, PROCESSED, ERROR, IGNORED

    String getName() {
        return name().toLowerCase()
    }
}
