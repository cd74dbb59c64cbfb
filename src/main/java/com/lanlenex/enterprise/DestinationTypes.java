package com.lanlenex.enterprise;

/**
 * Enum Download type.
 *
 */
public enum DestinationTypes {
	MEMORY,
	FILE
}
