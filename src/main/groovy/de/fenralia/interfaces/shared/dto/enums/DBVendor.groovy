/*
 * Database the host runs on, read from the JDBC driver's product name.
 */
package de.fenralia.interfaces.shared.dto.enums

import java.sql.Connection

enum DBVendor {
    ORACLE('oracle'), MSSQL('microsoft'), POSTGRES('postgres')

    final String productNamePart

    DBVendor(String productNamePart) {
        this.productNamePart = productNamePart
    }

    static DBVendor get(Connection connection) {
        String productName = connection.metaData.databaseProductName.toLowerCase()
        return values().find { productName.contains(it.productNamePart) }
    }
}
