/*
 * Holds one product's price, identifier, dates and purchase flags. The no-argument constructor
 * leaves isBought and isValid false and every reference field null.
 */
package com.dorvevo.db;

import java.util.Date;

public class ObjProduct {
	public String price;
	public String identifier;
	public Date buyDate;
	public Date publishDate;
	public boolean isBought = false;
	public boolean isValid = false;
	
	public ObjProduct() {
		
	}
	
	public ObjProduct(String price, String identifier, Date buyDate, Date publishDate, boolean isBought, boolean isValid) {
		this.price = price;
		this.identifier = identifier;
		this.buyDate = buyDate;
		this.publishDate = publishDate;
		this.isBought = isBought;
		this.isValid = isValid;
	}
}
