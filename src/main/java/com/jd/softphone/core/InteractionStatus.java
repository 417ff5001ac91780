/*
 * The call states an interaction can be in, from Unknown to Idle.
 */
package com.jd.softphone.core;

/**
 * Interaction状态.
 * 
 */
public enum InteractionStatus {
	Unknown, Ringing, Dialing, Established, Held, Idle
}
