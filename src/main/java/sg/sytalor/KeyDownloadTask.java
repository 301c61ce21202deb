/*
 * Holds only a callback interface, through which key bytes and a mode number would reach a
 * listener.
 */
package sg.sytalor;

/**
 * Key downloads for the encrypted HDB data. Nothing starts one yet; CarparksMapV2 listens for
 * their bytes.
 */
public class KeyDownloadTask {
    public interface OnEventListener {
        void onFinishDownloadKeyTask(byte[] downloadedBytes, int mode);
    }
}
