/*
 * Times filling and looking up a HashMap against a LinkedHashMap with System.nanoTime and gathers
 * the timings as JSON. compare(size) fills both maps with keys "key0" to "key{size-1}", then times
 * single lookups at a few indices below size. compare() repeats this for 100, 1,000, 10,000 and
 * 100,000 entries. main prints that array through PrintTest, while run stores it in the static
 * full object under the current thread's name.
 */
package com.zoho.waf.test;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HashMapVsLinkedHashMap implements Runnable {

	/**
	 * The timing includes building each key and value string as well as the put.
	 */
	private long linkedHashMapPut(Map<String, String> lMap, long size) {
		long start = System.nanoTime();
		for (int i = 0; i < size; i++) {
			lMap.put("key" + i, "value" + i);
		}
		long end = System.nanoTime();
		return (end - start);
	}

	/**
	 * Times one lookup, key concatenation included, so each result is a single short nanoTime
	 * span.
	 */
	private long linkedHashMapGet(Map<String, String> lMap, long index) {
		long start = System.nanoTime();
		lMap.get("key" + index);
		long end = System.nanoTime();
		return (end - start);
	}

	private long hashMapPut(Map<String, String> map, long size) {
		long start = System.nanoTime();
		for (int i = 0; i < size; i++) {
			map.put("key" + i, "value" + i);
		}
		long end = System.nanoTime();
		return (end - start);
	}

	private long hashMapGet(Map<String, String> map, long index) {
		long start = System.nanoTime();
		map.get("key" + index);
		long end = System.nanoTime();
		return (end - start);
	}

	private JSONObject compare(long size) {
		Map<String, String> map = new HashMap<>();
		Map<String, String> lMap = new LinkedHashMap<>();

		long timeTaken1 = hashMapPut(map, size);
		long timeTaken2 = linkedHashMapPut(lMap, size);

		JSONObject object = new JSONObject();

		object.put("size", size);
		object.put("hashmap_tt", timeTaken1);
		object.put("linked_hashmap_tt", timeTaken2);

		JSONArray array = new JSONArray();

		// Indices grow as i*10+9: 9, 99, 999, 9999, 99999, and stop before size, so size 100
		// probes only 9 and 99; every probed key exists.
		for (int i = 9; i < size; i = (i * 10) + 9) {
			long gTimeTaken1 = hashMapGet(map, i);
			long gTimeTaken2 = linkedHashMapGet(lMap, i);

			JSONObject gObject = new JSONObject();

			gObject.put("index", i);
			gObject.put("hashmap_tt", gTimeTaken1);
			gObject.put("linked_hashmap_tt", gTimeTaken2);

			array.put(gObject);

		}

		object.put("get", array);

		return object;
	}

	private JSONArray compare() {
		Long[] sizeList = { 100l, 1000l, 10000l, 100000l };

		JSONArray array = new JSONArray();
		for (Long size : sizeList) {
			array.put(compare(size));
		}
		return array;
	}

	/**
	 * Shared by all instances and threads; entries are keyed by thread name, so a second run on
	 * the same thread overwrites the first.
	 */
	private static JSONObject full = new JSONObject();

	public void run() {
		JSONArray array = compare();

		// String literals are interned, so every run locks the same object while writing to full.
		synchronized ("one") {
			full.put(Thread.currentThread().getName(), array);
		}

	}

	public static void main(String[] args) {
		HashMapVsLinkedHashMap inst = new HashMapVsLinkedHashMap();

		PrintTest.print(inst.compare());

	}

}
