/*
 * Reads settings by name, taking a JVM system property before an environment variable and falling
 * back to a default.
 */
package org.brivefen.utils;

import java.util.Locale;

public final class Env {

	/**
	 * A missing or empty value gives min; others are parsed and clamped, so 500 with min 1 and max
	 * 100 gives 100, and a non-number throws NumberFormatException.
	 */
	public static int getEnv(String key, int min, int max) {
		String env = getEnv(key, null);
		if (NullCheck.isNullOrEmpty(env)) {
			return min;
		}

		return Math.max(min, Math.min(max, Integer.parseInt(env)));
	}

	public static long getEnv(String key, long min, long max) {
		String env = getEnv(key, null);
		if (NullCheck.isNullOrEmpty(env)) {
			return min;
		}

		return Math.max(min, Math.min(max, Long.parseLong(env)));
	}

	/**
	 * Tries the key as given, upper-cased and lower-cased, then again with the key from
	 * Utils.replaceAll(key, ".", "_"); for a.b that is a.b, A.B, a_b, A_B.
	 */
	public static String getEnv (String key, String dvalue) {
		String envValue = getEnvInner(key, null);
		if(envValue!=null) {
			return envValue;
		}
		
		String upperCase = key.toUpperCase(Locale.ENGLISH);
		if(!upperCase.equals(key)){
			envValue = getEnvInner(upperCase, null);
			if(envValue!=null) {
				return envValue;
			}
		}
		
		String lowerCase = key.toLowerCase(Locale.ENGLISH);
		if(!lowerCase.equals(key)){
			envValue = getEnvInner(lowerCase, null);
			if(envValue!=null) {
				return envValue;
			}
		}
		
		String keyUnderscore = Utils.replaceAll(key, ".", "_");
		if(keyUnderscore.equals(key) == true) {
			return dvalue;
		}
		
		return getEnv(keyUnderscore, dvalue);
	}
	
	static String getEnvInner(String key, String dvalue){
		return System.getProperty(key, System.getenv().get(key)==null ? dvalue: System.getenv().get(key));
	}
}
