/*
 * Large-class report: buildLargeClasses starts as an empty string, while the integer-keyed
 * PageDetail map stays null until setClassDetails runs.
 */
package com.renvalor.heaphero.entity.web;

import com.renvalor.heaphero.api.pojo.PageDetail;

import java.util.Map;

public class LargeClassesResponse {

    public String buildLargeClasses = "";

    public Map<Integer, PageDetail> classDetails;

    public Map<Integer, PageDetail> getClassDetails() {
        return classDetails;
    }

    public void setClassDetails(Map<Integer, PageDetail> classDetails) {
        this.classDetails = classDetails;
    }

}
