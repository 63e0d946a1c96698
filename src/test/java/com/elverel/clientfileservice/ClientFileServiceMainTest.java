/*
 * Runs the service end to end against an in-process ZooKeeper from Curator's TestingServer. The
 * tests check that both ports listen, that a node named /cfs/host:port exists only while the
 * context is open, and that failed starts surface an IllegalStateException cause. They also check
 * that the runners stop right after starting and that the nine scheduled tasks take their delays
 * from the settings. The helpers settings, port and awaitPort are static and package-visible so
 * ClientFileServiceSyncJobTest can start its instances the same way.
 */
package com.elverel.clientfileservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elverel.clientfileservice.status.ClientFileStatusServiceRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.scheduling.annotation.ScheduledAnnotationBeanPostProcessor;
import org.springframework.scheduling.config.FixedDelayTask;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.support.ScheduledMethodRunnable;

public class ClientFileServiceMainTest {

    /**
     * Settings for one instance: its host name, free ports, its own data folder and the given
     * ZooKeeper.
     */
    static Map<String, Object> settings(String connectString, String host) throws IOException {
        // These values are passed to ClientFileServiceMain.start as overrides, so they outrank
        // system properties and the settings file. Every value is a String because port() casts it
        // back.
        Map<String, Object> settings = new HashMap<>();
        settings.put("host", host);
        // Each port is found by freePort, which closes its probe socket before returning, so the
        // number is only known to be free at that moment.
        settings.put("clientfileservice.port", String.valueOf(freePort()));
        settings.put("clientfileservice.status.port", String.valueOf(freePort()));
        // Each call creates a new temporary folder, so two instances started from two calls never
        // share a data folder.
        settings.put(ClientFileServiceMain.DATA_DIR_CONFIG_PARAM, Files.createTempDirectory("cfs").toString());
        settings.put("coordinationservice.hosts", connectString);
        settings.put("coordinationservice.operationtimeout", "1000");
        return settings;
    }

    static int port(Map<String, Object> settings, String name) {
        // This throws ClassCastException if the value is not a String; settings() stores only
        // strings.
        return Integer.parseInt((String) settings.get(name));
    }

    /**
     * Fails unless something listens on the port within ten seconds.
     */
    static void awaitPort(int port) throws InterruptedException {
        // There are 100 attempts with a 100 ms sleep after each refused connect, which gives about
        // ten seconds in all.
        for (int attempt = 0; attempt < 100; attempt++) {
            // A successful connect proves a listener is there, and try-with-resources closes the
            // probe at once.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        fail("Nothing listens on port " + port);
    }

    private static int freePort() throws IOException {
        // Binding port 0 lets the operating system pick an unused port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void startServesBothPortsAndRegistersHostUntilClosed() throws Exception {
        // Both resources close at the end of the try, the client first. The Curator client only
        // inspects nodes from outside the service.
        try (TestingServer zooKeeper = new TestingServer();
                CuratorFramework client = CuratorFrameworkFactory.newClient(zooKeeper.getConnectString(),
                        new RetryOneTime(100))) {
            client.start();
            Map<String, Object> settings = settings(zooKeeper.getConnectString(), "127.0.0.1");
            String node = "/cfs/127.0.0.1:" + port(settings, "clientfileservice.port");

            try (AnnotationConfigApplicationContext context = ClientFileServiceMain.start(settings)) {
                awaitPort(port(settings, "clientfileservice.port"));
                awaitPort(port(settings, "clientfileservice.status.port"));
                // checkExists returns null when the node is absent.
                assertNotNull(client.checkExists().forPath(node));
            }
            assertNull(client.checkExists().forPath(node));
        }
    }

    @Test
    public void startFailsWithRegistrationErrorWithoutZooKeeper() throws Exception {
        try {
            // Nothing listens on the freshly freed port, so the service cannot reach ZooKeeper.
            // close runs only if start unexpectedly succeeds.
            ClientFileServiceMain.start(settings("127.0.0.1:" + freePort(), "127.0.0.1")).close();
            // fail throws AssertionError, which is an Error, not an Exception, so the catch below
            // does not swallow it.
            fail("The service started without ZooKeeper");
        } catch (Exception e) {
            Throwable cause = e;
            // This walks the cause chain to the first IllegalStateException. If the chain holds
            // none, cause becomes null and getCause throws NullPointerException, which fails the
            // test.
            while (!(cause instanceof IllegalStateException)) {
                cause = cause.getCause();
            }
            assertTrue(cause.getMessage(), cause.getMessage().startsWith("Could not connect to ZooKeeper"));
        }
    }

    @Test
    public void startFailsAndUnregistersHostWhenAPortIsInUse() throws Exception {
        try (TestingServer zooKeeper = new TestingServer();
                CuratorFramework client = CuratorFrameworkFactory.newClient(zooKeeper.getConnectString(),
                        new RetryOneTime(100))) {
            client.start();
            // Each port is tried in turn with fresh settings, so each start gets its own ports and
            // data folder.
            for (String portName : new String[] {"clientfileservice.port", "clientfileservice.status.port"}) {
                Map<String, Object> settings = settings(zooKeeper.getConnectString(), "127.0.0.1");
                // Holding the chosen port bound here makes the service's bind on it fail.
                try (ServerSocket taken = new ServerSocket(port(settings, portName))) {
                    ClientFileServiceMain.start(settings).close();
                    fail("The service started with " + portName + " in use");
                } catch (Exception e) {
                    Throwable cause = e;
                    while (!(cause instanceof IllegalStateException)) {
                        cause = cause.getCause();
                    }
                    assertTrue(cause.getMessage(), cause.getMessage().contains("encountered a problem initializing"));
                }
                // The registration node must be gone even when the status port was the one in use.
                assertNull(client.checkExists().forPath("/cfs/127.0.0.1:" + port(settings, "clientfileservice.port")));
            }
        }
    }

    /**
     * The 10000 ms timeout fails the test if either join hangs.
     */
    @Test(timeout = 10000)
    public void serversStopRightAfterTheirStart() throws Exception {
        ClientFileServerRunner server = new ClientFileServerRunner(null, 0);
        Thread serverThread = new Thread(server);
        // stop is called right after Thread.start, so run may not have begun yet; join returns
        // only if the runner ends regardless of that order.
        serverThread.start();
        server.stop();
        serverThread.join();
        ClientFileStatusServiceRunner statusServer = new ClientFileStatusServiceRunner(null, 0);
        Thread statusServerThread = new Thread(statusServer);
        statusServerThread.start();
        statusServer.stop();
        statusServerThread.join();
    }

    @Test
    public void schedulerTakesTheDelaysOfItsNineTasksFromTheSettings() throws Exception {
        // Each pair gives a setting name and the @Scheduled method name it must drive.
        String[][] delays = {
                {"filestore_scheduled_folder_propagator.delay_s", "scheduledFoldersPropagatorScheduler"},
                {"filestore_folders_reconciliation.delay_s", "foldersReconciliationScheduler"},
                {"filestore_deleted_folders_reap.delay_s", "deletedFoldersReaperScheduler"},
                {"filestore_missing_folder_fetch.delay_s", "missingFoldersFetcherScheduler"},
                {"filestore_scheduled_folder_fetch.delay_s", "scheduledFoldersFetcherScheduler"},
                {"filestore_scheduled_internal_folder_fetch.delay_s", "scheduledInternalFoldersFetcherScheduler"},
                {"filestore_failed_transfers_reap.frequency_s", "failedTransfersReaperScheduler"},
                {"clientfileservice_sync_job.delay_s", "cfsSyncJobScheduler"},
                {"filestore_empty_folders_reap.frequency_s", "emptyFoldersReaperScheduler"}};
        try (TestingServer zooKeeper = new TestingServer()) {
            Map<String, Object> settings = settings(zooKeeper.getConnectString(), "127.0.0.1");
            Map<String, Long> expected = new HashMap<>();
            for (int i = 0; i < delays.length; i++) {
                // Distinct values reveal any swapped mapping. For example, i = 0 sets "101"
                // seconds and expects 101000 ms.
                settings.put(delays[i][0], String.valueOf(101 + i));
                expected.put(delays[i][1], (101L + i) * 1000);
            }
            try (AnnotationConfigApplicationContext context = ClientFileServiceMain.start(settings)) {
                Map<String, Long> scheduled = new HashMap<>();
                for (ScheduledTask task : context.getBean(ScheduledAnnotationBeanPostProcessor.class)
                        .getScheduledTasks()) {
                    // Each task is cast to FixedDelayTask, so a cron or fixed-rate task would
                    // throw ClassCastException here, even for the *.frequency_s settings.
                    FixedDelayTask fixedDelay = (FixedDelayTask) task.getTask();
                    scheduled.put(((ScheduledMethodRunnable) fixedDelay.getRunnable()).getMethod().getName(),
                            fixedDelay.getInterval());
                }
                // Comparing whole maps also fails on an extra or missing scheduled method.
                assertEquals(expected, scheduled);
            }
        }
    }
}
