/*
 * Checks that Env reads settings from system properties, finding a key under its upper-case form
 * and its dot-to-underscore form. An unset key gives the default back, and numeric reads are
 * clamped for both the int and long overloads.
 */
package org.brivefen.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EnvTest {

	@Test
	void keyIsFoundUnderItsUpperCaseAndUnderscoreForms() {
		// Each property is set only under its alternate form, so a hit proves the lookup tried
		// that form.
		System.setProperty("ENV.TEST.UPPER", "up");
		System.setProperty("env_test_under", "under");
		try {
			assertEquals("up", Env.getEnv("env.test.upper", "none"));
			assertEquals("under", Env.getEnv("env.test.under", "none"));
			assertEquals("none", Env.getEnv("env.test.unset", "none"));
		} finally {
			// Clearing in finally keeps a failed assertion from leaving settings behind for later
			// tests in the same JVM.
			System.clearProperty("ENV.TEST.UPPER");
			System.clearProperty("env_test_under");
		}
	}

	@Test
	void numbersAreClampedToTheirBounds() {
		System.setProperty("env.test.big", "500");
		System.setProperty("env.test.small", "-5");
		try {
			// With bounds 1 and 100, 500 comes back as 100 and -5 as 1, and an unset key returns
			// the second argument, 3.
			assertEquals(100, Env.getEnv("env.test.big", 1, 100));
			assertEquals(1, Env.getEnv("env.test.small", 1, 100));
			assertEquals(3, Env.getEnv("env.test.unset", 3, 100));
			assertEquals(100L, Env.getEnv("env.test.big", 1L, 100L));
			assertEquals(1L, Env.getEnv("env.test.small", 1L, 100L));
			assertEquals(3L, Env.getEnv("env.test.unset", 3L, 100L));
		} finally {
			System.clearProperty("env.test.big");
			System.clearProperty("env.test.small");
		}
	}
}
