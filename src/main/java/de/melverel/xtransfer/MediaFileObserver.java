/*
 * Watches a set of directories for files that are written, moved in, moved out or deleted, and
 * reports the full path of each change to the native engine. The outer observer is registered on
 * an empty path and only manages a list of per-directory SingleFileObserver children, which do the
 * actual reporting. Paths must be added with addWatchedPaths before startWatching. stopWatching
 * drops both the children and the path list, so paths must be added again after a stop. The lists
 * and the last reported file name are static, so every instance shares them.
 */
package de.melverel.xtransfer;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import timber.log.Timber;

import wtg.common.EngineExport;

public class MediaFileObserver extends FileObserver {

  public static List<SingleFileObserver> singleFileObserver;
  public static List<String> sFilePaths;

  int nFileObservationType = FileObserver.MOVED_TO | FileObserver.MOVED_FROM |
      FileObserver.CLOSE_WRITE | FileObserver.DELETE;

  static String sPreviousFilePath = "";
  static String sVideoFilePath = "temp_video";
  static int nTimeout = 500;
  String TAG = MediaFileObserver.class.getName();
  public MediaFileObserver() {
    super("");
    // Clears any children and paths left by an earlier instance, since they are static. The path
    // list is then recreated empty.
    stopWatching();
    sFilePaths = new ArrayList<String>();
  }

  public void addWatchedPaths(List<String> paths) {
    if (sFilePaths != null) {
      sFilePaths.addAll(paths);
    }
    else {
      Timber.e("sFilePaths is null");
    }
  }

  @Override
  public void startWatching() {
    if (sFilePaths == null) {
      return;
    }

    singleFileObserver = new ArrayList<SingleFileObserver>();

    // Removing duplicates through a set keeps one child per directory, so a single change is not
    // reported twice. The set does not keep the original order of the paths.
    HashSet<String> tempSet = new HashSet<>(sFilePaths);
    sFilePaths.clear();
    sFilePaths.addAll(tempSet);

    for (int i = 0; i < sFilePaths.size(); i++) {
      singleFileObserver.add(new SingleFileObserver(sFilePaths.get(i), nFileObservationType));
    }
    for (int i = 0; i < singleFileObserver.size(); i++) {
      singleFileObserver.get(i).startWatching();
    }
  }

  @Override
  public void stopWatching() {
    int i = 0;
    while (singleFileObserver != null && i < singleFileObserver.size()) {
      singleFileObserver.get(i).stopWatching();
      i++;
    }
    if (singleFileObserver != null) {
      singleFileObserver.clear();
      singleFileObserver = null;
    }
    if (sFilePaths != null) {
      sFilePaths.clear();
      sFilePaths = null;
    }
  }

  @Override
  public void onEvent(int event, String path) {
    Log.e(TAG, "MediaFileObserver - onEvent - " + event);
  }

  private class SingleFileObserver extends FileObserver {

    private String sFileParentDirectory;

    public SingleFileObserver(String sFileParentDirectory, int nFileObservationType) {
      super(sFileParentDirectory, nFileObservationType);
      this.sFileParentDirectory = sFileParentDirectory;
    }

    @Override
    public void onEvent(int event, String path) {
      if (event == FileObserver.CLOSE_WRITE) {
        // A CLOSE_WRITE whose name equals the last reported name is ignored. That name is shared
        // across all watched directories.
        if (!sPreviousFilePath.equals(path)) {
          // For names containing temp_video, this waits 500 ms and then reports the newest file in
          // the directory instead of the name from the event.
          if (path.contains(sVideoFilePath)) {
            try {
              Thread.sleep(nTimeout);
            }
            catch (Exception e) {
              Log.e("Exception", "Exception - " + e);
            }
            path = getLatestFilefromDir(sFileParentDirectory);
          }
          sPreviousFilePath = path;
          Log.e(TAG, "SingleFileObserver - File created - " + sFileParentDirectory
              + File.separator + path);
          EngineExport.WTG_xfer_on_file_created(sFileParentDirectory + File.separator + path);
        }
      }
      else if (event == FileObserver.MOVED_TO) {
        Log.e(TAG, "SingleFileObserver - File moved in - " + sFileParentDirectory
            + File.separator + path);
        EngineExport.WTG_xfer_on_file_created(sFileParentDirectory + File.separator + path);
      }
      else if (event == FileObserver.DELETE || event == FileObserver.MOVED_FROM) {
        Log.e(TAG, "SingleFileObserver - File deleted or moved out - " + sFileParentDirectory
            + File.separator + path);
        EngineExport.WTG_xfer_on_file_deleted(sFileParentDirectory + File.separator + path);

      }

    }
  }

  /**
   * Returns the name, without its directory, of the most recently modified entry in the directory.
   * On ties it keeps the first entry found, and it returns null if the listing is empty or fails.
   * Example: a.mp4 modified at 100 and b.mp4 modified at 200 give b.mp4.
   */
  private static String getLatestFilefromDir(String sDirPath) {
    File oDir = new File(sDirPath);
    File[] aFiles = oDir.listFiles();
    if (aFiles == null || aFiles.length == 0) {
      return null;
    }
    File oLastModifiedFile = aFiles[0];
    for (int i = 1; i < aFiles.length; i++) {
      if (oLastModifiedFile.lastModified() < aFiles[i].lastModified()) {
        oLastModifiedFile = aFiles[i];
      }
    }

    return oLastModifiedFile.toString()
        .substring(oLastModifiedFile.toString().lastIndexOf(File.separator) + 1);
  }

}
