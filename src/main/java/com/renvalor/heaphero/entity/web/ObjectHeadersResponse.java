/*
 * Object-header detection flag, header sizes and histogram, held as text.
 */
package com.renvalor.heaphero.entity.web;

public class ObjectHeadersResponse {
    public boolean isObjectHeadersDetected;
    public String ObjectHeaderSize;
    public String allHeaderSize;
    public String objectHeadersHistogram;
}
