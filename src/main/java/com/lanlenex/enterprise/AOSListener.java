/*
 * Empty marker interface that declares no methods for implementers.
 */
package com.lanlenex.enterprise;

public interface AOSListener {	

}
