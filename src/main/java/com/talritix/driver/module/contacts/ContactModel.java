/*
 * Plain holder of one contact: getters and setters over string fields with no checks or
 * conversions; the freight amounts too are kept as strings.
 */
package com.talritix.driver.module.contacts;

/**
 * One contact of the contacts tab. sortLetters is filled by ContactsFragment from the pinyin of
 * the company name: "A" to "Z", or "#".
 */
public class ContactModel {

	/**
	 * Passed as "company_id" to ContactsDetailActivity when the contact's row is tapped.
	 */
	private String companyId;
	private String name;
	private String tel;
	private String company;
	/**
	 * The three freight values are shown as given and passed unchanged to the detail screen as
	 * freight_paid, freight_unpaid and freight_total.
	 */
	private String paidFreight;
	private String unpaidFreight;
	private String totalFreight;
	private String companyTel;
	/**
	 * Compared with equals by ContactAdapter and PinyinComparator and read with charAt(0) by
	 * getPositionForSection, so it must be non-null and non-empty before the list is sorted or
	 * shown.
	 */
	private String sortLetters;

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getPaidFreight() {
		return paidFreight;
	}

	public void setPaidFreight(String paidFreight) {
		this.paidFreight = paidFreight;
	}

	public String getUnpaidFreight() {
		return unpaidFreight;
	}

	public void setUnpaidFreight(String unpaidFreight) {
		this.unpaidFreight = unpaidFreight;
	}

	public String getTotalFreight() {
		return totalFreight;
	}

	public void setTotalFreight(String totalFreight) {
		this.totalFreight = totalFreight;
	}

	public String getCompanyTel() {
		return companyTel;
	}

	public void setCompanyTel(String companyTel) {
		this.companyTel = companyTel;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
