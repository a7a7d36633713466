/*
 * Serializable record that pairs a card id with a description, a discount rate stored as a double
 * and an integer preferred id; it has only getters and setters and no logic.
 */
package com.teltatro.alley.data;

import java.io.Serializable;

public class CreditCardDiscount implements Serializable {

	private String cardId;
	private String desc;
	private double discountRate;
	private int preferredId;


	public String getCardId() {
		return cardId;
	}

	public String getDesc() {
		return desc;
	}

	public double getDiscountRate() {
		return discountRate;
	}

	public int getPreferredId() {
		return preferredId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setDiscountRate(double discountRate) {
		this.discountRate = discountRate;
	}

	public void setPreferredId(int preferredId) {
		this.preferredId = preferredId;
	}

}
