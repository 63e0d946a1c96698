package com.elverel.tdfs.common;

import com.google.common.net.HostAndPort;

/**
 * Stand-in for the file store library's host information: a registered host and its file store
 * port.
 */
public class FileStoreHostInfo {
    private final HostAndPort m_fileStoreNodeInfo;

    public FileStoreHostInfo(HostAndPort fileStoreNodeInfo) {
        m_fileStoreNodeInfo = fileStoreNodeInfo;
    }

    public String getHostName() {
        return m_fileStoreNodeInfo.getHost();
    }

    public HostAndPort getFileStoreNodeInfo() {
        return m_fileStoreNodeInfo;
    }
}
