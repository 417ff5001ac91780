/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.voice.protocol.tserver;

public enum AgentWorkMode {
	Unknown, ManualIn, AfterCallWork
}
