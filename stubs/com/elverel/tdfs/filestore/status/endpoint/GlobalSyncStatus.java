package com.elverel.tdfs.filestore.status.endpoint;

/**
 * Stand-in for the file store library's sync status: when the last sync ran and what it counted.
 * The getters are what the status service writes as JSON.
 */
public class GlobalSyncStatus {
    private final long m_syncTimestamp;
    private final int m_foldersToSync;
    private final int m_foldersSynced;
    private final int m_foldersFailed;

    public GlobalSyncStatus(long syncTimestamp, int foldersToSync, int foldersSynced, int foldersFailed) {
        m_syncTimestamp = syncTimestamp;
        m_foldersToSync = foldersToSync;
        m_foldersSynced = foldersSynced;
        m_foldersFailed = foldersFailed;
    }

    public long getSyncTimestamp() {
        return m_syncTimestamp;
    }

    public int getFoldersToSync() {
        return m_foldersToSync;
    }

    public int getFoldersSynced() {
        return m_foldersSynced;
    }

    public int getFoldersFailed() {
        return m_foldersFailed;
    }
}
