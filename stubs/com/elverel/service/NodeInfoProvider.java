package com.elverel.service;

/**
 * Stand-in for the service framework's node information. Nothing in the client file service
 * reads it; it is only built as a bean.
 */
public class NodeInfoProvider {
    public NodeInfoProvider(ServiceEnvironment environment) {
    }
}
