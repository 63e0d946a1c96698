package com.elverel.tabadmin.agent.util.configuration;

/**
 * Stand-in for the service framework's configuration interface: a setting by name.
 */
public interface IConfiguration {
    /**
     * @return the value of the named setting, or null when it is not set
     */
    String getProperty(String name);
}
