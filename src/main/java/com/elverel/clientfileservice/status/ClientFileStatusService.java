/*
 * Hosts the file store status Thrift server for as long as the Spring bean lives. After
 * construction, run builds a ClientFileStatusServiceRunner on the configured status port and
 * starts its blocking serve loop on a new thread. On shutdown, cleanup stops that server and joins
 * the thread. startServer must follow run, because it uses the runner that run creates, and
 * stopServer needs both the runner and the thread.
 */
package com.elverel.clientfileservice.status;

import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.filestore.status.FileStoreStatusProcessor;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClientFileStatusService
{
    private static Logger s_logger = LoggerFactory.getLogger(ClientFileStatusService.class);

    private final FileStoreStatusProcessor m_fileStoreStatusProcessor;
    private final IFileStoreSettings m_fileStoreSettings;
    private Thread m_serverThread;
    private ClientFileStatusServiceRunner m_server;

    @Autowired
    public ClientFileStatusService(IFileStoreSettings fileStoreSettings,
                                   FileStoreStatusProcessor processor)
    {
        m_fileStoreSettings = fileStoreSettings;

        m_fileStoreStatusProcessor = processor;
    }

    @PostConstruct
    public void run() throws Exception
    {
        // The runner binds the port, so a bind failure reaches this catch and fails bean creation.
        try
        {
            m_server = new ClientFileStatusServiceRunner(m_fileStoreStatusProcessor, m_fileStoreSettings.getFileStoreStatusPort());

            startServer();
        }
        catch (TTransportException e)
        {
            String message =
                    "The client file status service encountered a problem initializing and will exit.";
            s_logger.error(message, e);
            throw new IllegalStateException(message, e);
        }
    }

    /**
     * Start the CFS Status service
     */
    public void startServer()
    {
        try
        {
            s_logger.info("Starting CFS status service");
            // serve blocks until the server is stopped, so it gets its own thread and bean
            // creation can finish.
            m_serverThread = new Thread(() -> m_server.run());
            m_serverThread.start();
        }
        catch (Exception e)
        {
            String message = "Error starting CFS";
            s_logger.error(message, e);
            throw new IllegalStateException(message, e);
        }
    }

    public void stopServer()
    {
        try
        {
            // The runner's stop waits until the server is serving before stopping it, and join
            // then waits for serve to return, so shutdown blocks until the loop ends; errors are
            // only logged, so bean destruction goes on.
            m_server.stop();
            m_serverThread.join();
            s_logger.info("Status Service is stopped");
        }
        catch (Exception e)
        {
            // this really shouldn't happen. If it does, log an error
            s_logger.error("Error stopping file server: ", e);
        }
    }

    @PreDestroy
    private void cleanup()
    {
        stopServer();
    }
}
