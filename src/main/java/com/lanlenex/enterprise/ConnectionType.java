/*
 * Connection categories: none, Wi-Fi, cellular, or cellular reported as 3G.
 */
package com.lanlenex.enterprise;

/**
 * Connection type.
 */
public enum ConnectionType {
	NONE,
	WIFI, 
	CELL,
	TYPE_3G
}
