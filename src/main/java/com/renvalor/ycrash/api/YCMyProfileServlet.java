/*
 * Updates the logged-in user's name, email and password and reports the outcome as a JSON
 * Response. GET and POST both go to doProcess, which reads the request parameters, stops early
 * through isInputValid and rejects emails that SignupServlet's checks refuse. It then calls
 * updateUser with the User held in the session and finally reloads that user into the session with
 * resetSessionUser. Every path, failures included, ends in the finally block that serialises the
 * shared Response. So each helper reports by setting its status and message rather than by
 * returning a value.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.servlet.SignupServlet;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCMyProfileServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(YCMyProfileServlet.class);
    public static final String EXISTING_EMAIL_ERROR_MSG  = "Sorry! Email address is already present in our database.";
    public static final String SUCCESS_MSG = "Congratulations! Your profile details has been saved.";
    public static final String FAILED_MSG = "Sorry! Failed to update your details. Please try again.";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        Response res = new Response();
        response.setContentType("application/json; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");

        PrintWriter out = response.getWriter();
        // The date pattern applies to any Date fields Gson meets while serialising the Response.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();

        try{
            String name = request.getParameter("name");
            String email = request.getParameter("emailId");
            String password = request.getParameter("password");
            // Returning here still runs the finally block, so the caller receives the error text
            // that isInputValid put into res.
            if(!isInputValid(name, email, password, request, res)){
                return;
            }
            // Validation failures are thrown as IllegalArgumentException so the catch shows their
            // own message; any other exception is replaced by FAILED_MSG.
            if (!SignupServlet.isCorporateEmailId(email)) {
                throw new IllegalArgumentException("Please enter your corporate email address");
            }
            if (!SignupServlet.validateEmail(email)) {
                throw new IllegalArgumentException("Email address is not valid");
            }
            HttpSession session = request.getSession();
            // The session must already hold a "user"; if it doesn't, updateUser reports FAILED_MSG
            // and the getUserId call below throws into the outer catch.
            User user = (User) session.getAttribute("user");

            // updateUser sets the response status and message
            updateUser(user, name, email, password, res);
            // The session copy is reloaded from the database even when updateUser reported a
            // failure, so the session always matches the stored row.
            resetSessionUser(user.getUserId(), request);

        } catch (Exception e){
            s_logger.error("Failed to update my profile page - " + ExceptionUtil.getDetails(e));
            res.setStatus(false);
            res.setMessage(e instanceof IllegalArgumentException ? e.getMessage() : FAILED_MSG);
        } finally {
            out.print(gson.toJson(res));
            out.flush();
        }
    }

    public void updateUser(User user, String name, String email, String password, Response res){
        try{
            User userByEmail = new UserDAO().selectByEmail(email);
            // An email counts as taken only when some record has it and it differs, ignoring case,
            // from the user's current email, so resubmitting one's own address passes.
            if(userByEmail != null && !user.getEmail().equalsIgnoreCase(email)){
                res.setStatus(false);
                res.setMessage(EXISTING_EMAIL_ERROR_MSG);
                return;
            }
            String base64Pwd = null;
            // A submitted value equal to the stored one is saved unchanged rather than encoded
            // again. Any other value is stored as the Base64 encoding of its MD5 hex digest.
            if(user.getPassword().equals(password)){
                base64Pwd = password;
            } else {
                String md5Pwd = CodecUtil.md5Hex(password);
                base64Pwd = CodecUtil.base64Encode(md5Pwd);
            }
            UserDAO dao = new UserDAO();
            int updateCount =  dao.updateYCMyProfile(name, email, base64Pwd, user.getUserId());
            // Zero updated rows is treated as failure, since no record for this user id was
            // changed.
            if (updateCount == 0) {
                res.setStatus(false);
                res.setMessage(FAILED_MSG);
                return;
            }
            res.setStatus(true);
            res.setMessage(SUCCESS_MSG);
        } catch (Exception e){
            s_logger.error("Failed to update user profile update - " + ExceptionUtil.getBriefDetails(e));
            res.setStatus(false);
            res.setMessage(FAILED_MSG);
            return;
        }
    }
    /**
     * Replaces the session's "user" with a fresh copy read by id. If the record is missing, the
     * session is left untouched, and errors are only logged.
     */
    public static void resetSessionUser(int userId, HttpServletRequest request) {
        try {
            User user = new UserDAO().select(userId);
            if (user == null) {
                return;
            }
            HttpSession session = request.getSession();
            session.removeAttribute("user");
            session.setAttribute("user", user);
        } catch (Exception e) {
            s_logger.error("Failed to reset user object in session - " + ExceptionUtil.getDetails(e));
        }
    }
    /**
     * Collects every missing field into one message. For example, a missing name and password give
     * "Please enter name, Please enter password". When the message is non-empty, false status and
     * the text are written into res.
     */
    public static boolean isInputValid(String userName, String emailId, String password , HttpServletRequest request, Response res){
        StringBuilder builder = new StringBuilder();
        if (!StringUtil.isValid(userName)) {
            builder.append("Please enter name");
        }
        if (!StringUtil.isValid(emailId)) {
            builder.append((builder.length() > 0) ? ", Please enter email address" : "Please enter email address");
        }
        if (!StringUtil.isValid(password)) {
            builder.append((builder.length() > 0) ? ", Please enter password" : "Please enter password");
        }
        String errText = builder.toString();
        if (StringUtil.isValid(errText)) {
            res.setStatus(Boolean.FALSE);
            res.setMessage(errText);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
