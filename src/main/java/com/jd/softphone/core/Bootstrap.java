/*
 * Subclasses the softphone controller; its init override only delegates to the superclass.
 */
package com.jd.softphone.core;

/**
 * SoftPhone控制器启动类.
 *
 */
public class Bootstrap extends SoftPhoneController {

	private static final long serialVersionUID = 2176219387674844660L;

	@Override
	public void init() {
		super.init();
	}

}
