package com.elverel.tdfs.filestore.crawlers;

import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the file store library's crawler: the folders on disk under
 * &lt;file store root&gt;/&lt;fileType&gt;/.
 */
@Component
public class FileStoreCrawler {
    private final IFileStoreSettings m_settings;

    @Autowired
    public FileStoreCrawler(IFileStoreSettings settings) {
        m_settings = settings;
    }

    /**
     * @return one entry for each folder of the file type, none when its folder doesn't exist
     */
    public List<FolderInfo> getAllFolderData(String fileType) {
        Path typeDir = Paths.get(m_settings.getFileStoreRoot(), fileType);
        if (!Files.isDirectory(typeDir)) {
            return Collections.emptyList();
        }
        try (Stream<Path> entries = Files.list(typeDir)) {
            return entries.filter(Files::isDirectory)
                    .map(folder -> new FolderInfo(folder.getFileName().toString()))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
