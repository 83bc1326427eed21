// Part of the in-app billing helper's stand-in (see IabHelper): the SKUs owned.
package com.android.billing.util;

import java.util.Set;

public class Inventory {
	private final Set<String> skus;

	Inventory(Set<String> skus) {
		this.skus = skus;
	}

	public boolean hasPurchase(String sku) {
		return skus.contains(sku);
	}

	public Purchase getPurchase(String sku) {
		return hasPurchase(sku) ? new Purchase(sku) : null;
	}
}
