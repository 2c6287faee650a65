package com.avast.client.failover;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * Key of an address's HostScore: equal for addresses with the same raw bytes.
 */
public class Address {

	private final byte[] address;

	public Address(InetAddress address) {
		this.address = address.getAddress();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Address && Arrays.equals(address, ((Address) o).address);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(address);
	}
}
