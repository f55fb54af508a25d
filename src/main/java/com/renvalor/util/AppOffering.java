/*
 * Answers feature-gating questions for pages from three sources: license edition flags from
 * AppOfferingEnum, the current request (session user type, query parameters, Referer header), and
 * deployment checks in CloudUtil. Most display methods wrap their checks in a try block, log any
 * failure and return a fallback that differs per method. Two results, remote storage and dashboard
 * activation, are cached in static fields and stay fixed until their reset methods set them back
 * to null. Several methods build on others: showSubscribeButton inverts displayFTPremiumFeature,
 * and displayPayments reuses displayUserReviewMenuItem.
 */
package com.renvalor.util;

import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.license.ConcurrentLicense;
import com.renvalor.framework.license.UserLicenseLimit;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.lang.util.ChinaUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;
import com.websina.license.LicenseManager;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppOffering {
    private static final Logger s_logger = LogManager.getLogger(AppOffering.class);
    public static String OFFERING = "AppOffering";
    public static String FEATURE_2 = "Feature_2";
    public static String USERr_NO = "User No";
    /**
     * Together with S_PARAM_VALUE this forms the s=t query parameter checked by isSecure, where
     * the value is compared ignoring case.
     */
    public static String S_PARAM_KEY = "s";
    public static String S_PARAM_VALUE = "t";
    public static final String EXPERT_SYSTEM_PROPERTY = "disableExpertButton";
    public static String ENTERPRISE_PROPERTY = "enterprise";
    public static final String YCRASH_PARAM_KEY = "y";
    public static final String YCRASH_PARAM_VALUE = "t";
    /**
     * Gives y=t; the ampersand form is searched for inside Referer URLs by isYCrashReport.
     */
    public static final String YCRASH_URL_PARAM_ONLY = YCRASH_PARAM_KEY + "=" + YCRASH_PARAM_VALUE;
    public static final String YCRASH_URL_PARAM = "&" + YCRASH_URL_PARAM_ONLY;
    public static final String REFERER = "Referer";
    public static final String YC = "YC";
    public static final String ALL = "ALL";
    /**
     * Marker searched for in the first license feature by isCoolToolsHomePage.
     */
    public static final String COOL_TOOLS = "LP=COOL_TOOLS";
    public static final String ISCOOLTOOLS_PARAM = "isCT";
    public static final String ISCOOLTOOLS_VALUE = "true";
     
    public static boolean isEnterpriseHosted() {
        return AppOfferingEnum.isEnterpriseHosted();
    }

    public static String getEnterpriseHostClient() {
        return AppOfferingEnum.getEnterpriseHostClient();
    }

    public static boolean isEnterprise() {
        return AppOfferingEnum.isEnterprise();
    }

    public static boolean isFree() {
        return AppOfferingEnum.isFree();
    }
    public static boolean isTrial() { return AppOfferingEnum.isTrial();}

    /**
     * Picks the user type field that belongs to the product. Any other product returns null. A
     * null product or a null user throws, which callers such as isPro catch.
     */
    public static UserType getUserType(App product, User user){
        switch (product){
            case GC_EASY: return user.getUserType();
            case FAST_THREAD: return user.getFtUserType();
            case HEAP_HERO: return user.getHhUserType();
        }
        return null;
    }

    /**
     * Uses the session user and the product of the request; any exception, such as no user in the
     * session, ends in false. Only PREMIUM counts, so a PREMIUM_PP user is false here and is
     * covered by isProPlusPlus.
     */
    public static boolean isPro(HttpServletRequest request) {
        try {
            HttpSession session = request.getSession();
            User user = (User) session.getAttribute("user");
            App product = App.getApp(request);
            UserType userType = getUserType(product, user);

            if (userType == UserType.PREMIUM) return Boolean.TRUE;
        } catch (Exception e) {
        }
        return Boolean.FALSE;
    }
    public static boolean isProPlusPlus(HttpServletRequest request) {
        try {
            HttpSession session = request.getSession();
            User user = (User) session.getAttribute("user");
            App product = App.getApp(request);
            UserType userType = getUserType(product, user);

            if (userType == UserType.PREMIUM_PP) return Boolean.TRUE;
        } catch (Exception e) {
        }
        return Boolean.FALSE;
    }

    /**
     * True only for s=t in any case, for example ?s=T. A missing parameter or any other value
     * gives false.
     */
    public static boolean isSecure(HttpServletRequest request) {
        String param = request.getParameter(S_PARAM_KEY);
        if (StringUtil.isValid(param) && param.equalsIgnoreCase(S_PARAM_VALUE)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Checks run in order and the first match wins. A cool tools request is always false, even
     * with y=t. Then an exact y=t, then a valid ou or de parameter, then the Referer. Example: a
     * Referer containing a=1&y=t is true for a request to report.jsp but false for one to
     * index.jsp. A Referer where y=t is the first parameter, after ?, does not match the ampersand
     * form.
     */
    public static boolean isYCrashReport(HttpServletRequest request) {
        try {
            if (request == null)
                return Boolean.FALSE;
            if(isCoolToolsRequest(request))
                return Boolean.FALSE;
            String value = request.getParameter(YCRASH_PARAM_KEY);
            if (YCRASH_PARAM_VALUE.equals(value))
                return Boolean.TRUE;
            String ouValue = request.getParameter("ou");
            if (StringUtil.isValid(ouValue))
                return Boolean.TRUE;
            String deValue = request.getParameter("de");
            if (StringUtil.isValid(deValue))
                return Boolean.TRUE;
            String URL = request.getHeader(REFERER);
            if (StringUtil.isValid(URL))
                return URL.contains(ReportURL.overview.getUrlPrefix()) || URL.contains("yc-load-report") || (URL.contains(YCRASH_URL_PARAM) && !request.getRequestURL().toString().contains("index.jsp"));
        } catch (Exception e) {
            s_logger.error("Failed in isYCrashReport(): " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }
    
    /**
     * Matches only the exact lowercase value true, so isCT=TRUE gives false.
     */
    public static boolean isCoolToolsRequest(HttpServletRequest request) {

        String isCoolTools = request.getParameter(ISCOOLTOOLS_PARAM);
        if (ISCOOLTOOLS_VALUE.equals(isCoolTools))
            return Boolean.TRUE;

        return Boolean.FALSE;

    }

    /**
     * True when the agent log file exists in the RCA storage directory for this request. The path
     * is formed by appending the file name directly to the directory string. Any failure is logged
     * and gives false.
     */
    public static boolean isYCrashAgent(HttpServletRequest request) {
        try{
            StoreMan storeMan = StoreMan.getInstance(request);
            String storagePath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
            return storeMan.doesFileExist(storagePath.concat(YCrashDataType.AGENT_LOG.fileName()));
        }catch(Exception e){
            s_logger.error("Failed in isYCrashAgent(): "+ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Data might reside in remote location
     * @return true if data is remote/aws
     */
    public static boolean isRemoteLocation() {
        // True when any one of enterprise, enterprise hosted or dashboard instance holds.
        if (!isEnterprise() && !isEnterpriseHosted() && !CloudUtil.isDashboardInstance()) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Should download heap dump
     * @return true if the heap dump is downloaded from remote storage
     */
    public static boolean isRemoteDownloadHeapdump() {
        // A dashboard instance always downloads remotely, whatever the license. Otherwise it needs
        // enterprise or enterprise hosted and configured remote storage, so an enterprise install
        // with no storage configured gives false.
        if (CloudUtil.isDashboardInstance()) {
            return Boolean.TRUE;
        }
        if ((!isEnterprise() && !isEnterpriseHosted())
                || !isRemoteStorage()) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     *
     * @return true if coolTools home page
     */
    public static boolean isCoolToolsHomePage() {

        LicenseManager license = LicenseManager.getInstance();
        String feature1 = license.getFeature(AppOfferingEnum.FEATURE_1);
        String feature2 = license.getFeature(AppOffering.FEATURE_2);


        // A COOL_TOOLS marker in feature 1 wins over feature 2. Feature 2 containing YC or ALL
        // selects the regular home page. Anything else, including both features missing, falls
        // back to true.
        if (StringUtil.isValid(feature1) && feature1.contains(AppOffering.COOL_TOOLS)) {
            return Boolean.TRUE;
        }

        if (StringUtil.isValid(feature2) && (feature2.contains(AppOffering.YC) || feature2.contains(AppOffering.ALL))) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;

    }

    /**
     * @param request
     * @return true if the request carries a location parameter
     */
    public static boolean isRemoteLocation(HttpServletRequest request) {
        // Any valid location value counts; the value itself is not examined further.
        String remoteLocation = request.getParameter("location");
        return StringUtil.isValid(remoteLocation);
    }

    /**
     * @return true for an enterprise license that is not a FastThread license
     */
    public static boolean showThreadStackTraces() {
        return isEnterprise() && !LCFilter.isFTLicense();
    }

    /**
     * @return true for enterprise, dashboard or receiver deployments
     */
    public static boolean isYCDeployment() {
        if (!isEnterprise() && !CloudUtil.isDashboardInstance() && !CloudUtil.isReceiverInstance()) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Cache for isRemoteStorage; null means not yet computed, and resetIsRemoteStorage returns it
     * to null so the next call reads the storage configuration again.
     */
    private static Boolean isRemoteStorage = null;
    /**
     * Cache for isDashboardActivated; null means the next call recomputes it.
     */
    public static Boolean s_isDashboardActivated;

    public static void resetIsRemoteStorage(){
        isRemoteStorage = null;
    }
    public static boolean isRemoteStorage() {
        if(isRemoteStorage != null){
            return isRemoteStorage;
        }

        // The first answer is kept until resetIsRemoteStorage is called, so configuration changes
        // made afterwards are not seen before a reset.
        isRemoteStorage = StorageConfigurations.isStorageConfigured() ? Boolean.TRUE : Boolean.FALSE;
        return isRemoteStorage;
    }

    public static boolean displaySignInMenuItem(HttpServletRequest request) {
        try {
            // A free edition that is not a dashboard instance always shows sign in. Every other
            // case depends on dashboard activation. An exception gives false.
            if (!isFree() || CloudUtil.isDashboardInstance()) {
                return isDashboardActivated();
            }

            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to compute displaySignInMenuItem: "+ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    public static boolean devOpsChampion() {
        if (isFree()) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * ALL among the configured products settles the answer as true; otherwise it is whether
     * GC_DASHBOARD is configured. A failure stores false in the cache, so it is not retried until
     * resetIsDashboardActivated clears it.
     */
    public static boolean isDashboardActivated() {
        if(s_isDashboardActivated != null){
            return s_isDashboardActivated;
        }

        try {
        	
            List<Product> products = LCFilter.getConfiguredProducts();
            if(products.contains(Product.ALL)){
                s_isDashboardActivated = Boolean.TRUE;
                return s_isDashboardActivated;
            }
            s_isDashboardActivated = LCFilter.getConfiguredProducts().contains(Product.GC_DASHBOARD);
        } catch (Exception e) {
            s_logger.error("Failed to do isDashboardActivated(): "+ExceptionUtil.getDetails(e));
            s_isDashboardActivated = Boolean.FALSE;
        }
        return s_isDashboardActivated;
    }

    /**
     * Clears the cache so the next isDashboardActivated call reads the configured products again.
     */
    protected static void resetIsDashboardActivated() {
        s_isDashboardActivated = null;
    }

    //True if the concurrent license still has room for this session
    public static boolean displayCloseSessionInMenuItem(HttpServletRequest request) {
        try {
            // Any license type other than CONCURRENT gives false without asking ConcurrentLicense
            // about the session.
            if(UserLicenseLimit.getUserLicenseType() == UserLicenseLimit.CONCURRENT && ConcurrentLicense.isSessionWithInLimit(request))
                return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to compute displayCloseSessionMenuItem: "+ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     *
     * @param request
     * @return True if FastThread premium features are shown
     */
    public static boolean displayFTPremiumFeature(HttpServletRequest request) {
        // Checks run from license-wide conditions to request-specific ones, and the first match
        // shows the features. Unlike displayPremiumFeature, a receiver instance also qualifies.
        try {
            if (isEnterprise() || isEnterpriseHosted() || isTrial()) {
                return Boolean.TRUE;
            }

            if(isPro(request) || isProPlusPlus(request)){
                return Boolean.TRUE;
            }

            if (isSecure(request)) {
                return Boolean.TRUE;
            }

            if (isYCrashReport(request)) {
                return Boolean.TRUE;
            }

            if (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
                return Boolean.TRUE;
            }

            return Boolean.FALSE;
        } catch (Exception e) {
            s_logger.error("Failed to compute displayFTPremiumFeature: "+ExceptionUtil.getDetails(e));
        }
        // Reached only after an exception, which falls back to showing premium features rather
        // than hiding them.
        return Boolean.TRUE;
    }

    /**
     *
     * @param request
     * @return True if downloads are allowed
     */
    public static boolean isDownloadAllowed(HttpServletRequest request) {
        try {
            // A free edition running as a dashboard instance may download, as may enterprise,
            // enterprise hosted and trial. Everything else is refused. An exception falls back to
            // allowing.
            if( isFree() && CloudUtil.isDashboardInstance())
            {
                return Boolean.TRUE;
            }

            if (isEnterprise() || isEnterpriseHosted() || isTrial()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        } catch (Exception e) {
            s_logger.error("Failed to compute displayFTPremiumFeature: "+ExceptionUtil.getDetails(e));
        }
        return Boolean.TRUE;
    }

    public static boolean isHHProblemAllowed(HttpServletRequest request) {

        return Boolean.TRUE;
    }

    /**
     * Same chain as displayFTPremiumFeature, except a Chinese locale qualifies first and a
     * receiver instance does not. An exception falls back to true.
     */
    public static boolean displayPremiumFeature(HttpServletRequest request) {
        try {
            if (ChinaUtil.isChinese()) {
                return Boolean.TRUE;
            }

            if (isEnterprise() || isEnterpriseHosted() || isTrial()) {
                return Boolean.TRUE;
            }

            if(isPro(request) || isProPlusPlus(request)){
                return Boolean.TRUE;
            }

            if (isSecure(request)) {
                return Boolean.TRUE;
            }

            if (isYCrashReport(request)) {
                return Boolean.TRUE;
            }

            if (CloudUtil.isDashboardInstance()){
                return Boolean.TRUE;
            }

            return Boolean.FALSE;
        } catch (Exception e) {
            s_logger.error("Failed to compute displayPremiumFeature: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.TRUE;
    }

    /**
     * Three tiers: enterprise, hosted or trial get the enterprise size, a pro or pro plus plus
     * user gets the pro size, and everyone else gets the public size. An exception also gives the
     * public size.
     */
    public static long permittedUploadSize(HttpServletRequest request) {
        try {
            if (isEnterprise() || isEnterpriseHosted() || isTrial()) {
                return S3FormBuilder.ENTERPRISE_CONTENT_SIZE;
            }

            if(isPro(request) || isProPlusPlus(request)){
                return S3FormBuilder.PRO_CONTENT_SIZE;
            }
            return S3FormBuilder.PUBLIC_CONTENT_SIZE;
        } catch (Exception e) {
            s_logger.error("Failed to compute displayPremiumFeature: " + ExceptionUtil.getDetails(e));
        }
        return S3FormBuilder.PUBLIC_CONTENT_SIZE;
    }

    public static boolean displayTerms(HttpServletRequest request) {
        try {
            // Terms are hidden for enterprise, hosted and trial editions and are shown when the
            // check fails.
            if (isEnterprise() || isEnterpriseHosted() || isTrial()) {
                return Boolean.FALSE;
            }

            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to compute displayAcceptTerms: "+ExceptionUtil.getDetails(e));
        }
        return Boolean.TRUE;
    }

    public static boolean displayPayments(HttpServletRequest request) {
        // Payments and report tags follow the user review menu rule, so they are hidden for
        // enterprise, hosted, trial and dashboard.
        return displayUserReviewMenuItem(request);
    }

    public static boolean displayReportTags(HttpServletRequest request) {
        return displayUserReviewMenuItem(request);
    }

    public static boolean displayNewsletterSubscription(HttpServletRequest request) {
        try {
            // Same condition and fallback as displayTerms.
            if (isEnterprise() || isEnterpriseHosted() || isTrial()) {
                return Boolean.FALSE;
            }

            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to compute displayNewsletterSubscription: "+ExceptionUtil.getDetails(e));
        }
        return Boolean.TRUE;
    }

    public static boolean displayUserReviewMenuItem(HttpServletRequest request) {
        try {
            // Unlike displayTerms, a dashboard instance also hides the item. An exception shows
            // it.
            if (isEnterprise() || isEnterpriseHosted() || isTrial() || CloudUtil.isDashboardInstance()) {
                return Boolean.FALSE;
            }

            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to compute displayUserReviewMenuItem: "+ExceptionUtil.getDetails(e));
        }
        return Boolean.TRUE;
    }

    public static boolean displayUserReviewForm(boolean isPrinterFriendly, HttpServletRequest request) {
        try {

            // Any one of dashboard instance, printer friendly view, report page or enterprise,
            // hosted or trial edition hides the form. An exception also hides it, unlike the menu
            // item.
            if (CloudUtil.isDashboardInstance()) {
                return Boolean.FALSE;
            }
            if (isPrinterFriendly) {
                return Boolean.FALSE;
            }
            if (isYCrashReport(request)) {
                return Boolean.FALSE;
            }

            if (isEnterprise() || isEnterpriseHosted() || isTrial()) {
                return Boolean.FALSE;
            }

            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to compute displayUserReviewMenuItem: "+ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Trial installs are not excluded here. The disableExpertButton system property set to true in
     * any case hides the button. An exception hides it.
     */
    public static boolean showExpertButton(HttpServletRequest request) {
        try {
            if(CloudUtil.isDashboardInstance()){
                return Boolean.FALSE;
            }
            if (ChinaUtil.isChinese()) {
                return Boolean.FALSE;
            }

            if (isYCrashReport(request)) {
                return Boolean.FALSE;
            }

            if (isEnterprise() || isEnterpriseHosted()) {
                return Boolean.FALSE;
            }

            String isDisableExpertButton = System.getProperty(EXPERT_SYSTEM_PROPERTY);
            if (String.valueOf(true).equalsIgnoreCase(isDisableExpertButton)) {
                return Boolean.FALSE;
            }

            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to show Expert Button: "+ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    public static boolean showSubscribeButton(HttpServletRequest request) {
        try{
        	// Shown only where FastThread premium features are not.
        	if(displayFTPremiumFeature(request))
        		return Boolean.FALSE;
        	return Boolean.TRUE;
        }catch(Exception e){
        	s_logger.error("Failed to show Subscribe Button: "+ExceptionUtil.getDetails(e));
        }
    	return Boolean.FALSE;
    }

    public static boolean displayToolsMenuItem(HttpServletRequest request) {
        try {
            // Hosted and dashboard installs never show it, nor does any valid app system property.
            // After those checks only enterprise or trial show it, so a free edition gets false.
            if (isEnterpriseHosted() || CloudUtil.isDashboardInstance()) {
                return Boolean.FALSE;
            }
            String appProperty = System.getProperty("app");
            if (StringUtil.isValid(appProperty)) {
                return Boolean.FALSE;
            }
            if (isEnterprise() || isTrial()) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to display Tool menu: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

}
