/*
 * Holds the fields of one parsed access log line, each one filled by AccessLogElement.setContent
 * from its own format directive. A field keeps its default until its directive appears with a
 * value other than a dash. Ports are ints, the response size is a long and the response time is a
 * float; most other values stay as raw text. The setters store whatever they are given, without
 * checks.
 */
package com.renvalor.ycrash.entity.accesslog;

import com.renvalor.diamondgc.entity.TimeUnitType;

public class AccessLogLine2 {
    private String clientIPAddress;
    private String localIPAddress;
    private String virtualHost;
    /**
     * -1 means the directive was absent, dashed or failed to parse; setContent writes these four
     * ports only through Integer.parseInt.
     */
    private int port = -1;
    private int canonicalPort = -1;
    private int localPort = -1;
    private int remotePort = -1;

    private String remotHost;

    private String remoteLog;
    private String remoteUser;

    private String requestMethod; // GET, POST, etc...
    private String requestProtocol;
    private String requestedURLPath;
    /**
     * Raw timestamp text: isTimestamp can check it against TIMESTAMP_FORMAT, but this class never
     * converts it.
     */
    private String requestTimestamp;

    private String queryString;

    private String firstRequestLine;
    /**
     * Kept as text such as "404"; no range check happens on the way in.
     */
    private String statusCode;

    /**
     * Stays 0 when %b or %B is absent or dashed; convertToBytes makes it -1 for unparseable text.
     */
    private long responseSizeInBytes;
    private String referer;
    /**
     * Value of the X-Track-Id request header.
     */
    private String userInfo;
    /**
     * The %O text, stored without conversion.
     */
    private String preciseObjectSize;
    /**
     * Seconds for %T and {s}T; for the millisecond and microsecond forms, the normalizeSeconds
     * result; 0 if no response time appeared.
     */
    private float responseTime;
    /**
     * AccessLogElement.setContent never writes this field; only the setter does.
     */
    private TimeUnitType timeUnitType;
    /**
     * Value of the X-Request-Id request header.
     */
    private String requestHeader;
    private String userAgent;

    public String getClientIPAddress() {
        return clientIPAddress;
    }

    public void setClientIPAddress(String clientIPAddress) {
        this.clientIPAddress = clientIPAddress;
    }

    public String getVirtualHost() {
        return virtualHost;
    }

    public void setVirtualHost(String virtualHost) {
        this.virtualHost = virtualHost;
    }

    /**
     * -1 unless a %p value parsed.
     */
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getRemotHost() {
        return remotHost;
    }

    public void setRemotHost(String remotHost) {
        this.remotHost = remotHost;
    }

    public String getRemoteLog() {
        return remoteLog;
    }

    public void setRemoteLog(String remoteLog) {
        this.remoteLog = remoteLog;
    }

    public String getRemoteUser() {
        return remoteUser;
    }

    public void setRemoteUser(String remoteUser) {
        this.remoteUser = remoteUser;
    }

    public String getRequestTimestamp() {
        return requestTimestamp;
    }

    public void setRequestTimestamp(String requestTimestamp) {
        this.requestTimestamp = requestTimestamp;
    }

    public String getFirstRequestLine() {
        return firstRequestLine;
    }

    public void setFirstRequestLine(String firstRequestLine) {
        this.firstRequestLine = firstRequestLine;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public long getResponseSizeInBytes() {
        return responseSizeInBytes;
    }

    /**
     * May receive -1 from convertToBytes, so a negative value means the size text could not be
     * read.
     */
    public void setResponseSizeInBytes(long responseSizeInBytes) {
        this.responseSizeInBytes = responseSizeInBytes;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

    public String getPreciseObjectSize() {
        return preciseObjectSize;
    }

    public void setPreciseObjectSize(String preciseObjectSize) {
        this.preciseObjectSize = preciseObjectSize;
    }

    public float getResponseTime() {
        return responseTime;
    }

    /**
     * setContent passes a value already in seconds or normalized by TimeUnitType; timeUnitType is
     * not updated alongside it.
     */
    public void setResponseTime(float responseTime) {
        this.responseTime = responseTime;
    }

    public TimeUnitType getTimeUnitType() {
        return timeUnitType;
    }

    public void setTimeUnitType(TimeUnitType timeUnitType) {
        this.timeUnitType = timeUnitType;
    }

    public String getRequestHeader() {
        return requestHeader;
    }

    public void setRequestHeader(String requestHeader) {
        this.requestHeader = requestHeader;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getRequestedURLPath() {
        return requestedURLPath;
    }

    public void setRequestedURLPath(String requestedURLPath) {
        this.requestedURLPath = requestedURLPath;
    }

    public String getLocalIPAddress() {
        return localIPAddress;
    }

    public void setLocalIPAddress(String localIPAddress) {
        this.localIPAddress = localIPAddress;
    }

    public String getRequestProtocol() {
        return requestProtocol;
    }

    public void setRequestProtocol(String requestProtocol) {
        this.requestProtocol = requestProtocol;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public int getCanonicalPort() {
        return canonicalPort;
    }

    public void setCanonicalPort(int canonicalPort) {
        this.canonicalPort = canonicalPort;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

}
