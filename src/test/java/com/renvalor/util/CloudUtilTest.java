package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.entity.Org;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class CloudUtilTest {

	@AfterEach
	void clearRoles() {
		System.clearProperty("receiverInstance");
		System.clearProperty("dashboardInstance");
		System.clearProperty("dashboardHostURL");
		System.clearProperty("chinese");
	}

	@Test
	void theOrgComesFromTheRequestThenTheSessionAndPassesToChildRequests() {
		MockHttpServletRequest parent = new MockHttpServletRequest();
		assertNull(CloudUtil.getOrg(parent));
		Org sessionOrg = new Org();
		parent.getSession(true).setAttribute("org", sessionOrg);
		assertSame(sessionOrg, CloudUtil.getOrg(parent));
		Org requestOrg = new Org();
		parent.setAttribute("org", requestOrg);
		assertSame(requestOrg, CloudUtil.getOrg(parent));

		MockHttpServletRequest child = new MockHttpServletRequest();
		CloudUtil.setOrgInChildRequest(parent, child);
		assertSame(requestOrg, CloudUtil.getOrg(child));
	}

	@Test
	void aReceiverHandsOutLinksToTheDashboard() {
		String url = "http://10.0.0.5:8080/my-gc-report?p=abc";
		assertEquals(url, CloudUtil.replaceHost(url));
		assertFalse(CloudUtil.isReceiverInstance());
		System.setProperty("receiverInstance", "true");
		System.setProperty("dashboardHostURL", "https://dash.example/");
		assertEquals("https://dash.example/my-gc-report?p=abc", CloudUtil.replaceHost(url));
		assertEquals("https://dash.example", CloudUtil.getCloudReportPrefix("http://10.0.0.5:8080"));
	}

	@Test
	void rolesAndSiteAreOffByDefault() {
		assertFalse(CloudUtil.isDashboardInstance());
		assertEquals("gceasydumps", CloudUtil.getDefaultBucketName(App.GC_EASY));
		System.setProperty("dashboardInstance", "true");
		System.setProperty("chinese", "true");
		assertTrue(CloudUtil.isDashboardInstance());
		assertEquals("ycrashdumps-cn", CloudUtil.getDefaultBucketName(App.YC));
	}

	@Test
	void assetsAreKnownByFolderAndSuffix() {
		assertTrue(CloudUtil.isAsset("/assets/gc/img/logo.PNG"));
		assertTrue(CloudUtil.isAsset("/js/app.js"));
		assertFalse(CloudUtil.isAsset("/analyzeGC"));
		assertFalse(CloudUtil.isAsset(null));
	}
}
