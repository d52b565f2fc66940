package de.melverel.xtransfer;

import android.media.MediaScannerConnection;
import android.net.Uri;

import wtg.Context;

/**
 * One scan per instance: scan() connects, the connect callback scans the single path, and
 * completion disconnects.
 */
public class MediaScannerWrapper implements MediaScannerConnection.MediaScannerConnectionClient {
  private MediaScannerConnection mConnection;
  private String sPath;
  private String sMimeType;

  public MediaScannerWrapper(String sPath, String sMimeType) {
    this.sPath = sPath;
    this.sMimeType = sMimeType;
    mConnection = new MediaScannerConnection(Context.get(), this);
  }

  public void scan() {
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
