/*
 * Provides a Thrift file store handler. getFolderList asks the crawler, getFolderFiles returns
 * each regular file of a folder keyed by its relative path, and forceSync copies requested folders
 * that are missing locally from other registered hosts. Hosts are compared by host name alone, so
 * an instance with this host name on another port is skipped. Only transport errors skip a host;
 * any other TException ends the sync.
 */
package com.elverel.tdfs.filestore;

import com.elverel.tdfs.common.FileStoreHostInfo;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.filestore.crawlers.FileStoreCrawler;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.FileStoreService;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the file store library's service processor: lists the folders on disk and copies
 * missing folders, with their files, from the other registered hosts.
 */
@Component
public class FileStoreServiceProcessor extends FileStoreService.Processor<FileStoreService.Iface> {
    private static final Logger S_LOGGER = LoggerFactory.getLogger(FileStoreServiceProcessor.class);

    @Autowired
    public FileStoreServiceProcessor(IFileStoreSettings settings, HostLocator hostLocator,
            FileStoreCrawler fileStoreCrawler) {
        super(new Handler(settings, hostLocator, fileStoreCrawler));
    }

    private static class Handler implements FileStoreService.Iface {
        private final IFileStoreSettings m_settings;
        private final HostLocator m_hostLocator;
        private final FileStoreCrawler m_fileStoreCrawler;

        Handler(IFileStoreSettings settings, HostLocator hostLocator, FileStoreCrawler fileStoreCrawler) {
            m_settings = settings;
            m_hostLocator = hostLocator;
            m_fileStoreCrawler = fileStoreCrawler;
        }

        @Override
        public List<FolderInfo> getFolderList(String fileType) {
            return m_fileStoreCrawler.getAllFolderData(fileType);
        }

        @Override
        public Map<String, ByteBuffer> getFolderFiles(String fileType, String folderId) throws TException {
            Path folder = Paths.get(m_settings.getFileStoreRoot(), fileType, folderId);
            Map<String, ByteBuffer> files = new HashMap<>();
            try (Stream<Path> paths = Files.walk(folder)) {
                for (Path file : paths.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    files.put(folder.relativize(file).toString(), ByteBuffer.wrap(Files.readAllBytes(file)));
                }
            } catch (IOException e) {
                throw new TException("Could not read folder " + folder, e);
            }
            return files;
        }

        /**
         * Hosts that can't be reached are skipped; a folder that no reachable host holds stays
         * missing.
         */
        @Override
        public void forceSync(List<String> folderIds, String fileType) throws TException {
            Set<String> missing = new HashSet<>(folderIds);
            m_fileStoreCrawler.getAllFolderData(fileType).forEach(folder -> missing.remove(folder.folderId));
            List<FileStoreHostInfo> hosts;
            try {
                hosts = m_hostLocator.getHostList();
            } catch (Exception e) {
                throw new TException("Could not list the registered hosts", e);
            }
            for (FileStoreHostInfo host : hosts) {
                if (missing.isEmpty()) {
                    break;
                }
                if (host.getHostName().equals(m_settings.getFileStoreHostName())) {
                    continue;
                }
                try (FileStoreServiceProvider remote = new FileStoreServiceProvider(host.getFileStoreNodeInfo())) {
                    for (FolderInfo folder : remote.getFolderList(fileType)) {
                        if (missing.remove(folder.folderId)) {
                            copyFolder(remote.getFolderFiles(fileType, folder.folderId), fileType, folder.folderId);
                        }
                    }
                } catch (TTransportException e) {
                    S_LOGGER.warn("Could not reach host {}, skipping it", host.getHostName());
                }
            }
        }

        private void copyFolder(Map<String, ByteBuffer> files, String fileType, String folderId) throws TException {
            Path folder = Paths.get(m_settings.getFileStoreRoot(), fileType, folderId);
            try {
                Files.createDirectories(folder);
                for (Map.Entry<String, ByteBuffer> file : files.entrySet()) {
                    Path target = folder.resolve(file.getKey());
                    Files.createDirectories(target.getParent());
                    ByteBuffer content = file.getValue();
                    byte[] bytes = new byte[content.remaining()];
                    content.get(bytes);
                    Files.write(target, bytes);
                }
            } catch (IOException e) {
                throw new TException("Could not write folder " + folder, e);
            }
            S_LOGGER.info("Synced folder {}/{} with {} files", fileType, folderId, files.size());
        }
    }
}
