/*
 * Declares an empty class with no fields or methods.
 */
package com.lanlenex.enterprise;

public class DownloadTaskError {
}
