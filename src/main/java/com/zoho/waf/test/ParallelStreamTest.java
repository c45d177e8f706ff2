/*
 * Compares a sequential loop with a parallel stream over the numbers 1 to 10. test sleeps 10
 * seconds for 3, 5 and 8, then logs and stores each number with its thread's name in the static
 * outMap. main runs the sequential loop, then prints the main thread's name and the map.
 */
package com.zoho.waf.test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParallelStreamTest {
	static Map<Integer, String> outMap = new HashMap<>();
	
	private static void test(Integer number) throws InterruptedException {
		String name = Thread.currentThread().getName();

		// Three of the ten inputs take 10,000 ms each.
		if (number == 5 || number == 8 || number == 3) {
			Thread.sleep(10000);
		}
		
		PrintTest.print(number + " " + name);
		
		outMap.put(number, number+":" +name);
	
	}

	private static void parallelStream(List<Integer> listOfNumbers) throws InterruptedException {
		long start = System.currentTimeMillis();
		// Work runs on common ForkJoinPool threads and the caller, in no fixed order; the lambda
		// catches InterruptedException because the Consumer passed to forEach cannot throw checked
		// exceptions.
		listOfNumbers.parallelStream().forEach(number -> {
			try {
				test(number);
			} catch (InterruptedException e) {
				PrintTest.print(e);
			}

		});

		long end = System.currentTimeMillis();
		
		PrintTest.print("Parallel Stream Time taken : " + (end - start) + " ms");
	}

	private static void forEach(List<Integer> listOfNumbers) throws InterruptedException {
		long start = System.currentTimeMillis();
		// Runs in list order on the calling thread, so the three sleeps add up to at least 30,000
		// ms.
		for (Integer number : listOfNumbers) {
			test(number);
		}
		long end = System.currentTimeMillis();
		
		PrintTest.print("For Each Time taken : " + (end - start) + " ms");
	}

	public static void main(String[] args) throws InterruptedException {
		List<Integer> listOfNumbers = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
		
		forEach(listOfNumbers);
		
		String name = Thread.currentThread().getName();
		PrintTest.print("Main Thread Name : " + name);
		PrintTest.print(outMap);

	}
}
