/*
 * A two-valued enum telling whether a connection is up or down.
 */
package com.jd.softphone.core;

/**
 * 连接状态.
 * 
 */
public enum ConnectionStatus {
	Connected, Disconnected
}
