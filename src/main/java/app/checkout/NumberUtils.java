/*
 * Parses integers leniently, with a fallback value, and rounds doubles to a given number of
 * decimal places.
 */
package app.checkout;

public class NumberUtils {

	public static int parseInt(String number){
		return parseIntOrDefault(number, 0);
	}

	public static int parseIntOrDefault(String number, int defaultValue) {
		int num = defaultValue;
		// Any failure, whether null, non-numeric or out of int range, leaves the default in place.
		try {
			num = Integer.parseInt(number);
		}catch (Exception e) {
		}
		return num;
	}

	public static double roundTo(double number, int precision) {
		double p = Math.pow(10, precision);
		// With precision 2, 3.14159 becomes 314.159, rounds to 314 and returns 3.14.
		return (double) Math.round(number * p) / p;
	}

	public static String roundToString(String numberString, int precision) {
		double number = Double.parseDouble(numberString);
		return String.valueOf(roundTo(number, precision));
	}
}
