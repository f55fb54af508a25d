/*
 * Signs a user in from the REMEMBER_ME cookie when the session has no user: the cookie value is
 * looked up through UserDAO and, if the stored cookie id matches, that user is put into the
 * session, while a cookie the database doesn't know is cleared. The request always continues down
 * the chain, whatever happens here.
 */
package com.renvalor.framework.servlet;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.servlet.SignInServletInternal;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RememberMeFilter implements Filter {

    private static final Logger logger = initLogger();

    /**
     * Unlike the other filters it prints nothing when Log4j fails; it only runs the uploadDir
     * check and leaves the logger null.
     */
    public static Logger initLogger() {
        try {
            return LogManager.getLogger(RememberMeFilter.class);
        } catch (Throwable t) {
            //Log4j logger may not be initialized properly
            LCFilter.validateUploadDirSet();
        }
        return null;
    }

    public void doFilter(ServletRequest _req,
                         ServletResponse _res,
                         FilterChain filterChain)
            throws IOException, ServletException {

        try {

            HttpServletRequest req = (HttpServletRequest) _req;
            HttpServletResponse res = (HttpServletResponse) _res;

            //  if the REMEMBER_ME cookie is set, the user checked the
            //  Remember Me checkbox during sign-in and is logged into
            //  this session automatically

            HttpSession session = req.getSession(true);
            // getSession(true) returns the same session created just above, so this reads the user
            // attribute from it.
            User user = (User) req.getSession(true).getAttribute("user");

            if (user == null) {

                String cookieId = SignInServletInternal.getCookieValue(req, "REMEMBER_ME");
                if (cookieId != null) {

                    UserDAO userDAO = new UserDAO();
                    // A new UserDAO per request; the lookup runs only when the session has no user
                    // and the cookie is present.
                    User userData = userDAO.selectByCookieId(cookieId);

                    if (userData != null) {

                        // we found User with the cookieId. In addition,
                        // cookieId found in cookie must be the same as in database
                        if (cookieId.equals(userData.getCookieId()))
                            session.setAttribute("user", userData);

                    } else
                        // we found cookie, but DB does not know this user,
                        // it is an expired, invalid cookie, let's remove it
                        removeCookie(res, "REMEMBER_ME");
                }
            }
        } catch (Exception e) {
            // Failures are logged and never surfaced, so the request continues without an
            // automatic sign-in.
            logger.error("Failed in RememberMeFilter" + ExceptionUtil.getDetails(e));
        } finally {
            // In finally so the chain runs after both success and an exception.
            filterChain.doFilter(_req, _res);
        }
    }

    /**
     * Passes a null value and a zero age to SignInServletInternal.addCookie for the named cookie.
     */
    public static void removeCookie(HttpServletResponse response, String cookieName) {
        SignInServletInternal.addCookie(response, cookieName, null, 0);
    }

    public void destroy() {
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }
}
