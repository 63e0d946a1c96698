package com.elverel.clientfileservice;

import com.elverel.service.ServiceEnvironment;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.support.ResourcePropertySource;

/**
 * Starts the client file service from the shipped settings file. A -Dname=value system property
 * takes precedence over the file.
 */
public final class ClientFileServiceMain {
    public static final String SETTINGS_FILE = "classpath:clientfileservice.properties";
    public static final String DATA_DIR_CONFIG_PARAM = "clientfileservice.data.dir";

    private ClientFileServiceMain() {
    }

    public static void main(String[] args) throws IOException {
        // The shutdown hook closes the context on Ctrl-C, which runs the @PreDestroy cleanups.
        start(Collections.emptyMap()).registerShutdownHook();
    }

    /**
     * @param overrides settings that take precedence over the system properties and the file
     * @return the started context
     */
    public static AnnotationConfigApplicationContext start(Map<String, Object> overrides) throws IOException {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        MutablePropertySources sources = context.getEnvironment().getPropertySources();
        sources.addFirst(new MapPropertySource("overrides", overrides));
        sources.addAfter(StandardEnvironment.SYSTEM_PROPERTIES_PROPERTY_SOURCE_NAME,
                new ResourcePropertySource(SETTINGS_FILE));
        context.registerBean(ServiceEnvironment.class, () -> new ServiceEnvironment(
                Paths.get(context.getEnvironment().getRequiredProperty(DATA_DIR_CONFIG_PARAM))));
        // ClientFileServiceSpringConfig scans the file store packages; this scan adds the
        // service's own package, the config included.
        context.scan("com.elverel.clientfileservice");
        context.refresh();
        return context;
    }
}
