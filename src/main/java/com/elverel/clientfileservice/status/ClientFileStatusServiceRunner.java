package com.elverel.clientfileservice.status;

import com.elverel.tdfs.filestore.status.FileStoreStatusProcessor;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;

public class ClientFileStatusServiceRunner implements Runnable
{

    private int m_port;
    FileStoreStatusProcessor m_processor;
    private volatile TServer m_server;

    public ClientFileStatusServiceRunner(FileStoreStatusProcessor processor, int port) throws TTransportException
    {
        m_port = port;
        m_processor = processor;
        // The socket is opened here, so a port in use fails the start of the service.
        TServerTransport serverTransport = new TServerSocket(m_port);

        // With strictRead true, incoming binary messages must carry a version header.
        m_server = new TThreadPoolServer(
                new TThreadPoolServer.Args(serverTransport)
                        .processor(m_processor)
                        .inputProtocolFactory(new TBinaryProtocol.Factory(true, true)));
    }

    public void stop()
    {
        // Setting the field to null makes repeated stop calls do nothing.
        if (m_server != null)
        {
            // serve() clears a stop that comes before it, so this waits until it is serving.
            while (!m_server.isServing())
            {
                Thread.onSpinWait();
            }
            m_server.stop();
            m_server = null;
        }
    }

    @Override
    public void run()
    {
        // Blocks until stop() is called from another thread.
        m_server.serve();
    }
}
