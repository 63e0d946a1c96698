package com.elverel.tabadmin.configuration;

import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import org.springframework.core.env.Environment;

/**
 * Stand-in for the service framework's configuration facade: every setting is read through the
 * Spring Environment at each call.
 */
public class SpringEnvironmentConfigurationFacade implements IConfiguration {
    private final Environment m_environment;

    public SpringEnvironmentConfigurationFacade(Environment environment) {
        m_environment = environment;
    }

    @Override
    public String getProperty(String name) {
        return m_environment.getProperty(name);
    }
}
