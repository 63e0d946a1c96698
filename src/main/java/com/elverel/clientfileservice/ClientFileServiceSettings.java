/*
 * Supplies the file store's settings by reading named properties from the injected IConfiguration.
 * Most getters fetch and parse their property on every call, so a missing or malformed value fails
 * at call time, not at construction. Several getters return fixed class defaults instead of
 * configuration. Two values are mutable runtime state kept on the instance: the reap hold-off time
 * and the node state. Password getters go through decryptPassword, which uses a crypto provider
 * built from the same configuration in the constructor.
 */
package com.elverel.clientfileservice;

import com.google.common.base.Strings;
import com.tableau.crypto.util.IConfigurationCryptoProvider;
import com.tableau.utils.net.NetworkAddressProvider;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.CryptoProviderFactory;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component
public class ClientFileServiceSettings implements IFileStoreSettings {
    /**
     * Name returned unchanged by getZookeeperFileStoreRoot.
     */
    public static final String ZK_ROOT_NODE = "cfs";

    // Config values
    public static final String FILESTORE_EMPTY_FOLDERS_REPEAR_ENABLED_CONFIG_PARAM = "filestore.empty_folders_reaper.enabled";
    public static final String HA2_FILESTORE_ENABLED_CONFIG_PARAM = "ha2.filestore.enabled";
    public static final String ZK_CONN_STRING_CONFIG_PARAM = "coordinationservice.hosts";
    public static final String ZK_OPERATION_RETRY_LIMIT_CONFIG_PARAM = "coordinationservice.operationretrylimit";
    public static final String ZK_OPERATION_RETRY_DELAY_CONFIG_PARAM = "coordinationservice.operationretrydelay";
    public static final String ZK_CONNECTION_TIMEOUT_CONFIG_PARAM = "coordinationservice.operationtimeout";
    public static final String ZK_SESSION_TIMEOUT_CONFIG_PARAM = "coordinationservice.sessiontimeout";
    public static final String ZK_FILESTORE_USERNAME = "clientfileservice.zookeeper.username";
    public static final String ZK_FILESTORE_PASSWORD = "clientfileservice.zookeeper.password";

    public static final String FILESTORE_MAX_ENTRIES_IN_FILES_TO_FETCH = "filestore.maxentriesinfilestofetch";
    public static final String FILESTORE_TRANSFER_REPORT_INTERVAL = "filestore.transferreportintervalms";
    public static final String FILESTORE_REAP_HOLDOFF_INTERVAL = "filestore.reapholdoffms";
    /**
     * Lower bound enforced by getFolderReapHoldoffIntervalMilliSeconds: 300000 ms is 5 minutes,
     * and any smaller configured value throws.
     */
    public static final long FILESTORE_REAP_HOLDOFF_MINVAL = 300000L; // 5 minutes.
    public static final String FILESTORE_INUSE_REAP_HOLDOFF_INTERVAL = "filestore.inusereapholdoffms";
    public static final String FILESTORE_FILE_TYPES = "clientfileservice.filetypes";

    //intervals to wait before processing files
    public static final String FILESTORE_ALLFILE_HOLDOFF_INTERVAL = "filestore.allfileprocessingholdoffms";
    public static final String FILESTORE_SOMEFILE_HOLDOFF_INTERVAL = "filestore.somefileprocessingholdoffms";

    public static final String FILESTORE_REAP_EMPTY_FOLDERS_HOLDOFF_INTERVAL = "filestore.reapemptyfoldersholdoffms";
    public static final String FILESTORE_REAP_FAILED_TRANSFERS_HOLDOFF_INTERVAL = "filestore.reapfailedtransfersholdoffms";

    public static final String FILESTORE_MAX_SERVER_TIME_OFFSET = "filestore.maxservertimeoffsetms";
    public static final String FILESTORE_ORPHAN_HOST_REGISTRATION_REAP_INTERVAL = "filestore.orphanhostregistrationreapintervalms";

    public static final String FILESTORE_CLIENT_RANDOM_HOST_SELECTION_PARAM = "filestore.client.randomhostselectionenabled";

    public static final String FILESTORE_CLIENT_UPLOAD_CHUNKSIZE_PARAM = "filestore.client.uploadchunksize";
    public static final String FILESTORE_CLIENT_DOWNLOAD_CHUNKSIZE_PARAM = "filestore.client.downloadchunksize";

    /**
     * Returned by getPreferredUploadToHost, so that getter always yields null.
     */
    public static final String DEFAULT_FILESTORE_CLIENT_PREFERRED_UPLOAD_HOST = null;

    /**
     * The file handle cache getters below return these constants directly, so configuration cannot
     * change them.
     */
    public static final boolean DEFAULT_FILESTORE_FILEHANDLECACHE_ENABLED = false;
    public static final int DEFAULT_FILESTORE_FILEHANDLECACHE_MAX_HANDLES_PER_FILE = 2;
    public static final int DEFAULT_FILESTORE_FILEHANDLECACHE_MAX_FILES = 100;
    public static final long DEFAULT_FILESTORE_FILEHANDLECACHE_EXPIRATION_TIME = 300000; //5 min
    public static final long DEFAULT_FILESTORE_FILEHANDLECACHE_MAX_BORROW_WAIT_TIME = 1000; //1 sec


    /**
     * These four pool and timeout defaults are Integer.MAX_VALUE, the largest int value.
     */
    public static final int DEFAULT_FILESTORE_CLIENT_POOL_MAX_IDLE_PER_HOST = Integer.MAX_VALUE;
    public static final int DEFAULT_FILESTORE_CLIENT_POOL_MAX_TOTAL_PER_HOST = Integer.MAX_VALUE;
    public static final int DEFAULT_FILESTORE_CLIENT_POOL_MAX_TOTAL = Integer.MAX_VALUE;
    public static final int DEFAULT_FILESTORE_CLIENT_TIMEOUT_INMILLISEC = Integer.MAX_VALUE;

    // Workers host settings
    public static final String WORKER_HOSTS_CFG_STRING = "worker.hosts";

    public static final String STANDALONE_MODE = "mode.standalone.enabled";

    // Status client port timeout
    public static final int DEFAULT_STATUS_CLIENT_TIMEOUT_MS = 32000;

    private static final Logger S_LOGGER = LoggerFactory.getLogger(ClientFileServiceSettings.class);
    /**
     * Starts at 0 and is read and written atomically across threads; set simply overwrites, so the
     * last writer wins.
     */
    private final AtomicLong m_holdOffReapUntilTime = new AtomicLong();
    /**
     * Begins as ReadWrite and changes only through setNodeState.
     */
    private NodeState m_nodeState = NodeState.ReadWrite;

    private final IConfiguration m_settings;

    private final ServiceEnvironment m_serviceEnvironment;
    private final IConfigurationCryptoProvider m_cryptoProvider;

    @Autowired
    public ClientFileServiceSettings(IConfiguration settings, ServiceEnvironment serviceEnvironment) {
        m_settings = settings;
        m_serviceEnvironment = serviceEnvironment;
        // The crypto provider is derived once from the same configuration and later used only by
        // decryptPassword.
        m_cryptoProvider = CryptoProviderFactory.constructConfigurationCryptoProviderFromServiceConfiguration(settings);
    }

    public String getFileStoreRoot() {
        // The store root is the service environment's data directory, converted to a string.
        return m_serviceEnvironment.getDataDir().toString();
    }

    public String getZookeeperPassword() {
        return decryptPassword(ZK_FILESTORE_PASSWORD);
    }

    public String getZookeeperUser() {
        return m_settings.getProperty(ZK_FILESTORE_USERNAME);
    }

    @Override
    public String getFileStoreHostName() {
        // The host value is lowercased before the check, so "LocalHost" also matches and is
        // replaced by the local machine address, while "Node1" comes back as "node1". A missing
        // host property makes toLowerCase throw NullPointerException.
        String hostname = m_settings.getProperty("host").toLowerCase();
        if (hostname.equals("localhost")) {
            return new NetworkAddressProvider().getLocalMachineAddress();
        }
        return hostname;
    }

    @Override
    public int getFileStorePort() {
        // Integer.parseInt throws NumberFormatException when the property is missing or not a
        // decimal integer; the int getters below behave the same way.
        return Integer.parseInt(m_settings.getProperty("clientfileservice.port"));
    }

    @Override
    public int getFileStoreStatusPort() {
        return Integer.parseInt(m_settings.getProperty("clientfileservice.status.port"));
    }

    public String getZookeeperConnectionString() {
        return m_settings.getProperty(ZK_CONN_STRING_CONFIG_PARAM);
    }

    public int getZookeeperOperationRetryLimit() {
        return Integer.parseInt(m_settings.getProperty(ZK_OPERATION_RETRY_LIMIT_CONFIG_PARAM));
    }

    public int getZookeeperOperationRetryDelay() {
        return Integer.parseInt(m_settings.getProperty(ZK_OPERATION_RETRY_DELAY_CONFIG_PARAM));
    }

    public int getZookeeperConnectionTimeout() {
        return Integer.parseInt(m_settings.getProperty(ZK_CONNECTION_TIMEOUT_CONFIG_PARAM));
    }

    public int getZookeeperSessionTimeout() {
        return Integer.parseInt(m_settings.getProperty(ZK_SESSION_TIMEOUT_CONFIG_PARAM));
    }

    public int getMaxEntriesInFilesToFetch() {
        return Integer.parseInt(m_settings.getProperty(FILESTORE_MAX_ENTRIES_IN_FILES_TO_FETCH));
    }

    public int getFileTransferReportIntervalMilliSeconds() {
        return Integer.parseInt(m_settings.getProperty(FILESTORE_TRANSFER_REPORT_INTERVAL));
    }

    public long getFolderReapHoldoffIntervalMilliSeconds() {
        // Long.parseLong fails the same way on missing or non-numeric values. A value of 60000
        // passes parsing but is then rejected against the 300000 minimum, while 300000 itself is
        // returned.
        long reapHoldoffIntervalMilliSeconds = Long.parseLong(m_settings.getProperty(FILESTORE_REAP_HOLDOFF_INTERVAL));
        if (reapHoldoffIntervalMilliSeconds < FILESTORE_REAP_HOLDOFF_MINVAL) {
            throw new IllegalArgumentException("Config value " + FILESTORE_REAP_HOLDOFF_INTERVAL + " must be at least "
                + FILESTORE_REAP_HOLDOFF_MINVAL);
        }
        return reapHoldoffIntervalMilliSeconds;
    }

    public long getInUseFolderReapHoldoffIntervalMilliSeconds() {
        return Long.parseLong(m_settings.getProperty(FILESTORE_INUSE_REAP_HOLDOFF_INTERVAL));
    }

    public long getAllFileHoldOffIntervalMilliSeconds() {
        return Long.parseLong(m_settings.getProperty(FILESTORE_ALLFILE_HOLDOFF_INTERVAL));
    }

    public long getSomeFileHoldOffIntervalMilliSeconds() {
        return Long.parseLong(m_settings.getProperty(FILESTORE_SOMEFILE_HOLDOFF_INTERVAL));
    }

    public long getEmptyFoldersHoldOffIntervalMilliSeconds() {
        return Long.parseLong(m_settings.getProperty(FILESTORE_REAP_EMPTY_FOLDERS_HOLDOFF_INTERVAL));
    }

    public long getFailedTransfersHoldOffIntervalMilliSeconds() {
        return Long.parseLong(m_settings.getProperty(FILESTORE_REAP_FAILED_TRANSFERS_HOLDOFF_INTERVAL));
    }

    public long getOrphanHostRegistrationReapIntervalMilliSeconds() {
        return Long.parseLong(m_settings.getProperty(FILESTORE_ORPHAN_HOST_REGISTRATION_REAP_INTERVAL));
    }

    public long getMaxServerTimeOffset() {
        return Long.parseLong(m_settings.getProperty(FILESTORE_MAX_SERVER_TIME_OFFSET));
    }

    @Override
    public List<String> getFileTypes() {
        // The value is split on commas without trimming, so "a, b" gives "a" and " b", and an
        // empty value gives one empty entry. Arrays.asList returns a fixed-size list.
        return Arrays.asList(m_settings.getProperty(FILESTORE_FILE_TYPES).split(","));
    }

    public List<String> getAllHosts() {
        String workerHosts = m_settings.getProperty(WORKER_HOSTS_CFG_STRING);
        List<String> allHosts = new ArrayList<>();
        // A null or empty property yields an empty list rather than an error. Otherwise each
        // comma-separated entry is trimmed, so "h1, h2" gives "h1" and "h2". Entries between
        // doubled commas stay as empty strings, while trailing commas are dropped by split.
        if (!Strings.isNullOrEmpty(workerHosts)) {
            for (String host : workerHosts.split(",")) {
                allHosts.add(host.trim());
            }
        }
        return allHosts;
    }

    public long getHoldOffReapUntilTime() {
        long holdOff = m_holdOffReapUntilTime.get();
        // The identity hash in the log shows which settings instance was read when more than one
        // exists.
        S_LOGGER.debug("Getting hold off for {}: {}", System.identityHashCode(this), holdOff);
        return holdOff;
    }

    public void setHoldOffReapUntilTime(long holdOffReapUntilTime) {
        S_LOGGER.debug("Setting hold off for {}: {}", System.identityHashCode(this), holdOffReapUntilTime);
        m_holdOffReapUntilTime.set(holdOffReapUntilTime);
    }

    public NodeState getNodeState() {
        return m_nodeState;
    }

    public void setNodeState(NodeState nodeState) {
        m_nodeState = nodeState;
    }

    public boolean isEmptyFoldersReaperEnabled() {
        // parseBoolean is true only for "true" in any letter case, so a missing property means
        // disabled; the other boolean flags follow the same rule.
        return Boolean.parseBoolean(m_settings.getProperty(FILESTORE_EMPTY_FOLDERS_REPEAR_ENABLED_CONFIG_PARAM));
    }

    public boolean isHa2FileStoreEnabled() {
        return Boolean.parseBoolean(m_settings.getProperty(HA2_FILESTORE_ENABLED_CONFIG_PARAM));
    }

    @Override
    public boolean isStandaloneMode() {
        return Boolean.parseBoolean(m_settings.getProperty(STANDALONE_MODE));
    }

    public String getZookeeperFileStoreRoot() {
        return ZK_ROOT_NODE;
    }

    // Defaults, can override in subclasses if needed
    public int getClientPoolMaxIdlePerHost() {
        // Not read from configuration; subclasses can return a different limit.
        return DEFAULT_FILESTORE_CLIENT_POOL_MAX_IDLE_PER_HOST;
    }

    public int getClientPoolMaxTotalPerHost() {
        return DEFAULT_FILESTORE_CLIENT_POOL_MAX_TOTAL_PER_HOST;
    }

    public int getClientPoolMaxTotal() {
        return DEFAULT_FILESTORE_CLIENT_POOL_MAX_TOTAL;
    }

    public int getClientTimeoutInMilliSec() {
        return DEFAULT_FILESTORE_CLIENT_TIMEOUT_INMILLISEC;
    }

    public boolean isRandomHostSelectionEnabled() {
        return Boolean.parseBoolean(m_settings.getProperty(FILESTORE_CLIENT_RANDOM_HOST_SELECTION_PARAM));
    }

    public long getUploadChunkSizeInBytes() {
        return Long.parseLong(m_settings.getProperty(FILESTORE_CLIENT_UPLOAD_CHUNKSIZE_PARAM));
    }

    public long getDownloadChunkSizeInBytes() {
        return Long.parseLong(m_settings.getProperty(FILESTORE_CLIENT_DOWNLOAD_CHUNKSIZE_PARAM));
    }

    public String getPreferredUploadToHost() {
        return DEFAULT_FILESTORE_CLIENT_PREFERRED_UPLOAD_HOST;
    }

    public boolean isFileHandleCacheEnabled() {
        return DEFAULT_FILESTORE_FILEHANDLECACHE_ENABLED;
    }

    public int getMaxIdleHandlesPerFile() {
        return DEFAULT_FILESTORE_FILEHANDLECACHE_MAX_HANDLES_PER_FILE;
    }

    public int getMaxTotalHandles() {
        return DEFAULT_FILESTORE_FILEHANDLECACHE_MAX_FILES;
    }

    public long getMinEvictableIdleTimeMilliSec() {
        return DEFAULT_FILESTORE_FILEHANDLECACHE_EXPIRATION_TIME;
    }

    public long getMaxWaitOnBorrowInMilliSec() {
        return DEFAULT_FILESTORE_FILEHANDLECACHE_MAX_BORROW_WAIT_TIME;
    }

    public boolean getFeatureZkMTLS() {
        // mTLS is reported only when the feature flag parses as true and a server certificate
        // property is non-empty. Boolean.valueOf on a missing flag gives false.
        final boolean isCertPresent = !Strings.isNullOrEmpty(m_settings.getProperty("zookeeper.server.certificate"));
        return Boolean.valueOf(m_settings.getProperty("features.ZkMTLS")) && isCertPresent;
    }

    public String getZooKeeperClientKeystoreFilepath() {
        return m_settings.getProperty("zookeeper.client.keystore.filepath");
    }

    public String getZooKeeperClientKeystorePassword() {
        // Goes through decryptPassword, so an unset keystore password throws instead of returning
        // null.
        return decryptPassword("zookeeper.client.keystore.password");
    }

    public String getZooKeeperTruststoreFilepath() {
        return m_settings.getProperty("zookeeper.truststore.filepath");
    }

    public String getZooKeeperTruststorePassword() {
        return decryptPassword("zookeeper.truststore.password");
    }

    private String decryptPassword(final String propertyName) {
        final String encryptedProperty = m_settings.getProperty(propertyName);
        // Unlike the plain getters, a missing or empty password property fails fast with the
        // property name in the message.
        if (Strings.isNullOrEmpty(encryptedProperty)) {
            throw new IllegalStateException(propertyName + " was not set");
        }
        // Values the provider recognises as encrypted are decrypted and cast to String. Any other
        // value is returned as stored, so plain-text passwords still work.
        if (m_cryptoProvider.isEncryptedValue(encryptedProperty)) {
            S_LOGGER.debug("{} is encrypted. Decrypting...", propertyName);
            return (String) m_cryptoProvider.decryptValueIfNecessary(propertyName, encryptedProperty);
        } else {
            S_LOGGER.debug("{} is not encrypted.", propertyName);
            return encryptedProperty;
        }
    }
}
