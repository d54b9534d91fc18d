/*
 * One company's summary row with its freight amounts, plus the paging state and rows of its detail
 * list.
 */
package com.talritix.driver.module.settlements;

import java.util.ArrayList;
import java.util.List;

public class SettleDataSet {
	
	public String companyName = "";
	public String companyId = "";
	public String totalFreight = "";
	public String unpaidFreight = "";
	public String paidFreight = "";
	
	/**
	 * pageNo is the next detail page to ask for; pageNoList holds the pages already added.
	 */
	public int pageNo = 0;
	/**
	 * True at first, so the first detail request is sent; each added detail page replaces it.
	 */
	public boolean hasMore = true;
	
	public List<SettleItem> orderList = new ArrayList<SettleItem>();
	public List<Integer> pageNoList = new ArrayList<Integer>();

}
