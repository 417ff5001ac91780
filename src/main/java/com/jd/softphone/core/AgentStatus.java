/*
 * Lists the states an agent can be in, from Unknown through ACW.
 */
package com.jd.softphone.core;

/**
 * Agent状态.
 *
 */
public enum AgentStatus {
	Unknown, LoggedOut, LoggedIn, Ready, NotReady, ACW
}
