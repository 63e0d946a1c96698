package com.elverel.tabadmin.agent.zookeeper.paths;

import com.elverel.service.NodeInfoProvider;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

/**
 * Stand-in for the service framework's ZooKeeper path layout. Nothing in the client file service
 * reads it; it is only built as a bean.
 */
public class TabadminZNodeLayout {
    public TabadminZNodeLayout(IConfiguration configuration, NodeInfoProvider nodeInfoProvider) {
    }
}
