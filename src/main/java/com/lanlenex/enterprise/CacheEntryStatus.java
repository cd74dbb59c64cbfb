package com.lanlenex.enterprise;

/**
 * Enum for cache entry status.
 *
 */
public enum CacheEntryStatus {
    /**
     * PRESENT covers both the ".cache" and ".pers" forms of an entry.
     */
    PRESENT,
    ABSENT,
    /**
     * Only the ".new" file exists, so the download was never committed.
     */
    INCOMPLETE
}
