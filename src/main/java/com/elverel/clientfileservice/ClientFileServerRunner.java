package com.elverel.clientfileservice;

import com.elverel.tdfs.filestore.FileStoreServiceProcessor;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * The constructor opens the socket; run() serves on whichever thread calls it. The call blocks until
 * stop() is called from another thread.
 */
public class ClientFileServerRunner implements Runnable {

    private int m_port;

    FileStoreServiceProcessor m_processor;
    private volatile TServer m_server;

    /**
     * The port is bound here, so bind errors surface on the thread that starts the service.
     */
    public ClientFileServerRunner(FileStoreServiceProcessor processor, int port) throws TTransportException {
        m_port = port;
        m_processor = processor;
        TServerTransport serverTransport = new TServerSocket(m_port);
        m_server = new TThreadPoolServer(new TThreadPoolServer.Args(serverTransport)
                .processor(m_processor).inputProtocolFactory(new TBinaryProtocol.Factory(true, true)));
    }

    /**
     * This waits until run() is serving, as serve() clears a stop that comes before it. Repeated
     * calls are no-ops.
     */
    public void stop() {
        if (m_server != null) {
            while (!m_server.isServing()) {
                Thread.onSpinWait();
            }
            m_server.stop();
            m_server = null;
        }
    }

    @Override
    public void run() {
        m_server.serve();
    }
}
