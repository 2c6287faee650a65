/*
 * Lists the three ways FailoverDnsResolver picks a host address.
 */
package com.avast.client.failover;

public enum HostSelectionStrategy {
	ROUND_ROBIN, ORDERED, RANDOM
}
