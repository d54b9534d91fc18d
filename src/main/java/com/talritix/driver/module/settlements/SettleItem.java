/*
 * One settlement order row; its strings default to empty so unset fields show as blank text.
 */
package com.talritix.driver.module.settlements;

public class SettleItem {
    int companyIndex;
    String startCity = "";
    String descCity = "";
    String startTime = "";
    String totalFreight = "";
    String unpaidFreight = "";
    String paidFreight = "";
    String recordId = "";
}
