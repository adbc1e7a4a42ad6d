/*
 * Subdirectories of an interface's base directory, by the stage a file is in.
 */
package de.fenralia.interfaces.io.dto.enums

enum InterfaceDirectoryEnum {
    INPUT('input'), IN_PROGRESS('in_progress'), PROCESSED('processed'), ERROR('error'), IGNORED('ignored')

    final String directoryName

    InterfaceDirectoryEnum(String directoryName) {
        this.directoryName = directoryName
    }

    String getName() {
        return directoryName
    }
}
