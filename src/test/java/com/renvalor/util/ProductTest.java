package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProductTest {

	@Test
	void getProductsReadsTheLicenceListAndSkipsUnknownNames() {
		assertEquals(Arrays.asList(Product.GC_WEB, Product.YC, Product.GC_DASHBOARD),
				Product.getProducts(" gc_web, YC,,NOT_A_PRODUCT ,GC_DASHBOARD, YC"));
		assertTrue(Product.getProducts(null).isEmpty());
		assertTrue(Product.getProducts(" ").isEmpty());
	}

	@Test
	void missingProductsAreTheOthersAndAllForANullList() {
		assertEquals(Arrays.asList(Product.FT_WEB, Product.HH_WEB, Product.GC_DASHBOARD),
				Product.findMissingProducts(Arrays.asList(Product.GC_WEB, Product.YC)));
		assertEquals(Arrays.asList(Product.values()), Product.findMissingProducts(null));
		assertTrue(Product.findMissingProducts(Arrays.asList(Product.values())).isEmpty());
	}

	@Test
	void aLicenceWithoutAProductBlocksItsServlets() {
		List<Product> missing = Product.findMissingProducts(Product.getProducts("FT_WEB"));
		assertTrue(missing.contains(Product.GC_WEB));
		assertTrue(Product.GC_WEB.getURIs().contains("/analyzeGC"));
		assertTrue(Product.FT_WEB.getURIs().contains("/fastthread-api"));
		assertEquals("ALL", Product.ALL);
	}

	@Test
	void isAPIRequestKnowsTheAPIServletsOnly() {
		assertTrue(Product.isAPIRequest("/analyzeGC"));
		assertTrue(Product.isAPIRequest("/fastthread-api"));
		assertFalse(Product.isAPIRequest("/gc-index.jsp"));
		assertFalse(Product.isAPIRequest("/analyzegc"));
		assertFalse(Product.isAPIRequest(null));
	}
}
