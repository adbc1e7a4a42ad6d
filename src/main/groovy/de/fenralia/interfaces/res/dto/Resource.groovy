/*
 * Describes a resource record as a data object whose fields each carry an ApiAlias equal to the
 * field name, with audit dates and defaulted flags on top of Target. Before the record is sent,
 * sanitizePayload reworks the map built from it: it fixes the two flags and strips fields whose
 * values do not fit together.
 */
package de.fenralia.interfaces.res.dto

import de.fenralia.interfaces.shared.annotation.ApiAlias
import de.fenralia.interfaces.shared.dto.Target
import de.fenralia.interfaces.utils.DateUtils
import groovy.transform.ToString

@ToString(includeNames = true)
class Resource extends Target {
    @ApiAlias("_internalId")
    Integer _internalId

    @ApiAlias("uniqueName")
    String uniqueName

    @ApiAlias("resourceType")
    Integer resourceType

    @ApiAlias("isRole")
    Boolean isRole

    @ApiAlias("lastName")
    String lastName

    @ApiAlias("firstName")
    String firstName

    @ApiAlias("fullName")
    String fullName

    @ApiAlias("email")
    String email

    @ApiAlias("isActive")
    Boolean isActive

    @ApiAlias("employmentType")
    Integer employmentType

    @ApiAlias("manager")
    Integer manager

    @ApiAlias("bookingManagerId")
    Integer bookingManagerId

    @ApiAlias("dateOfHire")
    String dateOfHire

    @ApiAlias("dateOfTermination")
    String dateOfTermination

    @ApiAlias("availability")
    Double availability

    @ApiAlias("primaryRole")
    Integer primaryRole

    @ApiAlias("obs_odf_obs_fin_dept")
    Integer obs_odf_obs_fin_dept

    @ApiAlias("finActive")
    Boolean finActive

    @ApiAlias("department")
    String department

    @ApiAlias("location")
    String location

    @ApiAlias("transClass")
    String transClass

    @ApiAlias("resourceClass")
    String resourceClass

    @ApiAlias("openForTimeEntry")
    Boolean openForTimeEntry

    @ApiAlias("inputTypeCode")
    Integer inputTypeCode

    @ApiAlias("trackMode")
    Integer trackMode

    @ApiAlias("isStaffed")
    Boolean isStaffed

    @ApiAlias("isTeam")
    Boolean isTeam

    @ApiAlias("createdDate")
    Date createdDate

    @ApiAlias("createdBy")
    String createdBy

    @ApiAlias("lastUpdatedDate")
    Date lastUpdatedDate

    @ApiAlias("lastUpdatedBy")
    String lastUpdatedBy

    /**
     * Defaults to true, and sanitizePayload writes true into the payload whatever this field
     * holds.
     */
    @ApiAlias("z_imported_by_intfc")
    Boolean z_imported_by_intfc = true

    /**
     * Defaults to false; a null set later is sent as false.
     */
    @ApiAlias("z_restore_alloc")
    Boolean z_restore_alloc = false

    @Override
    Map<String, Object> sanitizePayload(Map<String, Object> payload, Object... args) {
        // Comparing with true turns null into false, so the payload never carries a null restore
        // flag.
        payload.z_restore_alloc = this.z_restore_alloc == true
        payload.z_imported_by_intfc = true

        // financial fields are only sent when all of them are set
        if(!(this.department && this.location && this.transClass && this.resourceClass)) {
            // finActive is removed too, though it is not tested; for example, a set department
            // with a null location drops all five keys.
            ["finActive", "department", "location", "transClass", "resourceClass"].each { payload.remove(it) }
        }
        // drop a termination date that has no hire date or lies before the hire date
        if(this.dateOfTermination && (!this.dateOfHire || DateUtils.parseRestFormattedStringToDate(this.dateOfHire).after(DateUtils.parseRestFormattedStringToDate(this.dateOfTermination)))){
            // Date.after is strict, so equal hire and termination dates keep the termination date;
            // a hire date one day later removes it.
            payload.remove("dateOfTermination")
        }

        payload
    }

}
