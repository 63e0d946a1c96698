/*
 * Unit-tests ClientFileServiceSettings without Spring, reading values from a plain map through a
 * lookup function. Each test fills m_values and then reads getters.
 */
package com.elverel.clientfileservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elverel.tabadmin.configuration.CryptoProviderFactory;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.junit.Test;

public class ClientFileServiceSettingsTest {
    private final Map<String, String> m_values = new HashMap<>();
    /**
     * m_values::get returns null for unset keys. The tests put values after construction and
     * expect later getter calls to see them.
     */
    private final ClientFileServiceSettings m_settings = new ClientFileServiceSettings(m_values::get, null);

    @Test
    public void reapHoldoffBelowFiveMinutesIsRejected() {
        // 300000 ms is five minutes, the lowest value accepted. One millisecond less, 299999, must
        // throw.
        m_values.put(ClientFileServiceSettings.FILESTORE_REAP_HOLDOFF_INTERVAL, "300000");
        assertEquals(300000L, m_settings.getFolderReapHoldoffIntervalMilliSeconds());
        m_values.put(ClientFileServiceSettings.FILESTORE_REAP_HOLDOFF_INTERVAL, "299999");
        try {
            m_settings.getFolderReapHoldoffIntervalMilliSeconds();
            fail("A hold-off below five minutes was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void fileTypesAreNotTrimmedWhileWorkerHostsAre() {
        m_values.put(ClientFileServiceSettings.FILESTORE_FILE_TYPES, "extracts, workbooks");
        // The comma split keeps the leading space of " workbooks", while worker hosts are trimmed.
        // Unset worker hosts give an empty list, not null.
        assertEquals(Arrays.asList("extracts", " workbooks"), m_settings.getFileTypes());
        assertEquals(Collections.emptyList(), m_settings.getAllHosts());
        m_values.put(ClientFileServiceSettings.WORKER_HOSTS_CFG_STRING, " host1 , host2");
        assertEquals(Arrays.asList("host1", "host2"), m_settings.getAllHosts());
    }

    @Test
    public void localhostIsReplacedByTheMachineAddress() throws Exception {
        // "LocalHost" matches regardless of case and becomes the machine's IP address. Other names
        // are only lowercased.
        m_values.put("host", "LocalHost");
        assertEquals(InetAddress.getLocalHost().getHostAddress(), m_settings.getFileStoreHostName());
        m_values.put("host", "Node1.Example");
        assertEquals("node1.example", m_settings.getFileStoreHostName());
    }

    @Test
    public void passwordIsPlainEncryptedOrMissing() {
        // An unset password throws IllegalStateException rather than returning null.
        try {
            m_settings.getZookeeperPassword();
            fail("An unset password was accepted");
        } catch (IllegalStateException expected) {
        }
        m_values.put(ClientFileServiceSettings.ZK_FILESTORE_PASSWORD, "plain");
        assertEquals("plain", m_settings.getZookeeperPassword());

        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setPassword("key");
        m_values.put(CryptoProviderFactory.ENCRYPTION_PASSWORD_CONFIG_PARAM, "key");
        // A value wrapped in ENC(...) is decrypted with the key held in the encryption password
        // setting.
        m_values.put(ClientFileServiceSettings.ZK_FILESTORE_PASSWORD, "ENC(" + encryptor.encrypt("secret") + ")");
        assertEquals("secret", m_settings.getZookeeperPassword());
    }

    @Test
    public void zookeeperMutualTlsNeedsTheFlagAndACertificate() {
        // The flag alone is not enough; mutual TLS needs both the flag and a server certificate
        // setting.
        m_values.put("features.ZkMTLS", "true");
        assertFalse(m_settings.getFeatureZkMTLS());
        m_values.put("zookeeper.server.certificate", "server.pem");
        assertTrue(m_settings.getFeatureZkMTLS());
        m_values.put("features.ZkMTLS", "false");
        assertFalse(m_settings.getFeatureZkMTLS());
    }
}
