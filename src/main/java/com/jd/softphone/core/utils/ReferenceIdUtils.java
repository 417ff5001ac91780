package com.jd.softphone.core.utils;

import java.util.concurrent.atomic.AtomicInteger;

public final class ReferenceIdUtils {

	private static final AtomicInteger referenceId = new AtomicInteger();

	/**
	 * A new reference id for each request, safe across threads.
	 */
	public static int getReferenceId() {
		return referenceId.incrementAndGet();
	}

}
