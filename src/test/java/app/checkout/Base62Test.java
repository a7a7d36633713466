/*
 * Checks Base62.decode's digit order (0-9, then A-Z, then a-z) and its place values: Aa9 is 10·62²
 * + 36·62 + 9 = 40681.
 */
package app.checkout;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base62Test {

	@Test
	public void decodesDigitsThenUpperThenLowerCase() {
		assertEquals(0L, Base62.decode("0"));
		assertEquals(35L, Base62.decode("Z"));
		assertEquals(36L, Base62.decode("a"));
		assertEquals(61L, Base62.decode("z"));
		assertEquals(62L * 62 * 10 + 62 * 36 + 9, Base62.decode("Aa9"));
	}
}
