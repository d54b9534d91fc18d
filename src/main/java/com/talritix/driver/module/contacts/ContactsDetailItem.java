/*
 * Holder for one record row, with every field defaulting to an empty string.
 */
package com.talritix.driver.module.contacts;

public class ContactsDetailItem {
	
	String startCity = "";
	String descCity = "";
	String startTime = "";
	String totalFreight = "";
	String unpaidFreight = "";
	String paidFreight = "";
	String recordId = "";
}
