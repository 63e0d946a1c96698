/*
 * Starts the client file service when Spring creates this component and stops it when the context
 * closes. init registers this host through the controller service, then builds a
 * ClientFileServerRunner on the configured port. It hands the runner to a new thread, because the
 * runner's run method blocks while it serves. stopServer undoes this in order: pre-exit cleanup,
 * stopping the runner, then joining the thread. Startup failures become IllegalStateException, so
 * bean creation fails.
 */
package com.elverel.clientfileservice;

import com.elverel.tdfs.filestore.FileStoreServiceProcessor;
import com.elverel.tdfs.filestore.controller.ControllerService;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClientFileServer {

    private final IFileStoreSettings m_fileStoreSettings;
    private final FileStoreServiceProcessor m_fileStoreServiceProcessor;
    private final ControllerService m_controllerService;

    private static Logger s_logger = LoggerFactory.getLogger(ClientFileServer.class);
    private Thread m_serverThread;
    private ClientFileServerRunner m_server;

    @Autowired
    public ClientFileServer(IFileStoreSettings fileStoreSettings,
            FileStoreServiceProcessor fileStoreServiceProcessor, ControllerService controllerService) {
        m_fileStoreSettings = fileStoreSettings;
        m_fileStoreServiceProcessor = fileStoreServiceProcessor;
        m_controllerService = controllerService;
    }

    @PostConstruct
    public void init() {
        try {
            //register cfs host in ZK
            m_controllerService.registerFileStoreHost(m_fileStoreSettings);

            // Create and start server.
            m_server = new ClientFileServerRunner(m_fileStoreServiceProcessor, m_fileStoreSettings.getFileStorePort());
            startServer();
        } catch (TTransportException e) {
            String message = "The client file service encountered a problem initializing and will exit.";
            s_logger.error(message, e);
            m_controllerService.preExitCleanup();
            throw new IllegalStateException(message, e);
        } catch (InterruptedException e) {
            String message = "Failed to register CFS with Zookeeper";
            s_logger.error(message, e);
            throw new IllegalStateException(message, e);
        }
    }

    public void startServer() {
        try {
            s_logger.info("Starting CFS service");
            // Each call wraps the same runner in a new thread, and m_serverThread keeps only the
            // latest one for stopServer to join.
            m_serverThread = new Thread(m_server);
            m_serverThread.start();
        } catch (Exception e) {
            String message = "Error starting CFS";
            s_logger.error(message, e);
            throw new IllegalStateException(message, e);
        }
    }

    public void stopServer() {
        try {
            m_controllerService.preExitCleanup();
            // The runner must be stopped before the join, since run blocks inside serve until stop
            // is called; the runner's stop first spins until serving has begun.
            m_server.stop();
            m_serverThread.join();
        } catch (Exception e) {
            s_logger.error("Error stopping file server: ", e);
        }
    }

    @PreDestroy
    private void cleanup() {
        stopServer();
    }

}
