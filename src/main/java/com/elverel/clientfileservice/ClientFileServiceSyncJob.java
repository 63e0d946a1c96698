package com.elverel.clientfileservice;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.elverel.tdfs.common.FileStoreHostInfo;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.filestore.FileStoreServiceProvider;
import com.elverel.tdfs.filestore.controller.PropagationDataManager;
import com.elverel.tdfs.filestore.crawlers.FileStoreCrawler;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.filestore.status.endpoint.GlobalSyncStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Job to ensure data on client file service is in sync with other hosts.
 *
 */
@Service("ClientFileServiceSyncJob")
public class ClientFileServiceSyncJob
{
    private static final Logger S_LOGGER = LoggerFactory.getLogger(ClientFileServiceSyncJob.class);

    private final IFileStoreSettings m_fileStoreSettings;
    private final HostLocator m_hostLocator;
    private final FileStoreCrawler m_fileStoreCrawler;
    private final PropagationDataManager m_propagationDataManager;


    /**
     * Constructor.
     *
     * @param fileStoreSettings a unique configuration settings instance for the service
     * @param hostLocator the {@link HostLocator} that identifies file store hosts
     * @param fileStoreCrawler crawler for identifying files on disk
     * @param propagationDataManager node ID data store and retrieval
     */
    @Autowired
    public ClientFileServiceSyncJob(IFileStoreSettings fileStoreSettings,
                                    HostLocator hostLocator,
                                    FileStoreCrawler fileStoreCrawler,
                                    PropagationDataManager propagationDataManager)
    {
        m_fileStoreSettings = fileStoreSettings;
        m_hostLocator = hostLocator;
        m_fileStoreCrawler = fileStoreCrawler;
        m_propagationDataManager = propagationDataManager;
    }


    /**
     * Finds missing folders on the local file store from other file store instances and syncs them if not already present.
     */
    public void run()
    {
        // Any exception below is logged and swallowed, so nothing is thrown to the scheduler. The
        // one exception is a transport failure with a single remote host, which is handled per
        // host while remote folders are listed.
        S_LOGGER.debug("ClientFileServiceSyncJob  started.");
        // only sync in non standalone mode
        try
        {
            // Standalone and read-only hosts do no sync and leave the stored sync status
            // untouched.
            if (m_fileStoreSettings.isStandaloneMode())
            {
                S_LOGGER.debug("ClientFileServiceSyncJob skipping as the server is in standalone mode");
            }
            else if (this.m_hostLocator.isHostReadOnly())
            {
                S_LOGGER.debug("ClientFileServiceSyncJob skipping as the host is in one of the readonly states.");
            }
            else
            {
                // preserve existing sync status in case we have to revert to it
                GlobalSyncStatus existingSyncStatus = this.m_propagationDataManager.getLatestSyncStatus();
                // initialized to default status
                GlobalSyncStatus globalSyncStatus = new GlobalSyncStatus(-1, 0, 0, 0);
                // getting folder info from remote cfs nodes
                Map<String, Set<String>> missingFolderMap = this.getAllFoldersInRemoteCFSHosts();

                // syncing missing folders in local
                for (String fileType : missingFolderMap.keySet())
                {
                    // This set starts as the union of folder IDs seen for this file type on all
                    // reachable remote hosts.
                    Set<String> missingFolders = missingFolderMap.get(fileType);
                    // The set is trimmed in place. It is the same object the map holds, so the map
                    // entry read again for forceSync holds only the folders absent locally.
                    this.excludeLocalFiles(missingFolders, fileType);
                    // If every remote folder already exists locally, no connection to the local
                    // service is opened.
                    if (!missingFolders.isEmpty())
                    {
                        S_LOGGER.debug("ClientFileServiceSyncJob syncing missing folders for filetype: " + fileType + ".");
                        // A separate connection to the current host is opened for each file type
                        // that has missing folders. Try-with-resources closes it after forceSync,
                        // even if forceSync throws.
                        try (FileStoreServiceProvider localCFS = new FileStoreServiceProvider(this.m_hostLocator.getCurrentHostInfo().getFileStoreNodeInfo()))
                        {
                            localCFS.forceSync(new ArrayList<>(missingFolderMap.get(fileType)), fileType);
                        }
                    }
                }
                S_LOGGER.debug("ClientFileServiceSyncJob finished sync");

                // The stored status is written back when one exists and this run's status still
                // has the -1 timestamp it starts with. With no stored status, the -1 default is
                // persisted.
                if (existingSyncStatus != null && globalSyncStatus.getSyncTimestamp() == -1)
                {
                    // sync status not updated in this job run so restore existing status
                    this.m_propagationDataManager.setLatestSyncStatus(existingSyncStatus);
                }
                else
                {
                    // no existing status to restore, so persist this run's status
                    this.m_propagationDataManager.setLatestSyncStatus(globalSyncStatus);
                }
            }
        }
        catch (Exception ex)
        {
            S_LOGGER.error("ClientFileServiceSyncJob encountered a problem running force sync job.", ex);
        }
        S_LOGGER.debug("ClientFileServiceSyncJob finished.");
    }

    /**
     * Removes from the given set the folders already present in the current host's file store
     *
     * @param folderSet the set of folders
     * @param fileType the fileType associated with these folders
     */
    @VisibleForTesting
    protected void excludeLocalFiles(Set<String> folderSet, final String fileType)
    {
        Preconditions.checkNotNull(folderSet, "folderSet cannot be null");
        Preconditions.checkNotNull(fileType, "fileType cannot be null");

        // Matching is by folderId only: a remote folder whose ID exists locally counts as present.
        // The caller's set is modified, so it must be mutable.
        Set<String> localFolders = this.m_fileStoreCrawler.getAllFolderData(fileType).stream()
                .map(folder -> folder.folderId)
                .collect(Collectors.toSet());
        folderSet.removeAll(localFolders);
    }

    /**
     * Updates remoteCFSFolderMap using input addFolders and fileType
     *
     * @param missingFolderMap the map to be updated
     * @param addFolders the set of folders to be added to missingFolderMap for the fileType
     * @param fileType the fileType associated with these folders
     */
    @VisibleForTesting
    protected void updateRemoteCFSFolderMap(Map<String, Set<String>> missingFolderMap, Set<String> addFolders, final String fileType)
    {
        Preconditions.checkNotNull(missingFolderMap, "missingFolderMap cannot be null");
        Preconditions.checkNotNull(fileType, "fileType cannot be null");

        // Null or empty input leaves the map unchanged, so this method never maps a file type to
        // an empty set.
        if (addFolders == null || addFolders.isEmpty())
        {
            return;
        }
        if (!missingFolderMap.containsKey(fileType))
        {
            // The map keeps addFolders itself, not a copy. Later addAll calls for this file type,
            // and removals by excludeLocalFiles, change the set the caller passed in.
            missingFolderMap.put(fileType, addFolders);
        }
        else
        {
            missingFolderMap.get(fileType).addAll(addFolders);
        }
    }

    /**
     * Query remote hosts and get all the folders present in remote cfs instances
     *
     * @return Map containing all folders present in remote cfs instances
     *
     * @throws Exception if communication with remote cfs instance fails
     */
    private Map<String, Set<String>> getAllFoldersInRemoteCFSHosts() throws Exception
    {
        // Keys are file types from the settings. A type with no folders on any reachable host gets
        // no entry.
        Map<String, Set<String>> unionMap = new HashMap<>();
        for (FileStoreHostInfo remoteHost : this.m_hostLocator.getHostList())
        {
            // if remoteHost is the local host, skip the rest of the processing
            if (this.m_fileStoreSettings.getFileStoreHostName().equals(remoteHost.getHostName()))
            {
                continue;
            }
            S_LOGGER.debug("ClientFileServiceSyncJob checking folder list with host: " + remoteHost.getHostName());
            // Only transport failures skip a host. Any other exception ends the whole scan and is
            // caught in run(), so nothing is synced in that run. One connection per remote host
            // serves every file type.
            try (FileStoreServiceProvider remoteCFS = new FileStoreServiceProvider(remoteHost.getFileStoreNodeInfo()))
            {
                for (String fileType : this.m_fileStoreSettings.getFileTypes())
                {
                    Set<String> remoteFolders = remoteCFS.getFolderList(fileType).stream()
                            .map(folder -> folder.folderId)
                            .collect(Collectors.toSet());
                    updateRemoteCFSFolderMap(unionMap, remoteFolders, fileType);
                }
            }
            catch (TTransportException ex)
            {
                // NOTE : continue in case of communication failure with remote host
                S_LOGGER.error("ClientFileServiceSyncJob failed to communicate with remote host: " + remoteHost.getHostName() + ". Continuing on.");
                // The stack trace is logged only at trace level; the error line above carries just
                // the host name.
                S_LOGGER.trace("ClientFileServiceSyncJob host communication failure", ex);
            }
        }
        return unionMap;
    }


}
