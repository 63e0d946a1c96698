package com.elverel.tdfs.filestore.jobs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the file store library's background job of this name: it only logs that it ran.
 */
@Component
public class ScheduledFoldersFetcher {
    private static final Logger S_LOGGER = LoggerFactory.getLogger(ScheduledFoldersFetcher.class);

    public void periodicFilesGet() {
        S_LOGGER.info("ScheduledFoldersFetcher.periodicFilesGet ran");
    }

    public void periodicInternalFilesGet() {
        S_LOGGER.info("ScheduledFoldersFetcher.periodicInternalFilesGet ran");
    }
}
