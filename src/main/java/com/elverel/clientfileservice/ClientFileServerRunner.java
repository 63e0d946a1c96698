package com.elverel.clientfileservice;

import com.elverel.tdfs.filestore.FileStoreServiceProcessor;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This opens the socket and serves on whichever thread calls run(). The call blocks until stop()
 * is called from another thread.
 */
public class ClientFileServerRunner implements Runnable {

    private static Logger s_logger = LoggerFactory.getLogger(ClientFileServerRunner.class);
    private int m_port;

    FileStoreServiceProcessor m_processor;
    private TServer m_server;

    /**
     * Only stores the arguments. The port is bound in run(), so bind errors surface on the server
     * thread, not here.
     */
    public ClientFileServerRunner(FileStoreServiceProcessor processor, int port) throws TTransportException {
        m_port = port;
        m_processor = processor;
    }

    /**
     * This does nothing if run() has not created the server yet or it was already stopped.
     * Repeated calls are no-ops.
     */
    public void stop() {
        if (m_server != null) {
            m_server.stop();
            m_server = null;
        }
    }

    @Override
    public void run() {
        try {
            TServerTransport serverTransport = new TServerSocket(m_port);
            m_server = new TThreadPoolServer(new TThreadPoolServer.Args(serverTransport)
                    .processor(m_processor).inputProtocolFactory(new TBinaryProtocol.Factory(true, true)));
            m_server.serve();
        } catch (TException e) {
            String message = "Encountered a problem with the CFS thrift service";
            s_logger.error(message, e);
            // This ends the server thread only. It does not reach the caller that started it.
            throw new IllegalStateException(message, e);
        }
    }
}
