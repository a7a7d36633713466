/*
 * Extends BaseResponse with a list of Coupon items; items stays null until setItems is called.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class CouponListResponse extends BaseResponse {
	protected ArrayList<Coupon> items;

	public ArrayList<Coupon> getItems() {
		return items;
	}

	public void setItems(ArrayList<Coupon> items) {
		this.items = items;
	}
	
}
