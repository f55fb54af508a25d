/*
 * Receives M3 workflow uploads through YCReceiverServlet, reading payloads into memory. It adds a
 * "beforeEndTime" parameter to the GC child request that the superclass builds.
 */
package com.renvalor.ycrash.api.m3;

import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.Workflow;

import javax.servlet.http.HttpServletRequest;

import org.springframework.mock.web.MockHttpServletRequest;

public class M3ReceiverServlet extends YCReceiverServlet {
    public static final String PROCESS_ID = "pid";
    public static final String DELIMITER = "-";
    public static final String MINUTES_10 = "5 min";

    @Override
    public Workflow getWorkflow() {
        return Workflow.M3;
    }

    @Override
    protected PayloadReaderOne.Mode readMode() {
        return PayloadReaderOne.Mode.READ_TO_MEMORY;
    }

    @Override
    public MockHttpServletRequest buildGCChildRequest(HttpServletRequest parentRequest) {
		MockHttpServletRequest gcChildRequest = super.buildGCChildRequest(parentRequest);
		// Sets beforeEndTime to the text held in MINUTES_10 on the request the superclass built,
		// replacing any value already set there.
		gcChildRequest.setParameter("beforeEndTime", MINUTES_10);

        return gcChildRequest;
    }
}
