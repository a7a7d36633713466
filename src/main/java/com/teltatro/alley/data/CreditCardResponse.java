/*
 * Extends BaseResponse with a list of CreditCard items; items stays null until setItems is called.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class CreditCardResponse extends BaseResponse {
	protected ArrayList<CreditCard> items;

	public ArrayList<CreditCard> getItems() {
		return items;
	}

	public void setItems(ArrayList<CreditCard> items) {
		this.items = items;
	}

}
