package app.audio;

// Receives the share of an update download written so far, from 0 to 1.
public interface DownloadProgress {
    void onProgress(double fraction);
}
