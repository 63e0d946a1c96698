/*
 * Spring configuration for the client file service: it scans shared file store and agent packages
 * for components and enables scheduled tasks. The scan skips three classes matched by regex, so
 * this scan never registers them. Its own beans are a Jackson ObjectMapper, a NodeInfoProvider, a
 * znode layout, and the IConfiguration. That IConfiguration wraps the Spring Environment;
 * ClientFileServiceSettings and the layout bean read their properties through it.
 */
package com.elverel.clientfileservice;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.configuration.SpringEnvironmentConfigurationFacade;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The exclude patterns are regular expressions tested against fully qualified class names, and
 * each unescaped dot matches any character.
 */
@Configuration
@EnableScheduling
@ComponentScan(basePackages = {
        "com.elverel.tdfs.common",
        "com.elverel.tdfs.filestore",
        "com.elverel.tabadmin.agent.util",
        "com.elverel.tabadmin.agent.zookeeper",
        "com.elverel.tabadmin.service.state"},
        excludeFilters = @ComponentScan.Filter(
                type = FilterType.REGEX, pattern = {"com.elverel.tdfs.common.FileStoreSettings",
                                                    "com.elverel.tdfs.filestore.status.StatusService",
                                                    "com.elverel.tdfs.filestore.FileStoreServer"}
        )
)
public class ClientFileServiceSpringConfig {
    @Autowired
    private ServiceEnvironment m_serviceEnvironment;

    /**
     * This allows a bean to instantiate an ObjectMapper with our desired configuration..
     *
     * @return an ObjectMapper configured to our needs
     */
    @Bean
    public ObjectMapper objectMapper() {
        final ObjectMapper rval = new ObjectMapper();
        // Serialization leaves out properties whose values equal their defaults, such as null,
        // zero or false.
        rval.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
        // Alphabetical property order keeps the JSON output in a stable order.
        rval.enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY);
        // Prevents rejection of unknown properties by the deserializer.
        rval.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return rval;
    }

    @Bean
    public NodeInfoProvider nodeInfoProvider(ServiceEnvironment environment) {
        // Built from the ServiceEnvironment bean, which is passed in as a parameter rather than
        // taken from the autowired field.
        return new NodeInfoProvider(environment);
    }

    @Bean
    public TabadminZNodeLayout tabadminZNodeLayout(final IConfiguration configuration,
                                                   final NodeInfoProvider nodeInfoProvider) {
        // Depends on the IConfiguration bean from getConfig and the NodeInfoProvider bean, so
        // Spring creates both of those first.
        return new TabadminZNodeLayout(configuration, nodeInfoProvider);
    }

    @Bean
    public IConfiguration getConfig(final Environment environment) {
        // Ignore nested placeholders that cannot be resolved instead of failing.
        if (environment instanceof ConfigurableEnvironment) {
            final ConfigurableEnvironment configurableEnv = (ConfigurableEnvironment) environment;
            // Only a ConfigurableEnvironment offers this switch; any other Environment is wrapped
            // as it is.
            configurableEnv.setIgnoreUnresolvableNestedPlaceholders(true);
        }
        return new SpringEnvironmentConfigurationFacade(environment);
    }
}
