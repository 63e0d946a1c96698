package com.elverel.tdfs.filestore.settings;

import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;

import java.util.List;

/**
 * Stand-in for the file store library's settings interface: the getters that the client file
 * service overrides and those that the other stand-ins read.
 */
public interface IFileStoreSettings {
    String getFileStoreHostName();

    int getFileStorePort();

    int getFileStoreStatusPort();

    List<String> getFileTypes();

    boolean isStandaloneMode();

    String getFileStoreRoot();

    NodeState getNodeState();

    String getZookeeperFileStoreRoot();

    String getZookeeperConnectionString();

    int getZookeeperOperationRetryLimit();

    int getZookeeperOperationRetryDelay();

    int getZookeeperConnectionTimeout();

    int getZookeeperSessionTimeout();

    String getZookeeperUser();

    String getZookeeperPassword();
}
