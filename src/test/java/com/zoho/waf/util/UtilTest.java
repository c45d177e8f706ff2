/*
 * Small checks of three utilities: IP text validation, typing whole numbers by their range, and
 * StringOrPatternKeyMap, which keeps exact keys and pattern keys behind one Map interface.
 */
package com.zoho.waf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.waf.TYPE;

import java.util.Map;

import org.junit.jupiter.api.Test;

class UtilTest {

	@Test
	void onlyAddressTextIsAValidIP() {
		assertTrue(IPUtil.isValidIP("10.0.0.1"));
		assertFalse(IPUtil.isValidIP(""));
		assertFalse(IPUtil.isValidIP("localhost"));
	}

	@Test
	void wholeNumbersAreTypedByTheirRangeOnBothSides() {
		// -32768 is the smallest short; -40000 is past short but within int; -3000000000 is below
		// int's -2147483648, so it needs a long.
		assertEquals(TYPE.SHORT, TypeDiscovery.getType("-32768"));
		assertEquals(TYPE.INT, TypeDiscovery.getType("-40000"));
		assertEquals(TYPE.LONG, TypeDiscovery.getType("-3000000000"));
	}

	@Test
	void patternKeyMapIsOneMapForEveryMethod() {
		StringOrPatternKeyMap<String, String> map = new StringOrPatternKeyMap<>();
		map.put("/a", "A");
		// The third argument true stores "/b/.*" as a pattern, so get("/b/1") finds it by matching
		// rather than by equal text.
		map.put("/b/.*", "B", true);
		assertEquals("B", map.get("/b/1"));
		assertTrue(map.containsKey("/a"));
		assertEquals(2, map.size());
		map.remove("/a");
		assertNull(map.get("/a"));
		map.putAll(Map.of("/c", "C"));
		assertEquals("C", map.get("/c"));
		// The key set lists pattern keys and exact keys together, and "/a" is gone after remove.
		assertEquals("[/b/.*, /c]", map.keySet().toString());
	}
}
