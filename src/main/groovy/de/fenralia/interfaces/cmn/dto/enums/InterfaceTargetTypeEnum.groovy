/*
 * Target a staging attribute is written to, with the class that holds the target's values. The ids
 * are the keys of the host's static lookup named by LOOKUP_KEY; LookupService.initStaticLookupEnum
 * sets them at run time.
 */
package de.fenralia.interfaces.cmn.dto.enums

import de.fenralia.interfaces.actuals.dto.Transaction
import de.fenralia.interfaces.dept.dto.Department
import de.fenralia.interfaces.nmc.dto.User
import de.fenralia.interfaces.res.dto.Resource

enum InterfaceTargetTypeEnum {
    USER(User), RESOURCE(Resource), DEPARTMENT(Department), TRANSACTION(Transaction)

    static final String LOOKUP_KEY = 'INTERFACE_TARGET_TYPE_LKP'

    Integer id
    // display name of the lookup value, set with the id
    String name
    final Class targetClass

    InterfaceTargetTypeEnum(Class targetClass) {
        this.targetClass = targetClass
    }

    static InterfaceTargetTypeEnum get(Integer id) {
        return values().find { it.id != null && it.id == id }
    }
}
