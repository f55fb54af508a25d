/*
 * Decides whether a request came through the web pages or the API, and renders the choice as
 * channel=WEB or channel=API. It reads the channel parameter first and falls back to a request
 * attribute of the same name. Each method logs failures and falls back to WEB or false.
 */
package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum Channel {

    WEB, API;

    public static final String CHANNEL = "channel";
    private static final Logger s_logger = LogManager.getLogger(Channel.class);

    /**
     * Built from the constant's name, giving channel=WEB; also returned when buildChannelAttribute
     * fails.
     */
    public static final String CHANNEL_DEFAULT = new StringBuilder(CHANNEL).append("=").append(Channel.WEB).toString();

    public static final String CHANNEL_API = new StringBuilder(CHANNEL).append("=").append(Channel.API).toString();

    public static boolean isAPI(HttpServletRequest request) {

        try {
            // The parameter takes precedence, so ?channel=WEB with an attribute of API gives
            // false. The match is case-sensitive, so api does not count as API. A missing
            // parameter and a missing attribute give false.
            String channel = request.getParameter(CHANNEL);
            if (channel == null) {
                channel = (String) request.getAttribute(CHANNEL);
            }
            return channel != null ? Channel.API.name().equals(channel) : Boolean.FALSE;

        } catch (Exception e) {
            s_logger.error("Failed to check whether request is API channel: " + ExceptionUtil.getDetails(e));
        }

        return Boolean.FALSE;
    }

    public static String buildChannelAttribute(HttpServletRequest request) {
        try {
            return new StringBuilder(CHANNEL).append("=").append(getChannel(request)).toString();
        } catch (Exception e) {
            s_logger.error("Failed to buildChannelAttribute(): "+ ExceptionUtil.getDetails(e));
        }
        return CHANNEL_DEFAULT;
    }

    public static Channel getChannel(HttpServletRequest request) {
        try{
            return isAPI(request) ? Channel.API : Channel.WEB;
        } catch (Exception e) {
            s_logger.error("Failed to getChannel(): "+ ExceptionUtil.getDetails(e));
        }
        return Channel.WEB;
    }

}
