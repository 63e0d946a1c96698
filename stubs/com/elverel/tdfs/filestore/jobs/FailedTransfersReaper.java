package com.elverel.tdfs.filestore.jobs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the file store library's background job of this name: it only logs that it ran.
 */
@Component
public class FailedTransfersReaper {
    private static final Logger S_LOGGER = LoggerFactory.getLogger(FailedTransfersReaper.class);

    public void run() {
        S_LOGGER.info("FailedTransfersReaper.run ran");
    }
}
