/*
 * Runs the background file store jobs on Spring timers: each annotated method passes control to
 * one injected job bean, and the class keeps no state beyond those references. Every timer is a
 * fixed delay, so a method runs again only after its previous run returns. The initial delays
 * spread the first runs from 10 to 50 seconds after startup. Each delay property is read in whole
 * seconds and turned into milliseconds by adding the literal 000 to the resolved text.
 */
package com.elverel.clientfileservice;

import com.elverel.tdfs.filestore.jobs.DeletedFoldersReaper;
import com.elverel.tdfs.filestore.jobs.EmptyFoldersReaper;
import com.elverel.tdfs.filestore.jobs.FailedTransfersReaper;
import com.elverel.tdfs.filestore.jobs.FoldersReconciler;
import com.elverel.tdfs.filestore.jobs.MissingFoldersFetcher;
import com.elverel.tdfs.filestore.jobs.ScheduledFoldersFetcher;
import com.elverel.tdfs.filestore.jobs.ScheduledFoldersPropagator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Class providing scheduling of background fileservice tasks
 *
 */
@Component
public class ConfigFileServiceScheduler
{
    @Autowired
    private ScheduledFoldersPropagator m_scheduledFoldersPropagator;

    @Autowired
    private FoldersReconciler m_foldersReconciler;

    @Autowired
    private DeletedFoldersReaper m_deletedFoldersReaper;

    @Autowired
    private MissingFoldersFetcher m_missingFoldersFetcher;

    @Autowired
    private ScheduledFoldersFetcher m_scheduledFoldersFetcher;

    @Autowired
    private FailedTransfersReaper m_failedTransfersReaper;

    @Autowired
    private ClientFileServiceSyncJob m_cfsSyncJob;

    @Autowired
    private EmptyFoldersReaper m_emptyFoldersReaper;

    /**
     * Defines all fileservice methods to run on a configurable schedule
     */
    @Scheduled(fixedDelayString = "${filestore_scheduled_folder_propagator.delay_s:2}000", initialDelay = 10000)
    public void scheduledFoldersPropagatorScheduler()
    {
        // With the default of 2, the delay text becomes 2000, so this call repeats 2 seconds after
        // each run ends.
        m_scheduledFoldersPropagator.periodicFileInfoPropagate();
    }

    /**
     * The default 3600 becomes 3600000 ms, which is one hour; the deleted-folder reaper below also
     * starts after 20 seconds.
     */
    @Scheduled(fixedDelayString = "${filestore_folders_reconciliation.delay_s:3600}000", initialDelay = 20000)
    public void foldersReconciliationScheduler()
    {
        m_foldersReconciler.run();
    }

    @Scheduled(fixedDelayString = "${filestore_deleted_folders_reap.delay_s:3600}000", initialDelay = 20000)
    public void deletedFoldersReaperScheduler()
    {
        m_deletedFoldersReaper.run();
    }

    @Scheduled(fixedDelayString = "${filestore_missing_folder_fetch.delay_s:60}000", initialDelay = 25000)
    public void missingFoldersFetcherScheduler()
    {
        m_missingFoldersFetcher.run();
    }

    @Scheduled(fixedDelayString = "${filestore_scheduled_folder_fetch.delay_s:60}000", initialDelay = 30000)
    public void scheduledFoldersFetcherScheduler()
    {
        m_scheduledFoldersFetcher.periodicFilesGet();
    }

    /**
     * This uses the same fetcher bean as the method above but calls its internal-folder pass, with
     * its own key and an earlier 15 second start.
     */
    @Scheduled(fixedDelayString = "${filestore_scheduled_internal_folder_fetch.delay_s:60}000", initialDelay = 15000)
    public void scheduledInternalFoldersFetcherScheduler()
    {
        m_scheduledFoldersFetcher.periodicInternalFilesGet();
    }

    /**
     * The key ends in frequency_s but still sets a fixed delay between runs; the default 86400
     * gives 86400000 ms, which is one day.
     */
    @Scheduled(fixedDelayString = "${filestore_failed_transfers_reap.frequency_s:86400}000", initialDelay = 35000)
    public void failedTransfersReaperScheduler()
    {
        m_failedTransfersReaper.run();
    }

    /**
     * ClientFileServiceSyncJob.run catches and logs its own exceptions, so a failed sync does not
     * stop this timer.
     */
    @Scheduled(fixedDelayString = "${clientfileservice_sync_job.delay_s:3600}000", initialDelay = 40000)
    public void cfsSyncJobScheduler()
    {
        m_cfsSyncJob.run();
    }

    @Scheduled(fixedDelayString = "${filestore_empty_folders_reap.frequency_s:86400}000", initialDelay = 50000)
    public void emptyFoldersReaperScheduler()
    {
        m_emptyFoldersReaper.run();
    }
}
