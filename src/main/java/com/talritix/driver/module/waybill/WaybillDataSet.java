/*
 * Holds one list group: the company name and id, plus desc, which parseData fills with string maps
 * for the start point followed by each stop.
 */
package com.talritix.driver.module.waybill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WaybillDataSet {
    public String companyName;
    public String companyId;
    public List<Map<String, String>> desc;

    public WaybillDataSet() {
        desc = new ArrayList<Map<String, String>>();
    }
}
