package com.jd.softphone.core.utils;

public final class SoftphoneUtils {

	/**
	 * A phone number is a non-empty string of digits.
	 */
	public static boolean isVaildPhoneNumber(String phoneNumber) {
		return phoneNumber != null && phoneNumber.matches("[0-9]+");
	}

}
