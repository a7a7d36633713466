/*
 * Holds a saved payment card that Android can pass between components as a Parcelable. A card
 * number of exactly 16 characters, given through the five-argument constructor or setCardNumber,
 * also fills cardType from getCreditCardType. writeToParcel and the Parcel constructor must handle
 * the eight fields in the same order, which differs from their declaration order.
 */
package com.teltatro.alley.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.checkout.NumberUtils;

public class CreditCard implements Parcelable {
	private String cardName;
	private String cardNumber;
	private int isMain;
	private String cryptoCardData;
	private String expireDate;
	private String cardId;
	private String cryptoCardNumberB;
	private String cardType;

	public CreditCard() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, starting with cardNumber.
	 * Reordering only one side would shift every later value into the wrong field.
	 */
	public CreditCard(Parcel in) {
		cardNumber = in.readString();
		isMain = in.readInt();
		cardName = in.readString();
		cryptoCardData = in.readString();
		expireDate = in.readString();
		cardId = in.readString();
		cryptoCardNumberB = in.readString();
		cardType = in.readString();
	}

	public CreditCard(String cardName, String cardId, int isMain) {
		this.cardName = cardName;
		this.cardId = cardId;
		this.isMain = isMain;
	}

	public CreditCard(String cardName, String cardNumber, String expireDate, String cardId, int isMain) {
		this.cardName = cardName;
		this.cardNumber = cardNumber;
		this.expireDate = expireDate;
		this.cardId = cardId;
		this.isMain = isMain;
		// cardNumber must be non-null here because its length is read. For any length other than
		// 16, cardType stays null.
		if (cardNumber.length() == 16) {
			this.cardType = getCreditCardType(cardNumber);
		}
	}

	// Derives the card type code from the leading digits of the card number
	public static String getCreditCardType(String creditCardNumber) {
		// The first digit picks the branch, and a 4 gives "2", e.g. "4111..." gives "2". A first
		// digit of 1, 2 or 3 gives "3" for the prefixes "1800" and "2131" or for 3528–3589, and
		// any other 2-prefix gives "1", so "2200..." gives "1". A 5 whose second digit is 1–5
		// gives "1", as in "5300...". Everything else, such as "3600..." or "6011...", falls
		// through to "4".
		int ccDigit = NumberUtils
				.parseInt(creditCardNumber.substring(0, 1));
		if (ccDigit == 4)
			return "2";
		if (ccDigit == 1 || ccDigit == 2 || ccDigit == 3) {
			// The four-digit prefix is compared against a range only in the 3 case; e.g. "3530"
			// lies inside 3528–3589 and gives "3".
			int ccDigits = NumberUtils.parseInt(creditCardNumber.substring(0, 4));
			if(ccDigit == 1 && creditCardNumber.startsWith("1800")) return "3";
			if(ccDigit == 2 && creditCardNumber.startsWith("2131")) return "3";
			if(ccDigit == 3 && (ccDigits >= 3528 && ccDigits <= 3589)) return "3";
			if(ccDigit == 2) return "1";
		}
		if (ccDigit == 5) {	
		    int ccDigitj = NumberUtils
		    .parseInt(creditCardNumber.substring(0, 2));			
            if(ccDigitj >= 51 && ccDigitj <= 55) return "1";
		}


		return "4";	
		}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getCardId() {
		return cardId;
	}

	public String getCardName() {
		return cardName;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public String getCardType() {
		return cardType;
	}

	public String getCryptoCardData() {
		return cryptoCardData;
	}

	public String getCryptoCardNumberB() {
		return cryptoCardNumberB;
	}

	public String getExpireDate() {
		return expireDate;
	}

	public int getIsMain() {
		return isMain;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public void setCardName(String cardName) {
		this.cardName = cardName;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
		// Also recomputes the type for 16-character numbers; a number of any other length keeps
		// the previous cardType.
		if (cardNumber.length() == 16) {
			this.cardType = getCreditCardType(cardNumber);
		}
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public void setCryptoCardData(String cryptoCardData) {
		this.cryptoCardData = cryptoCardData;
	}

	public void setCryptoCardNumberB(String cryptoCardNumberB) {
		this.cryptoCardNumberB = cryptoCardNumberB;
	}

	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}

	public void setIsMain(int isMain) {
		this.isMain = isMain;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cardNumber);
		dest.writeInt(isMain);
		dest.writeString(cardName);
		dest.writeString(cryptoCardData);
		dest.writeString(expireDate);
		dest.writeString(cardId);
		dest.writeString(cryptoCardNumberB);
		dest.writeString(cardType);
	}

	/**
	 * Android looks up this static CREATOR field to rebuild cards from a Parcel and to create
	 * arrays of them.
	 */
	public static final Parcelable.Creator<CreditCard> CREATOR = new Parcelable.Creator<CreditCard>() {
		@Override
		public CreditCard createFromParcel(Parcel in) {
			return new CreditCard(in);
		}

		@Override
		public CreditCard[] newArray(int size) {
			return new CreditCard[size];
		}
	};

}
