/*
 * Decodes a base-62 string, most significant digit first, into a long; an empty string gives 0.
 */
package app.checkout;

public class Base62 {
	static final char[] DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
			.toCharArray();

	public static long decode(String string) {
		long result = 0;
		long power = 1;
		for (int i = string.length() - 1; i >= 0; i--) {
			// The character's offset from '0' gives its value: 'A' is 17, minus 7 gives 10, and
			// 'a' is 49, minus 13 gives 36, so "1A" decodes to 1*62+10 = 72.
			int digit = string.charAt(i) - '0';
			if (digit > 42)
				digit -= 13;
			else if (digit > 9)
				digit -= 7;
			result += digit * power;
			power *= 62;
		}
		return result;
	}
}
