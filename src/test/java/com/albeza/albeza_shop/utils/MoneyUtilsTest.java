package com.albeza.albeza_shop.utils;

import static org.junit.Assert.*;

import org.junit.Test;

public class MoneyUtilsTest {

	@Test
	public void amountsAndCardNumbers() {
		assertEquals("12.50", MathUtil.twoNumber("12.5"));
		assertEquals("0.01", MathUtil.twoNumber("0.005"));
		assertEquals("7.00", MathUtil.twoNumber("7."));
		assertTrue(MoneyTools.isAmount("0.5") && MoneyTools.isAmount("120.05"));
		for (String bad : new String[]{"", ".", "0", "0.00", "05", "1.234", "1.", "1.2.3"}) {
			assertFalse(bad, MoneyTools.isAmount(bad));
		}
		assertEquals("622202*********4455", CardTools.hideCardNumWithStar("6222021001122334455"));
		assertEquals("1234567890", CardTools.hideCardNumWithStar("1234567890"));
		assertNull(CardTools.hideCardNumWithStar(null));
	}
}
