package com.elverel.tdfs.filestore.controller;

import com.elverel.tdfs.filestore.status.endpoint.GlobalSyncStatus;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the file store library's propagation data: keeps the latest sync status in memory.
 */
@Component
public class PropagationDataManager {
    private volatile GlobalSyncStatus m_latestSyncStatus;

    /**
     * @return the latest sync status, or null until one is set
     */
    public GlobalSyncStatus getLatestSyncStatus() {
        return m_latestSyncStatus;
    }

    public void setLatestSyncStatus(GlobalSyncStatus latestSyncStatus) {
        m_latestSyncStatus = latestSyncStatus;
    }
}
