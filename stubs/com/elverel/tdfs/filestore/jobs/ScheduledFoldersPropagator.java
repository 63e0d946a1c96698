package com.elverel.tdfs.filestore.jobs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the file store library's background job of this name: it only logs that it ran.
 */
@Component
public class ScheduledFoldersPropagator {
    private static final Logger S_LOGGER = LoggerFactory.getLogger(ScheduledFoldersPropagator.class);

    public void periodicFileInfoPropagate() {
        S_LOGGER.info("ScheduledFoldersPropagator.periodicFileInfoPropagate ran");
    }
}
