package de.melverel.xtransfer;

import java.util.ArrayList;

/**
 * The backup folder, and the MMS keys ("m_id-date") recorded by the MMS export and checked by the
 * MMS import.
 */
public class SharedStorage {
    public static String storageDirectory = Constants.BACKUP_FILES_FOLDER_PATH;
    public static ArrayList<String> sharedFilePaths = new ArrayList<String>();
}
