/*
 * Holds one transaction record as a plain bean. Every property carries an ApiAlias equal to its
 * own name, so each API key maps one to one onto a Groovy property of the same spelling. It
 * extends Target and adds no behaviour beyond the generated toString.
 */
package de.fenralia.interfaces.actuals.dto

import de.fenralia.interfaces.shared.annotation.ApiAlias
import de.fenralia.interfaces.shared.dto.Target
import groovy.transform.ToString

/**
 * Class that reflects the Payload for Transactions
 */
@ToString(includeNames = true)
class Transaction extends Target{

	/**
	 * All fields use reference types, so any value may be null when absent; _internalId and
	 * groupID are the only Integer ones.
	 */
	@ApiAlias("_internalId")
	Integer _internalId
	@ApiAlias("chargeable")
	Boolean chargeable
	@ApiAlias("transactionDate")
	Date transactionDate
	@ApiAlias("units")
	Double units
	/**
	 * Each rate and its currency are separate fields, paired only by name: actualCostRate with
	 * actualCostRateCurrency, and billRate with billRateCurrency.
	 */
	@ApiAlias("actualCostRate")
	Double actualCostRate
	@ApiAlias("actualCostRateCurrency")
	String actualCostRateCurrency
	@ApiAlias("billRate")
	Double billRate
	@ApiAlias("billRateCurrency")
	String billRateCurrency
	@ApiAlias("investmentID")
	String investmentID
	@ApiAlias("taskID")
	String taskID
	@ApiAlias("transactionType")
	String transactionType
	@ApiAlias("resourceID")
	String resourceID
	@ApiAlias("roleID")
	String roleID
	@ApiAlias("chargeCode")
	String chargeCode
	@ApiAlias("inputTypeCode")
	String inputTypeCode
	@ApiAlias("transactionClass")
	String transactionClass
	@ApiAlias("externalSourceId")
	String externalSourceId
	@ApiAlias("externalID")
	String externalID
	@ApiAlias("notes")
	String notes
	@ApiAlias("userLov1")
	String userLov1
	@ApiAlias("userLov2")
	String userLov2
	@ApiAlias("clientID")
	String clientID
	@ApiAlias("expenseType")
	String expenseType
	@ApiAlias("voucherNumber")
	String voucherNumber
	@ApiAlias("groupID")
	Integer groupID
	@ApiAlias("poNumber")
	String poNumber
	@ApiAlias("vendorCode")
	String vendorCode
	@ApiAlias("incurredBy")
	String incurredBy
	@ApiAlias("importStatus")
	String importStatus
	@ApiAlias("importDate")
	Date importDate
}
