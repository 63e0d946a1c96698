package com.elverel.service;

import java.nio.file.Path;

/**
 * Stand-in for the service framework's environment: where the service keeps its data.
 */
public class ServiceEnvironment {
    private final Path m_dataDir;

    public ServiceEnvironment(Path dataDir) {
        m_dataDir = dataDir;
    }

    public Path getDataDir() {
        return m_dataDir;
    }
}
