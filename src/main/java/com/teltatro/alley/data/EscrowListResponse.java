/*
 * Adds to BaseResponse a list of EscrowInfo items and a total kept as text. Both fields are
 * protected, so subclasses can reach them directly.
 */
package com.teltatro.alley.data;

import java.util.ArrayList;

public class EscrowListResponse extends BaseResponse{

	public ArrayList<EscrowInfo> getItems() {
		return items;
	}

	public void setItems(ArrayList<EscrowInfo> items) {
		this.items = items;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	protected ArrayList<EscrowInfo> items;
	protected String total;
	
}
