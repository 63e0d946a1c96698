package com.elverel.clientfileservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elverel.tdfs.filestore.controller.ControllerService;
import com.elverel.tdfs.filestore.controller.PropagationDataManager;
import com.elverel.tdfs.filestore.status.endpoint.GlobalSyncStatus;
import com.elverel.tdfs.thrift.interfaces.filestore.FileStoreStatusService;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.curator.test.TestingServer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.zookeeper.CreateMode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Two instances on one ZooKeeper: the first syncs the folders that the second holds.
 */
public class ClientFileServiceSyncJobTest {
    private static TestingServer s_zooKeeper;
    private static Map<String, Object> s_firstSettings;
    private static Map<String, Object> s_secondSettings;
    private static AnnotationConfigApplicationContext s_first;
    private static AnnotationConfigApplicationContext s_second;
    private static ClientFileServiceSyncJob s_job;

    @BeforeClass
    public static void startTwoInstances() throws Exception {
        s_zooKeeper = new TestingServer();
        s_firstSettings = ClientFileServiceMainTest.settings(s_zooKeeper.getConnectString(), "127.0.0.1");
        // Distinct host addresses stop the first instance from taking the second for itself, since
        // forceSync skips hosts that match its own host name.
        s_secondSettings = ClientFileServiceMainTest.settings(s_zooKeeper.getConnectString(), "127.0.0.2");
        s_first = ClientFileServiceMain.start(s_firstSettings);
        s_second = ClientFileServiceMain.start(s_secondSettings);
        // Waiting for both file service ports makes sure each can answer folder requests before
        // any test runs.
        ClientFileServiceMainTest.awaitPort(ClientFileServiceMainTest.port(s_firstSettings, "clientfileservice.port"));
        ClientFileServiceMainTest.awaitPort(ClientFileServiceMainTest.port(s_secondSettings, "clientfileservice.port"));
        // The job comes from the first instance, so the first is always the one that pulls
        // folders.
        s_job = s_first.getBean(ClientFileServiceSyncJob.class);
    }

    @AfterClass
    public static void stopTwoInstances() throws IOException {
        s_first.close();
        s_second.close();
        s_zooKeeper.close();
    }

    private static Path folder(Map<String, Object> settings, String fileType, String folderId) {
        // This is the same fileType/folderId layout under the data folder that the file store
        // reads and writes.
        return Paths.get((String) settings.get(ClientFileServiceMain.DATA_DIR_CONFIG_PARAM), fileType, folderId);
    }

    private static Path write(Path file, String content) throws IOException {
        // createDirectories makes nested parents such as sub/ for "sub/b.txt".
        Files.createDirectories(file.getParent());
        return Files.write(file, content.getBytes());
    }

    @Test
    public void syncCopiesMissingFoldersKeepsSharedOnesAndStatusServiceReportsIt() throws Exception {
        write(folder(s_secondSettings, "extracts", "f1").resolve("a.txt"), "alpha");
        write(folder(s_secondSettings, "extracts", "f1").resolve("sub/b.txt"), "beta");
        write(folder(s_secondSettings, "workbooks", "shared").resolve("c.txt"), "remote");
        // "shared" already exists on the first host with different content, so sync must leave it
        // as it is.
        write(folder(s_firstSettings, "workbooks", "shared").resolve("c.txt"), "local");

        // The job is run directly instead of waiting for its schedule.
        s_job.run();

        Path synced = folder(s_firstSettings, "extracts", "f1");
        assertArrayEquals("alpha".getBytes(), Files.readAllBytes(synced.resolve("a.txt")));
        // This checks that the relative path "sub/b.txt" was rebuilt under the copied folder.
        assertArrayEquals("beta".getBytes(), Files.readAllBytes(synced.resolve("sub/b.txt")));
        assertArrayEquals("local".getBytes(),
                Files.readAllBytes(folder(s_firstSettings, "workbooks", "shared").resolve("c.txt")));

        int statusPort = ClientFileServiceMainTest.port(s_firstSettings, "clientfileservice.status.port");
        ClientFileServiceMainTest.awaitPort(statusPort);
        // The status port is queried over Thrift's binary protocol, and the exact JSON reply is
        // compared.
        try (TSocket socket = new TSocket("127.0.0.1", statusPort)) {
            socket.open();
            assertEquals("{\"syncTimestamp\":-1}",
                    new FileStoreStatusService.Client(new TBinaryProtocol(socket)).getSyncStatus());
        }
    }

    @Test
    public void standaloneAndReadOnlyHostsSyncNothingAndKeepTheStatus() throws Exception {
        write(folder(s_secondSettings, "extracts", "f2").resolve("a.txt"), "alpha");
        PropagationDataManager propagationDataManager = s_first.getBean(PropagationDataManager.class);
        GlobalSyncStatus status = new GlobalSyncStatus(42, 1, 1, 0);
        // A known status object is set here, and assertSame at the end proves that neither run
        // replaced it.
        propagationDataManager.setLatestSyncStatus(status);
        ClientFileServiceSettings settings = s_first.getBean(ClientFileServiceSettings.class);

        // s_firstSettings is the map behind the context's "overrides" property source, so the
        // running instance sees this change. finally removes it again so later tests are
        // unaffected.
        s_firstSettings.put(ClientFileServiceSettings.STANDALONE_MODE, "true");
        try {
            s_job.run();
        } finally {
            s_firstSettings.remove(ClientFileServiceSettings.STANDALONE_MODE);
        }
        // Any node state other than ReadWrite makes the host read-only. finally restores ReadWrite
        // for the other tests.
        settings.setNodeState(NodeState.ReadOnly);
        try {
            s_job.run();
        } finally {
            settings.setNodeState(NodeState.ReadWrite);
        }

        // f2 exists only on the second host and neither run copied it.
        assertFalse(Files.exists(folder(s_firstSettings, "extracts", "f2")));
        assertSame(status, propagationDataManager.getLatestSyncStatus());
    }

    @Test
    public void unreachableHostIsSkippedAndTheOthersStillSync() throws Exception {
        write(folder(s_secondSettings, "extracts", "f3").resolve("a.txt"), "alpha");
        String unreachable = "/cfs/127.0.0.3:1";
        // The node is ephemeral, so ZooKeeper removes it when that client's session ends.
        s_first.getBean(ControllerService.class).getClient().create()
                .withMode(CreateMode.EPHEMERAL).forPath(unreachable);

        s_job.run();

        // f3 still arrives from the second host, whatever order the hosts come in.
        assertTrue(Files.exists(folder(s_firstSettings, "extracts", "f3").resolve("a.txt")));
    }

    @Test
    public void folderSetsMergeAndLocalFoldersAreExcluded() throws Exception {
        Map<String, Set<String>> remoteFolders = new HashMap<>();
        // Null and empty sets add no key, as the empty-map check below shows.
        s_job.updateRemoteCFSFolderMap(remoteFolders, null, "extracts");
        s_job.updateRemoteCFSFolderMap(remoteFolders, new HashSet<>(), "extracts");
        assertEquals(Collections.emptyMap(), remoteFolders);
        s_job.updateRemoteCFSFolderMap(remoteFolders, new HashSet<>(Arrays.asList("a", "b")), "extracts");
        // Sets for the same file type are merged: {a, b} then {b, c} give {a, b, c}.
        s_job.updateRemoteCFSFolderMap(remoteFolders, new HashSet<>(Arrays.asList("b", "c")), "extracts");
        assertEquals(Collections.singletonMap("extracts", new HashSet<>(Arrays.asList("a", "b", "c"))),
                remoteFolders);

        // Folder "b" is made to exist locally under file type "local", so excludeLocalFiles
        // removes it from the set in place.
        Files.createDirectories(folder(s_firstSettings, "local", "b"));
        Set<String> folders = remoteFolders.get("extracts");
        s_job.excludeLocalFiles(folders, "local");
        assertEquals(new HashSet<>(Arrays.asList("a", "c")), folders);
        Set<String> none = new HashSet<>();
        // An empty set stays empty and raises no error.
        s_job.excludeLocalFiles(none, "local");
        assertTrue(none.isEmpty());
    }

    /**
     * The test passes only if a null set throws NullPointerException.
     */
    @Test(expected = NullPointerException.class)
    public void excludeLocalFilesRejectsANullSet() {
        s_job.excludeLocalFiles(null, "extracts");
    }
}
