/*
 * Checks Md5Digest.digest against known lowercase hex MD5 values, from empty input to an
 * 80-character string spanning two blocks.
 */
package com;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Md5DigestTest {

	@Test
	public void givesTheKnownMd5OfStrings() {
		// One instance serves all four inputs, so each digest call must start from fresh state.
		Md5Digest md5 = new Md5Digest();
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5.digest(""));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.digest("abc"));
		assertEquals("9e107d9d372bb6826bd81d3542a419d6", md5.digest("The quick brown fox jumps over the lazy dog"));
		// two blocks
		assertEquals("57edf4a22be3c955ac49da2e2107b67a",
				md5.digest("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
	}
}
