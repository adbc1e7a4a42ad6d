/*
 * Holds one group's settings: internal id, code, name, a default flag that starts false, a
 * source-group identifier and a list of user-group IDs, each tied to its external key by
 * @ApiAlias.
 */
package de.fenralia.interfaces.odf.dto

import de.fenralia.interfaces.shared.annotation.ApiAlias
import de.fenralia.interfaces.shared.dto.Entity
import groovy.transform.ToString

/**
 * The generated toString omits properties inherited from Entity, as includeSuper defaults to
 * false.
 */
@ToString(includeNames = true)
class GroupConfig extends Entity {

    @ApiAlias("_internalId")
    Integer _internalId

    /**
     * ODF Group code
     */
    @ApiAlias("code")
    String code

    /**
     * ODF Group name
     */
    @ApiAlias("name")
    String name

    /**
     * If this group flag is true, then users in this group can not be added in other group.
     */
    @ApiAlias("z_default")
    Boolean isDefault = false

    /**
     * Code of the source group, for e.g. "Fire Marshal"
     */
    @ApiAlias("z_src_grp_identifier")
    String groupIdentifier

    /**
     * IDs of the user groups
     */
    @ApiAlias("z_groups")
    List<Integer> userGroups
}
