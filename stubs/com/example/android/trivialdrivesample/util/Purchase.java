// Stand-in for the in-app billing helper's purchase: the bought sku.
package com.example.android.trivialdrivesample.util;

public class Purchase {

	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
