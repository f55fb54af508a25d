package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class AppTest {

	@AfterEach
	void clearAppProperty() {
		System.clearProperty("app");
	}

	@Test
	void theBase64ParameterWinsOverAttributeSessionAndSetting() {
		System.setProperty("app", "yc");
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.getSession(true).setAttribute("application", App.HEAP_HERO);
		request.setAttribute("a", CodecUtil.base64Encode(App.GC_EASY.toString()));
		request.setParameter("a", CodecUtil.base64Encode(App.FAST_THREAD.toString()));
		assertEquals(App.FAST_THREAD, App.getApp(request));

		request.removeParameter("a");
		assertEquals(App.GC_EASY, App.getApp(request));

		request.removeAttribute("a");
		assertEquals(App.HEAP_HERO, App.getApp(request));

		request.getSession().removeAttribute("application");
		assertEquals(App.YC, App.getApp(request));
	}

	@Test
	void aBadParameterFallsThroughToTheNextSource() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("a", CodecUtil.base64Encode("NO_SUCH_APP"));
		request.getSession(true).setAttribute("application", App.YC);
		assertEquals(App.YC, App.getApp(request));
	}

	@Test
	void aNullRequestReadsTheSettingAndDefaultsToNoApp() {
		assertEquals(App.NO_APP, App.getApp(null));
		assertEquals(App.NO_APP, App.getApp(new MockHttpServletRequest()));
		System.setProperty("app", "ft");
		assertEquals(App.FAST_THREAD, App.getApp(null));
		System.setProperty("app", "heap_hero");
		assertEquals(App.HEAP_HERO, App.getApp(null));
	}
}
