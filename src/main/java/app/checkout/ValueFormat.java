/*
 * Formats numbers held as strings for display, does integer arithmetic on them, and maps payment
 * method codes to labels.
 */
package app.checkout;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ValueFormat {
	public static String formatNumber(String number) {
		NumberFormat f = NumberFormat.getNumberInstance();
		// Unparsable input becomes 0. The default-locale formatter adds grouping, so "1234567"
		// shows as "1,234,567" in an English locale.
		int value = NumberUtils.parseIntOrDefault(number, 0);
		return f.format(value);
	}

	/**
	 * Integer math: price 500, discount 100, quantity 2, shipping 60 and refund 0 give
	 * (500-100)*2+60+0 = "860".
	 */
	public static String calculateTotal(int price, int discount, int quantity,
			int shippingFee, int refundValue) {
		return String.valueOf((price - discount) * quantity + shippingFee
				+ refundValue);
	}

	public static String calculateTotalFromStrings(String price,
			String discount, int quantity, int shippingFee, int refundValue) {
		int pPrice = NumberUtils.parseInt(price);
		int pDiscount = NumberUtils.parseInt(discount);

		return calculateTotal(pPrice, pDiscount, quantity, shippingFee,
				refundValue);
	}

	/**
	 * Keeps the last five characters, so a value ending in "18:30" inserts "18:30", and anything
	 * shorter falls back to "23:59". time must not be null.
	 */
	public static String formatTime(String resFormat, String time) {
		if (time.length() >= 5) {
			return String
					.format(resFormat, time.substring(time.length() - 5));
		} else {
			return String.format(resFormat, "23:59");
		}
	}

	public static String subtractInt(String number, int difference) {
		return String.valueOf(NumberUtils.parseInt(number) - difference);
	}

	public static String subtractStrings(String number1, String number2) {
		return String.valueOf(NumberUtils.parseInt(number1)
				- NumberUtils.parseInt(number2));
	}

	public static String addStrings(String number1, String number2) {
		return String.valueOf(NumberUtils.parseInt(number1)
				+ NumberUtils.parseInt(number2));
	}

	public static String multiply(String number1, String number2) {
		return String.valueOf(NumberUtils.parseInt(number1)
				* NumberUtils.parseInt(number2));
	}

	public static String formatPercent(String probability) {
		DecimalFormat f = new DecimalFormat();
		// Multiplies by 100 and floors, so "0.256" gives "25%". The default DecimalFormat prints a
		// whole number with no fraction digits.
		return f.format(Math.floor((Float.parseFloat(probability) * 100)))
				+ "%";
	}

	public static String paymentMethodName(int method) {
		String result = "";
		switch (method) {
		case 1:
			result = "信用卡";
			break;
		case 2:
			result = "返利金";
			break;
		case 3:
			result = "快付";
			break;
		// Codes 48 and 49 share one label, and any code not listed, including 0, gets the default
		// label.
		case 45:
			result = "LINE PAY";
			break;
		case 46:
			result = "街口支付";
			break;
		case 48:
			result = "藍新金流支付";
			break;
		case 49:
			result = "藍新金流支付";
			break;
		default:
			result = "新第三方支付";
			break;
		}
		return result;
	}
}
