package com.elverel.tdfs.filestore.controller;

import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.google.common.net.HostAndPort;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryNTimes;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.CreateMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the file store library's controller: registers this host in ZooKeeper as an
 * ephemeral node named host:port under the settings' ZooKeeper root.
 */
@Service
public class ControllerService {
    private static final Logger S_LOGGER = LoggerFactory.getLogger(ControllerService.class);

    private CuratorFramework m_client;
    private String m_hostPath;

    /**
     * @throws IllegalStateException if ZooKeeper can't be reached or the node can't be created
     */
    public void registerFileStoreHost(IFileStoreSettings settings) throws InterruptedException {
        String connectionString = settings.getZookeeperConnectionString();
        m_client = CuratorFrameworkFactory.builder()
                .connectString(connectionString)
                .retryPolicy(new RetryNTimes(settings.getZookeeperOperationRetryLimit(),
                        settings.getZookeeperOperationRetryDelay()))
                .connectionTimeoutMs(settings.getZookeeperConnectionTimeout())
                .sessionTimeoutMs(settings.getZookeeperSessionTimeout())
                .authorization("digest", (settings.getZookeeperUser() + ":" + settings.getZookeeperPassword())
                        .getBytes(StandardCharsets.UTF_8))
                .build();
        m_client.start();
        if (!m_client.blockUntilConnected(settings.getZookeeperConnectionTimeout(), TimeUnit.MILLISECONDS)) {
            m_client.close();
            throw new IllegalStateException("Could not connect to ZooKeeper at " + connectionString);
        }
        String path = ZKPaths.makePath(settings.getZookeeperFileStoreRoot(),
                HostAndPort.fromParts(settings.getFileStoreHostName(), settings.getFileStorePort()).toString());
        try {
            m_hostPath = m_client.create().creatingParentContainersIfNeeded().withMode(CreateMode.EPHEMERAL)
                    .forPath(path);
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            m_client.close();
            throw new IllegalStateException("Could not register " + path + " in ZooKeeper", e);
        }
        S_LOGGER.info("Registered {} in ZooKeeper", m_hostPath);
    }

    /**
     * @return the ZooKeeper client that registered this host
     */
    public CuratorFramework getClient() {
        return m_client;
    }

    /**
     * Removes this host's node and closes the client. Errors are logged, never thrown.
     */
    public void preExitCleanup() {
        if (m_client == null) {
            return;
        }
        try {
            if (m_hostPath != null) {
                m_client.delete().forPath(m_hostPath);
                S_LOGGER.info("Removed {} from ZooKeeper", m_hostPath);
            }
        } catch (Exception e) {
            S_LOGGER.error("Could not remove " + m_hostPath + " from ZooKeeper", e);
        } finally {
            m_client.close();
        }
    }
}
