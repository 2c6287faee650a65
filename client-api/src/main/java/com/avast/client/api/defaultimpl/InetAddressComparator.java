/*
 * Orders addresses by host name, then by textual address, with null sorting first; two addresses
 * compare equal only when both match.
 */
package com.avast.client.api.defaultimpl;

import com.google.common.base.Strings;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Comparator;

public class InetAddressComparator implements Comparator<InetAddress>, Serializable {
    @Override
    public int compare(InetAddress o1, InetAddress o2) {
        if (o1 == null)
            return -1;
        if (o2 == null)
            return 1;

        int c = Strings.nullToEmpty(o1.getHostName()).compareTo(o2.getHostName());
        if (c == 0)
            c = o1.getHostAddress().compareTo(o2.getHostAddress());
        return c;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof InetAddressComparator);
    }

    @Override
    public int hashCode() {
        // all instances are equal, so they share one hash code
        return InetAddressComparator.class.hashCode();
    }
}
