/*
 * Adds one file to the media store. The constructor opens a scanner connection on the AppContext
 * context, and startScan() connects it. The connect callback scans the given path with its MIME
 * type, and the completion callback disconnects.
 */
package de.melverel.xtransfer;

import android.media.MediaScannerConnection;
import android.net.Uri;

import app.AppContext;

/**
 * One scan per instance: startScan() connects, the connect callback scans the single path, and
 * completion disconnects.
 */
public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
  private MediaScannerConnection mConnection;
  private String sPath;
  private String sMimeType;

  public MediaScanner(String sPath, String sMimeType) {
    this.sPath = sPath;
    this.sMimeType = sMimeType;
    mConnection = new MediaScannerConnection(AppContext.getContext(), this);
  }

  /**
   * Scanning begins only later, in the asynchronous connect callback.
   */
  public void startScan() {
    mConnection.connect();
  }

  @Override
  public void onMediaScannerConnected() {
    mConnection.scanFile(sPath, sMimeType);
  }

  @Override
  public void onScanCompleted(String path, Uri uri) {
    mConnection.disconnect();
  }
}
