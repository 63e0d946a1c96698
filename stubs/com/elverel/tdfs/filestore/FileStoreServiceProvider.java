package com.elverel.tdfs.filestore;

import com.elverel.tdfs.thrift.interfaces.filestore.FileStoreService;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderInfo;
import com.google.common.net.HostAndPort;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Stand-in for the file store library's client: one connection to one host's file store service.
 */
public class FileStoreServiceProvider implements AutoCloseable {
    private final TTransport m_transport;
    private final FileStoreService.Client m_client;

    /**
     * @throws TTransportException if the host can't be reached
     */
    public FileStoreServiceProvider(HostAndPort nodeInfo) throws TTransportException {
        m_transport = new TSocket(nodeInfo.getHost(), nodeInfo.getPort());
        m_transport.open();
        m_client = new FileStoreService.Client(new TBinaryProtocol(m_transport));
    }

    public List<FolderInfo> getFolderList(String fileType) throws TException {
        return m_client.getFolderList(fileType);
    }

    public void forceSync(List<String> folderIds, String fileType) throws TException {
        m_client.forceSync(folderIds, fileType);
    }

    public Map<String, ByteBuffer> getFolderFiles(String fileType, String folderId) throws TException {
        return m_client.getFolderFiles(fileType, folderId);
    }

    @Override
    public void close() {
        m_transport.close();
    }
}
