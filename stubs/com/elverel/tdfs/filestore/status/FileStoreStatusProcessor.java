package com.elverel.tdfs.filestore.status;

import com.elverel.tdfs.filestore.controller.PropagationDataManager;
import com.elverel.tdfs.thrift.interfaces.filestore.FileStoreStatusService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.thrift.TException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the file store library's status processor: answers with the latest sync status as
 * JSON.
 */
@Component
public class FileStoreStatusProcessor extends FileStoreStatusService.Processor<FileStoreStatusService.Iface> {
    @Autowired
    public FileStoreStatusProcessor(PropagationDataManager propagationDataManager, ObjectMapper objectMapper) {
        super(() -> {
            try {
                return objectMapper.writeValueAsString(propagationDataManager.getLatestSyncStatus());
            } catch (JsonProcessingException e) {
                throw new TException(e);
            }
        });
    }
}
