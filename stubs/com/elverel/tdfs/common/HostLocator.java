/*
 * Lists the registered hosts as children of the file store root node, each parsed as host:port,
 * and treats every node state except ReadWrite as read-only.
 */
package com.elverel.tdfs.common;

import com.elverel.tdfs.filestore.controller.ControllerService;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;
import com.google.common.net.HostAndPort;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.curator.utils.ZKPaths;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the file store library's host locator: the hosts that the controller registered in
 * ZooKeeper.
 */
@Component
public class HostLocator {
    private final IFileStoreSettings m_settings;
    private final ControllerService m_controllerService;

    @Autowired
    public HostLocator(IFileStoreSettings settings, ControllerService controllerService) {
        m_settings = settings;
        m_controllerService = controllerService;
    }

    /**
     * @return every registered host, this one included
     */
    public List<FileStoreHostInfo> getHostList() throws Exception {
        return m_controllerService.getClient().getChildren()
                .forPath(ZKPaths.makePath(m_settings.getZookeeperFileStoreRoot(), null)).stream()
                .map(node -> new FileStoreHostInfo(HostAndPort.fromString(node)))
                .collect(Collectors.toList());
    }

    public FileStoreHostInfo getCurrentHostInfo() {
        return new FileStoreHostInfo(HostAndPort.fromParts(m_settings.getFileStoreHostName(),
                m_settings.getFileStorePort()));
    }

    public boolean isHostReadOnly() {
        return m_settings.getNodeState() != NodeState.ReadWrite;
    }
}
