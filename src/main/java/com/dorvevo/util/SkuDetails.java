package com.dorvevo.util;

/**
 * A store product as the billing service reports it: its SKU (the book's or subscription's
 * IAPItemID) and its price text.
 */
public class SkuDetails {
    private String sku;
    private String price;

    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
