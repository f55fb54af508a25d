/*
 * Maps licence product names to the servlet path segments each product covers. getProducts turns a
 * licence's comma list into constants, findMissingProducts gives the constants that list lacks,
 * whose URIs are the paths to refuse, and isAPIRequest separately marks the segments served to
 * API-key callers.
 */
package com.renvalor.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The products a licence can cover (its Feature_2, e.g. "GC_WEB, FT_WEB, YC"), each with the last
 * path segments of its servlets, which LCFilter refuses when the licence lacks the product.
 */
public enum Product {
	GC_WEB("/analyzeGC", "/diamondGCUpload", "/diamond-gc-process", "/diamond-gc-s3-process", "/gcs-upload", "/my-gc-report"),
	FT_WEB("/fastthread-api", "/my-thread-url-generator", "/my-thread-report.jsp"),
	HH_WEB("/heap-hero-api"),
	YC("/yc-receiver", "/yc-receiver-servlet-heap", "/m3-receiver", "/m3-fin"),
	GC_DASHBOARD("/gc-dashboard.jsp", "/ft-dashboard.jsp", "/deletereport");

	private final static Logger s_logger = LogManager.getLogger(Product.class);

	/** The Feature_2 value of a licence that covers every product. */
	public static final String ALL = "ALL";

	/** Last path segments of the API servlets, called with an API key rather than from a session. */
	private static final Set<String> API_URIS = new HashSet<>(Arrays.asList(
			"/analyzeGC", "/fastthread-api", "/heap-hero-api", "/yc-receiver", "/yc-receiver-servlet-heap", "/m3-receiver", "/m3-fin"));

	private final List<String> uris;

	Product(String... uris) {
		// The list cannot be modified, so no caller of getURIs can change a product's paths for
		// everyone.
		this.uris = Collections.unmodifiableList(Arrays.asList(uris));
	}

	/**
	 * @return the last path segments (with their leading '/') of this product's servlets.
	 */
	public List<String> getURIs() {
		return uris;
	}

	/**
	 * Reads a licence's product list: names separated by commas, in any case. Unknown names are
	 * logged and left out; a null or blank text gives an empty list.
	 */
	public static List<Product> getProducts(String featureText) {
		List<Product> products = new ArrayList<>();
		if (!StringUtil.isValid(featureText)) {
			return products;
		}
		// Example: "gc_web, YC, gc_web, XX" gives [GC_WEB, YC]: names are trimmed and upper-cased,
		// the repeat is dropped, first-appearance order is kept and XX is logged.
		for (String token : featureText.split(",")) {
			String name = token.trim();
			if (name.isEmpty()) {
				continue;
			}
			try {
				// valueOf throws for any name without a constant, and ALL is not one, so a licence
				// reading ALL yields an empty list here.
				Product product = Product.valueOf(name.toUpperCase());
				if (!products.contains(product)) {
					products.add(product);
				}
			} catch (IllegalArgumentException e) {
				s_logger.error("Unknown product in the licence: " + name);
			}
		}
		return products;
	}

	/**
	 * @return the products that configuredProducts lacks; all of them when it is null.
	 */
	public static List<Product> findMissingProducts(List<Product> configuredProducts) {
		List<Product> missing = new ArrayList<>();
		for (Product product : values()) {
			// The result follows declaration order, so an empty configured list gives all five
			// products.
			if (configuredProducts == null || !configuredProducts.contains(product)) {
				missing.add(product);
			}
		}
		return missing;
	}

	/**
	 * @return true when the last path segment (e.g. "/analyzeGC") is an API servlet's.
	 */
	public static boolean isAPIRequest(String requestURLLastPart) {
		// Matching is exact and case-sensitive; "/gc-dashboard.jsp" belongs to a product but is
		// not an API path.
		return requestURLLastPart != null && API_URIS.contains(requestURLLastPart);
	}
}
