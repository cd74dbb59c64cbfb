/*
 * Enumerates the three HTTP request methods GET, POST and PUT.
 */
package com.lanlenex.enterprise;

public enum HTTPMethods {
	
	GET,
	POST,
	PUT
}
