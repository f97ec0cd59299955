/*
 * Unit tests for the two URL-parameter conversions in BookStoreHelper; they run without
 * Robolectric.
 */
package com.renroro.app.reader.bookstore;

import org.junit.Test;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BookStoreHelperTest {
	private final BookStoreHelper helper = BookStoreHelper.getInstance();

	@Test
	public void urlParametersAreDecodedFromTheFirstQueryOnly() {
		// Worked case: msg is percent-decoded with + read as a space, and the empty and bare keys
		// both map to "". The repeated k keeps its last value, 2, and the text after the second ?
		// is dropped, which leaves four keys.
		HashMap<String, String> map = helper.getUrlParamsMap("zhulang://app/toast?msg=%E4%BD%A0+a&empty=&bare&k=1&k=2?x=3");
		assertEquals("你 a", map.get("msg"));
		assertEquals("", map.get("empty"));
		assertEquals("", map.get("bare"));
		assertEquals("2", map.get("k"));
		assertEquals(4, map.size());
		assertTrue(helper.getUrlParamsMap("http://localhost/page").isEmpty());
	}

	@Test
	public void parametersAreJoinedInTheMapsOrderWithoutATrailingAmpersand() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		assertEquals("", helper.createMap2UrlParams(map));
		map.put("a", "1");
		assertEquals("a=1", helper.createMap2UrlParams(map));
		map.put("b", "x y");
		assertEquals("a=1&b=x y", helper.createMap2UrlParams(map));
	}
}
