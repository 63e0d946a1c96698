// Stand-in for the file store library's Thrift interface: only the types and calls that the
// client file service and the stand-ins beside this file use. Compiled at build time.
namespace java com.elverel.tdfs.thrift.interfaces.filestore

enum NodeState {
    ReadWrite = 1,
    ReadOnly = 2
}

struct FolderInfo {
    1: string folderId
}

service FileStoreService {
    list<FolderInfo> getFolderList(1: string fileType),
    // Copies the listed folders that are missing here from another registered host.
    void forceSync(1: list<string> folderIds, 2: string fileType),
    // The files of one folder, keyed by their path inside the folder.
    map<string, binary> getFolderFiles(1: string fileType, 2: string folderId)
}

service FileStoreStatusService {
    // The latest sync status as JSON.
    string getSyncStatus()
}
