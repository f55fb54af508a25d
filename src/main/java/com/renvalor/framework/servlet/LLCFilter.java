/*
 * Refuses requests once the counts stored in the request's RCA storage notes exceed the IC or AC
 * limits, which come from the organization on a dashboard instance and from the license feature
 * list otherwise. doFilter reads the notes, fills both limits through findICAndAC, then routes to
 * an error page or passes the request on; a limit of -1 means none was found and is not enforced,
 * and any failure lets the request through.
 */
package com.renvalor.framework.servlet;

import com.renvalor.entity.Org;
import com.renvalor.util.App;
import com.renvalor.util.AppOfferingEnum;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.storage.StoreMan;
import com.websina.license.LicenseManager;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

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

public class LLCFilter implements Filter {

    private static final Logger logger = initLogger();

    /**
     * Keys looked up in the comma-separated license feature parsed by findICAndAC; matching is
     * exact and case-sensitive.
     */
    public static final String INCIDENT_COUNT = "IC";
    public static final String AGENT_COUNT = "AC";

    public static final String IC_ERROR_MSG = "Sorry! Your incident count has been exceeded the license limit. Please purchase additional license.";
    public static final String AC_ERROR_MSG = "Sorry! Your agent count has been exceeded the license limit. Please purchase additional license.";

    public static Logger initLogger() {
        try {
            return LogManager.getLogger(LLCFilter.class);
        } catch (Throwable t) {
            //Log4j logger may not be initialized properly
            System.out.println("Failed to initialize filter: " + ExceptionUtil.getDetails(t));
            // Runs the same uploadDir check as LCFilter when Log4j can't create a logger.
            LCFilter.validateUploadDirSet();
        }
        return null;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {

        try {

            HttpServletResponse httpResponse = (HttpServletResponse) response;
            HttpServletRequest httpRequest = (HttpServletRequest) request;

            StoreMan storeMan = StoreMan.getInstance(httpRequest);
            String storagePath = storeMan.computeStorageDir(httpRequest, Workflow.RCA).toString();
            Notes notes = storeMan.readNotes(storagePath);
            // -1 marks no limit; AtomicInteger serves as a mutable holder that findICAndAC can
            // fill.
            AtomicInteger AC = new AtomicInteger(-1);
            AtomicInteger IC = new AtomicInteger(-1);

            //find the license limits
            findICAndAC(httpRequest, IC, AC);

            //check if current API call IC or AC exceeds the limit
            //no notes yet means no incident and no agent counted
            if (AC.get() >= 0 && notes != null && notes.getAC() > AC.get()) {
                // AC is checked first and the comparison is strict, so with an AC limit of 5 a
                // notes count of 5 passes and 6 is refused; only one message is shown even if both
                // are exceeded.
                UserErrorUtil.routeToErrorPage(AC_ERROR_MSG, httpRequest.getServletContext(), httpRequest, httpResponse, App.getApp(httpRequest));
                return;
            } else if (IC.get() >= 0 && notes != null && notes.getIC() > IC.get()) {
                UserErrorUtil.routeToErrorPage(IC_ERROR_MSG, httpRequest.getServletContext(), httpRequest, httpResponse, App.getApp(httpRequest));
                return;
            }

        } catch (Exception e) {
            // Any failure, including storage errors, is only logged, and the request continues
            // down the chain below.
            logger.error("Failed to validate the Incident Count: " + ExceptionUtil.getDetails(e));
        }
        filterChain.doFilter(request, response);
    }

    private void findICAndAC(HttpServletRequest request, AtomicInteger IC, AtomicInteger AC) {
        try {
            // On a dashboard instance both limits come from the request's organization; with no
            // organization they stay -1.
            if (CloudUtil.isDashboardInstance()) {
                Org org = CloudUtil.getOrg(request);
                if (org != null) {
                    IC.set(org.getICMonthlyLimit());
                    AC.set(org.getACMonthlyLimit());
                }
            } else {
                LicenseManager manager = LicenseManager.getInstance();
                // For a feature of ENTERPRISE, IC=100, AC=5 the split gives three fields and the
                // loop sets IC to 100 and AC to 5; a null feature throws on split and is caught
                // below.
                String[] fields = manager.getFeature(AppOfferingEnum.FEATURE_1).split("\\s*,\\s*");
                // A single field, such as only ENTERPRISE, leaves both limits at -1.
                if (fields.length > 1) {
                    //the ENTERPRISE entry is skipped, only key=value entries are parsed
                    for (String field : fields) {
                        if (!field.equals("ENTERPRISE")) {
                            // A field without = makes property[1] throw and a non-numeric value
                            // makes parseInt throw; either way the catch stops parsing, keeping
                            // any limit already set. Unknown keys fall through the switch and are
                            // ignored.
                            String[] property = field.split("=");
                            switch (property[0]) {
                                case INCIDENT_COUNT:
                                    IC.set(Integer.parseInt(property[1]));
                                    break;
                                case AGENT_COUNT:
                                    AC.set(Integer.parseInt(property[1]));
                                    break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Failed to intialize the IC: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void destroy() {

    }
}
