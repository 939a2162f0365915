package ru.valnovo.billing;

/**
 * The states the store reports for a product, in the order of the store's indexes.
 */
public enum PurchaseState {
	PURCHASED, CANCELED, REFUNDED;

	public static PurchaseState valueOf(int index) {
		return values()[index];
	}
}
