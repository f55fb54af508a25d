/*
 * Large-object report text and JSON, both empty by default, plus PageDetail entries keyed by a
 * counter.
 */
package com.renvalor.heaphero.entity.web;

import com.renvalor.heaphero.api.pojo.PageDetail;

import java.util.HashMap;
import java.util.Map;

public class LargeObjectsResponse {

    public String largeObjects = "";
    public String largeObjectsJSON = "";
    public Map<Integer, PageDetail> objectDetails;

    /**
     * Creates the map on the first call; a repeated counter replaces its earlier entry.
     */
    public void addObjectDetail(int counter, PageDetail pageDetail) {
        if (this.objectDetails == null) {
            this.objectDetails = new HashMap<>();
        }
        this.objectDetails.put(counter, pageDetail);
    }

}
