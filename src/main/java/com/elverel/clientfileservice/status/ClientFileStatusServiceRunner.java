package com.elverel.clientfileservice.status;

import com.elverel.tdfs.filestore.status.FileStoreStatusProcessor;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientFileStatusServiceRunner implements Runnable
{

    private static Logger s_logger = LoggerFactory.getLogger(ClientFileStatusServiceRunner.class);

    private int m_port;
    FileStoreStatusProcessor m_processor;
    private TServer m_server;

    public ClientFileStatusServiceRunner(FileStoreStatusProcessor processor, int port) throws TTransportException
    {
        m_port = port;
        m_processor = processor;
    }

    public void stop()
    {
        // Setting the field to null makes repeated stop calls do nothing.
        if (m_server != null)
        {
            m_server.stop();
            m_server = null;
        }
    }

    @Override
    public void run()
    {
        try
        {
            // The socket is opened here, on the serving thread, not in the constructor; the
            // constructor only stores the port.
            TServerTransport serverTransport = new TServerSocket(m_port);

            // With strictRead true, incoming binary messages must carry a version header.
            m_server = new TThreadPoolServer(
                    new TThreadPoolServer.Args(serverTransport)
                            .processor(m_processor)
                            .inputProtocolFactory(new TBinaryProtocol.Factory(true, true)));

            // Blocks until stop() is called from another thread.
            m_server.serve();
        }
        catch (TException e)
        {
            String message = "Encountered a problem with the CFS status thrift service";
            s_logger.error(message, e);
            // Thrown on the server thread, this ends that thread; nothing passes it back to the
            // code that started the service.
            throw new IllegalStateException(message, e);
        }
    }
}
