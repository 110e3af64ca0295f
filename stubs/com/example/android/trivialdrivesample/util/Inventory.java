// Stand-in for the in-app billing helper's inventory: owns only what a test owned through ownForTest.
package com.example.android.trivialdrivesample.util;

import java.util.HashSet;
import java.util.Set;

public class Inventory {

	private static final Set<String> ownedForTest = new HashSet<String>();

	private final Set<String> owned = new HashSet<String>(ownedForTest);

	Inventory() {
	}

	/** For tests only: later inventory queries report the sku as bought. */
	public static void ownForTest(String sku) {
		ownedForTest.add(sku);
	}

	/** For tests only: forgets every ownForTest call. */
	public static void clearOwnedForTest() {
		ownedForTest.clear();
	}

	public Purchase getPurchase(String sku) {
		return owned.contains(sku) ? new Purchase(sku) : null;
	}
}
