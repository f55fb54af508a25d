/*
 * Gates each request on the license: init loads it through LicenseManager, maps the URL parts of
 * products the license doesn't cover and records whether setup worked, and doFilter refuses
 * requests in a fixed order (missing uploadDir, failed security check, failed init, expired
 * license, prohibited product) and runs the usage-limit check before passing the rest down the
 * chain. Refusals go out as an API error body for API requests and as an error page otherwise. The
 * license manager, URL map, product list, flags and host-port string are static, shared by every
 * instance and by the static license helpers, and doFilter relies on init having filled them.
 */
package com.renvalor.framework.servlet;

import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.license.APILicenseLimit;
import com.renvalor.framework.license.UserLicenseLimit;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.Product;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextBuilder;
import com.renvalor.util.UserErrorUtil;
import com.websina.license.LicenseManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LCFilter implements Filter {
    /**
     * Set while the class loads; if Log4j can't create a logger, initLogger prints the failure to
     * standard output and this field holds null.
     */
    public static final Logger s_logger = initLogger();

    public static Logger initLogger() {
        try {
            return LogManager.getLogger(LCFilter.class);
        } catch (Throwable t) {
            //Log4j logger may not be initialized properly
            System.out.println("Failed to initialize filter: " + ExceptionUtil.getDetails(t));
            LCFilter.validateUploadDirSet();
        }
        return null;
    }

    /**
     * Only ever clears isUploadDirSet and nothing in this class sets it back to true, so once a
     * missing or invalid uploadDir property has been seen the method keeps returning false.
     */
    public static boolean validateUploadDirSet() {
        String uploadDirectory = System.getProperty("uploadDir");
        if (!StringUtil.isValid(uploadDirectory)) {
            isUploadDirSet = false;
        }
        return isUploadDirSet;
    }

    /**
     * Built once at class load from EmailConfig.supportEmail(); RENEW_MSG carries an HTML mail
     * link, so LICENSE_ERROR_MSG contains HTML markup wherever it is shown, including API error
     * bodies.
     */
    public static final String RENEW_MSG = "To renew please contact: <a id=\"headline_support_email\" href=\"mailto:" + EmailConfig.supportEmail() + "\">" + EmailConfig.supportEmail() + "</a>";
    public static final String LICENSE_ERROR_MSG = "License has expired. " + RENEW_MSG;
    public static final String PROHIBITED_MSG = "You are trying to use a product which is not covered under the current license. Please reach to " + EmailConfig.supportEmail() + " to get license.";
    public static final String UPLOAD_DIR_NOT_SET = "It looks like system property '-DuploadDir' is not set properly. Application will not start.";
    public static final String INVALID_REQUEST = "Invalid Request";
    /**
     * Assigned by buildProhibitedURLs; doFilter only reaches manager.isValid() after checking
     * isInitSuccessful, which init clears when that build throws.
     */
    private static LicenseManager manager = null;
    private static int ALERT_DAYS = 60;
    /**
     * Keys are product URIs, values are always true and only presence matters; doFilter looks up
     * the request URL from its last slash onward, such as "/analyze", so only keys in that form
     * can match.
     */
    private static Map<String, Boolean> s_prohibitedURLs;
    /**
     * Cleared by init on any Throwable and nothing here sets it back, so one failed init leaves
     * every later request refused with getErrorMessage().
     */
    public static boolean isInitSuccessful = true;
    public static boolean isUploadDirSet = true;
    /**
     * Stays null until buildProhibitedURLs parses the product list; with an all-products license
     * that method returns before assigning it, so it stays null, each getConfiguredProducts call
     * rebuilds the map, and the is…License checks all return true.
     */
    private static List<Product> configuredProducts;
    /**
     * The @{location} placeholder is filled by TextBuilder.buildText in licenseMissingErrorMsg.
     */
    public static final String INIT_FAILED = "Sorry, unable to find license file.<br/><br/>Place 'license.lic' file in the folder @{location} & restart the application.<br/>";
    public static final String REMOTE_INIT_FAILED = "Sorry, unable to find license file.<br/><br/>Place 'license.lic' file in the folder @{location} or in the remote storage & restart the application.<br/>";

    //Builds the map of URLs belonging to products that are not covered by the license.
    public static Map<String, Boolean> buildProhibitedURLs() {

        // Replaced before any check, so a rebuild drops earlier entries, and if the license file
        // is missing the field is left as an empty map when the exception below is thrown.
        s_prohibitedURLs = new HashMap<>();

        manager = LicenseManager.getInstance();
        if (!manager.isLicenseFileFound()) {
            // Thrown out of init, whose catch clears isInitSuccessful; callers of
            // getConfiguredProducts receive it directly.
            throw new IllegalStateException("Failed to load license.lic");
        }
        // The match against Product.ALL ignores case; an all-products license leaves the map empty
        // and configuredProducts unassigned.
        String rawProductsString = manager.getFeature(AppOffering.FEATURE_2);
        if (StringUtil.isValid(rawProductsString) && rawProductsString.equalsIgnoreCase(Product.ALL)) {
            return s_prohibitedURLs;// no need to add prohibited URLs to the map, the customer has access to all.
        }

        //Products can be missing in the configured products
        configuredProducts = Product.getProducts(rawProductsString);
        // A null and an empty list both mean nothing is prohibited.
        List<Product> missingProducts = Product.findMissingProducts(configuredProducts);
        if (missingProducts == null || missingProducts.size() == 0) {
            return s_prohibitedURLs; //We want to send valid empty Map, not null
        }

        //build prohibited urls
        for (Product missingProduct : missingProducts) {
            //there can be more than one URI for a product
            for (String URL : missingProduct.getURIs()) {
                // A URI listed by two missing products ends up as one key, which needs no special
                // handling since only presence is checked.
                s_prohibitedURLs.put(URL, true);
            }
        }

        return s_prohibitedURLs;

    }

    /**
     * Message shown when the license can't be loaded: if an upload directory is known it names
     * that folder in bold and asks for license.lic there, or also in remote storage when
     * StorageConfigurations reports it configured; otherwise it returns UPLOAD_DIR_NOT_SET.
     */
    public static String licenseMissingErrorMsg() {

        if (StringUtil.isValid(FileUtil.getUploadDir())) {
            String licenseLocation = "where you installed app"; // just worst case
            try {
                // The location comes from the uploadDir system property resolved to a canonical
                // path; if that throws, including File's NullPointerException when the property is
                // unset, the plain fallback text is kept without bold.
                licenseLocation = new File(System.getProperty("uploadDir")).getCanonicalPath();
                licenseLocation = "<b>" + licenseLocation + "</b>";
            } catch (Exception ecp) {

            }
            Map<String, Object> inputMap = new HashMap();
            inputMap.put("location", licenseLocation);
            String errMsg = INIT_FAILED;
            if (StorageConfigurations.isStorageConfigured()){
                errMsg = REMOTE_INIT_FAILED;
            }
            return TextBuilder.buildText(errMsg, inputMap);
        }
        return UPLOAD_DIR_NOT_SET;
    }

    //Initialization error has higher priority, thats why returning it
    private static String getErrorMessage() throws IllegalAccessException {
        String errMessage = UserLicenseLimit.getInitializationErrMessage();
        if (StringUtil.isValid(errMessage)) {
            return errMessage;
        }
        return licenseMissingErrorMsg();
    }

    /**
     * Together with hostPort, lets the first request through doFilter compute the address and port
     * once, since the server port is only known from a request.
     */
    private static boolean isFirstCall = true;
    private static String hostPort;

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {

        HttpServletResponse httpResponse = (HttpServletResponse) response;
        HttpServletRequest httpRequest = (HttpServletRequest) request;

        //first, check for -DuploadDir property.
        if (!isUploadDirSet) {
            // -DuploadDir not set, can't go further
            UserErrorUtil.routeToErrorPage(UPLOAD_DIR_NOT_SET, request.getServletContext(), httpRequest, httpResponse, App.NO_APP);
            return;
        }

        // Only the first request sets hostPort; later requests reuse it even if they arrive on
        // another port, and a null result from computeHostPort is kept because the flag is cleared
        // either way.
        if(isFirstCall) {
            hostPort = computeHostPort(request);
            isFirstCall = false;
        }

        // Declared outside the try so both catch blocks can pass it to sendError; it is still null
        // if the exception comes before the URL is split.
        String requestURLLastPart = null;

        try {
            //reject requests that fail the security check
            if (SecurityUtil.isRequestSecure(httpRequest, httpResponse) == false) {
                // Security failures use the two-argument sendError, which writes an
                // invalid-request page, or just the text error.jsp for XMLHttpRequest callers, and
                // does not log.
                sendError(httpRequest, httpResponse);
                return;
            }

            //we need the last part simply to see if the URL can be accessed
            //e.g., in http://host/yCrash "/yCrash" is extracted as the last part
            String requestedURL = httpRequest.getRequestURL().toString();

            int startIndex = requestedURL.lastIndexOf('/');
            requestURLLastPart = requestedURL.substring(startIndex);

            // Checked before manager is touched, because a failed init may have left manager
            // unassigned.
            if (isInitSuccessful == false) {
                sendError(getErrorMessage(), request, response, requestURLLastPart);
                return;
            }


            //check for license expiration
            boolean valid = manager.isValid();
            // manager.isValid() covers expiry; an invalid license gets LICENSE_ERROR_MSG with its
            // renewal link.
            if (valid == false) {
                sendError(LICENSE_ERROR_MSG, request, response, requestURLLastPart);
                return;
            }

            /* Let's now check whether the requested product is listed in licensed product
             * The prohibited URLs (aka URIs) map is already built during init. It contains all the listed prohibited URLs */


            if (s_prohibitedURLs.get(requestURLLastPart) != null) { //user trying to get access to an unauthorized product
                // Exact, case-sensitive lookup of the last URL part in the map built at init.
                sendError(PROHIBITED_MSG, request, response, requestURLLastPart);
                return;
            }

            //user requesting a product which he's authorized to access. Let's check usage limitations, if any.
            boolean accepted;
            // API requests are counted by APILicenseLimit and everything else by UserLicenseLimit,
            // which also receives the response.
            if (Product.isAPIRequest(requestURLLastPart)) {
                accepted = APILicenseLimit.accept(httpRequest);
            } else {
                accepted = UserLicenseLimit.accept(httpRequest, httpResponse);
            }

            //else license limit is ok, go ahead.
        } catch (IllegalAccessException ia) {
            //API clients should get result in JSON format
            sendError(ia.getMessage(), request, response, requestURLLastPart);
            // IllegalAccessException messages, such as the one from getErrorMessage, are shown to
            // the client unchanged, through the same API-or-page split.
            return;
        } catch (Exception ex) {
            // Any other exception is logged with full details before the client sees
            // LICENSE_ERROR_MSG.
            s_logger.error("Error in validating license:" + ExceptionUtil.getDetails(ex));
            //a licence that can't be checked refuses the request
            sendError(LICENSE_ERROR_MSG, request, response, requestURLLastPart);
            return;
        }

        // Reached only when every check above passed without returning.
        filterChain.doFilter(request, response);
    }

    public String computeHostPort(ServletRequest request) {
        try {
            InetAddress ipAddr = InetAddress.getLocalHost();
            String localHostIP = ipAddr.getHostAddress();
            String localHostName = ipAddr.getHostName();
            if (localHostIP != null) {
                return localHostIP + "-" + request.getServerPort();
            } else {
                return localHostName + "-" + request.getServerPort();
            }
        } catch (Exception e) {
            s_logger.error("Failed to computeHostPort: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Logs every refusal, then answers API requests with an error body built by APIResponseBuilder
     * in the format BaseAPIServlet.acceptType picks, and others with the error page for the app
     * App.getApp resolves from the request.
     */
    public static void sendError(String errorMessage, ServletRequest request, ServletResponse response, String requestURLLastPart) throws IOException, ServletException {
        //API clients should get result in JSON format
        s_logger.error("License error: " + errorMessage + ", requestURLLastPart: " + requestURLLastPart);
        if (Product.isAPIRequest(requestURLLastPart)) {
            AcceptType acceptType = BaseAPIServlet.acceptType((HttpServletRequest) request);
            // buildErrorResponse returns an Object; the cast assumes a String here, for every
            // accept type.
            String json = (String) APIResponseBuilder.buildErrorResponse(errorMessage, acceptType, "gceasyResponse");
            HttpResponseUtil.writeResponse((HttpServletResponse) response, json, acceptType);
        } else {
            UserErrorUtil.routeToTestFriendlyErrorPage(errorMessage, (HttpServletRequest) request, (HttpServletResponse) response, App.getApp((HttpServletRequest) request));
        }
    }


    @Override
    public void destroy() {

    }

    /**
     * Adds the uploadDir folder to the system class loader by calling URLClassLoader's protected
     * addURL through reflection; if the system loader isn't a URLClassLoader the cast throws, and
     * like any failure here it is only printed, leaving init to continue.
     */
    public void addUploadDirToClasspath() {
        try {
            System.out.println("adding uploadDirectory to classpath");
            if (LCFilter.validateUploadDirSet()) {
                String uploadDirectory = System.getProperty("uploadDir");
                File f = new File(uploadDirectory);
                URL u = f.toURL();
                URLClassLoader urlClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
                Class urlClass = URLClassLoader.class;
                Method method = urlClass.getDeclaredMethod("addURL", new Class[]{URL.class});
                method.setAccessible(true);
                method.invoke(urlClassLoader, new Object[]{u});
                System.out.println(uploadDirectory + " added to classpath");
            } else {
                System.out.println("uploadDir not configured");
            }
        } catch (Exception e) {
            System.out.println("Failed to add upload dir to classpath: " + ExceptionUtil.getDetails(e));
            //does not matter!
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Steps run in this order; the first Throwable skips the remaining ones and clears
        // isInitSuccessful, which doFilter then reports through getErrorMessage.
        try {
            initSystemProperties();
            addUploadDirToClasspath();
            buildProhibitedURLs();
            UserLicenseLimit.getUserLicenseType();
            UserLicenseLimit.init();
        } catch (Throwable t) {
            isInitSuccessful = false;
            s_logger.error("Failed to initialize: " + ExceptionUtil.getDetails(t));
        }
    }

    private static boolean isSystemPropertiesInitialized = false;

    //Disables the assistive technologies by clearing their system property
    private void initSystemProperties() {
        // A static flag makes this run once per JVM, even when several filter instances are
        // initialized.
        if (isSystemPropertiesInitialized) {
            return;
        }

        // Getting the System properties object
        Properties props = System.getProperties();
        props.setProperty("javax.accessibility.assistive_technologies", "");

        isSystemPropertiesInitialized = true; //for future invocations, block the method.
    }

    /**
     * Builds lazily on first use; can still return null after an all-products license, and throws
     * IllegalStateException when the license file is missing.
     */
    public static List<Product> getConfiguredProducts() {
        if (configuredProducts == null) { //not computed yet, compute them now
            buildProhibitedURLs();
        }

        return configuredProducts;
    }

    /**
     * Makes the next getConfiguredProducts call re-read the license through buildProhibitedURLs.
     */
    public static void resetConfiguredProducts() {
        configuredProducts = null;
    }

    public static void setConfiguredProducts(List<Product> configuredProducts) {
        LCFilter.configuredProducts = configuredProducts;
    }

    public static String getHostPort() {
        return hostPort;
    }

    public static void setHostPort(String hostPort) {
        LCFilter.hostPort = hostPort;
    }

    public static void sendError(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // parseBoolean is true only for the text "true" in any case; a missing parameter gives
        // false and the full error page.
        boolean isXMLHttpRequest = Boolean.parseBoolean(request.getParameter("isXMLHttpRequest"));
        if (isXMLHttpRequest) {
            // Callers that sent isXMLHttpRequest=true get the bare text error.jsp in the body
            // instead of a rendered page.
            response.getWriter().write("error.jsp");
        } else {
            UserErrorUtil.routeToTestFriendlyErrorPage(INVALID_REQUEST, request, response, App.getApp(request));
        }
    }

    /**
     * A null product list, which getConfiguredProducts returns for an all-products license, counts
     * as licensed for every product; otherwise the list must contain Product.YC.
     */
    public static boolean isyCrashLicense() {
        List<Product> configuredProducts = getConfiguredProducts();

        if (configuredProducts == null) {
            return true; //no product list, allow by default
        }

        return configuredProducts.contains(Product.YC);
    }

    /**
     * Same rule as isyCrashLicense, checking Product.FT_WEB.
     */
    public static boolean isFTLicense() {
        List<Product> configuredProducts = getConfiguredProducts();

        if (configuredProducts == null) {
            return true; //no product list, allow by default
        }

        return configuredProducts.contains(Product.FT_WEB);
    }

    /**
     * Same rule as isyCrashLicense, checking Product.GC_WEB.
     */
    public static boolean isGCLicense() {
        List<Product> configuredProducts = getConfiguredProducts();

        if (configuredProducts == null) {
            return true; //no product list, allow by default
        }

        return configuredProducts.contains(Product.GC_WEB);
    }

    /**
     * Same rule as isyCrashLicense, checking Product.HH_WEB.
     */
    public static boolean isHHLicense() {
        List<Product> configuredProducts = getConfiguredProducts();

        if (configuredProducts == null) {
            return true; //no product list, allow by default
        }

        return configuredProducts.contains(Product.HH_WEB);
    }
}
