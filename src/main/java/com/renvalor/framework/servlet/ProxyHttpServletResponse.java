/*
 * Forwards every HttpServletResponse call unchanged to the response it wraps, so a subclass can
 * override just the calls it wants to change while the rest reach the container's response.
 * Because it implements the interface directly, every method of HttpServletResponse must be
 * delegated here by hand, including any the interface adds later, or the class won't compile.
 */
package com.renvalor.framework.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class ProxyHttpServletResponse implements HttpServletResponse {
    /**
     * Protected so subclasses can reach the wrapped response; set once by the constructor, and
     * every method throws NullPointerException if it was given null.
     */
    protected HttpServletResponse actual;

    public ProxyHttpServletResponse(HttpServletResponse response) {
        actual = response;
    }

    public void flushBuffer() throws IOException {
        actual.flushBuffer();
    }

    public int getBufferSize() {
        return actual.getBufferSize();
    }

    public String getCharacterEncoding() {
        return actual.getCharacterEncoding();
    }

    public String getContentType() {
        return actual.getContentType();
    }

    public Locale getLocale() {
        return actual.getLocale();
    }

    public ServletOutputStream getOutputStream() throws IOException {
        return actual.getOutputStream();
    }

    /**
     * The servlet rules of the wrapped response still apply: once getWriter has been used,
     * getOutputStream throws IllegalStateException, and the reverse.
     */
    public PrintWriter getWriter() throws IOException {
        return actual.getWriter();
    }

    public boolean isCommitted() {
        return actual.isCommitted();
    }

    /**
     * Clears buffered content, status and headers on the wrapped response; it throws
     * IllegalStateException if that response is already committed.
     */
    public void reset() {
        actual.reset();
    }

    public void resetBuffer() {
        actual.resetBuffer();
    }

    public void setBufferSize(int size) {
        actual.setBufferSize(size);
    }

    public void setCharacterEncoding(String encoding) {
        actual.setCharacterEncoding(encoding);
    }

    public void setContentLength(int length) {
        actual.setContentLength(length);
    }

    public void setContentType(String type) {
        actual.setContentType(type);
    }

    public void setLocale(Locale locale) {
        actual.setLocale(locale);
    }

    public void addCookie(Cookie cookie) {
        actual.addCookie(cookie);
    }

    public void addDateHeader(String name, long date) {
        actual.addDateHeader(name, date);
    }

    public void addHeader(String name, String value) {
        actual.addHeader(name, value);
    }

    public void addIntHeader(String name, int value) {
        actual.addIntHeader(name, value);
    }

    public boolean containsHeader(String name) {
        return actual.containsHeader(name);
    }

    public String encodeRedirectURL(String url) {
        return actual.encodeRedirectURL(url);
    }

    /**
     * The deprecated encodeRedirectUrl and encodeUrl are forwarded as well, so older callers keep
     * the wrapped response's behaviour.
     */
    public String encodeRedirectUrl(String url) {
        return actual.encodeRedirectUrl(url);
    }

    public String encodeURL(String url) {
        return actual.encodeURL(url);
    }

    public String encodeUrl(String url) {
        return actual.encodeUrl(url);
    }

    public String getHeader(String name) {
        return actual.getHeader(name);
    }

    public Collection<String> getHeaderNames() {
        return actual.getHeaderNames();
    }

    public Collection<String> getHeaders(String name) {
        return actual.getHeaders(name);
    }

    public int getStatus() {
        return actual.getStatus();
    }

    /**
     * sendError and sendRedirect commit the wrapped response, after which isCommitted on this
     * proxy also reports true, since it reads the same object.
     */
    public void sendError(int statusCode) throws IOException {
        actual.sendError(statusCode);
    }

    public void sendError(int statusCode, String message) throws IOException {
        actual.sendError(statusCode, message);
    }

    public void sendRedirect(String location) throws IOException {
        actual.sendRedirect(location);
    }

    public void setDateHeader(String name, long date) {
        actual.setDateHeader(name, date);
    }

    public void setHeader(String name, String value) {
        actual.setHeader(name, value);
    }

    public void setIntHeader(String name, int value) {
        actual.setIntHeader(name, value);
    }

    public void setStatus(int statusCode) {
        actual.setStatus(statusCode);
    }

    public void setStatus(int statusCode, String message) {
        actual.setStatus(statusCode, message);
    }

    @Override
    public void setContentLengthLong(long length) {
        // Forwarded like setContentLength, but taking a long so bodies beyond the int range can be
        // declared.
        actual.setContentLengthLong( length );
    }
}
