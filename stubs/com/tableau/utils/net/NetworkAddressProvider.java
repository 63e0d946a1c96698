package com.tableau.utils.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the network utility library's address provider.
 */
public class NetworkAddressProvider {
    /**
     * @return this machine's IP address
     */
    public String getLocalMachineAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalStateException("This machine's address could not be resolved", e);
        }
    }
}
