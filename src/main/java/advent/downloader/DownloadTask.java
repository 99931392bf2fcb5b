/*
 * run connects, rejects error statuses and streams the body into the target file. It reports in a
 * fixed order: register once the file is open, update on each change of whole percent, and
 * complete after the file is closed. On any IOException it sends only onException. All callbacks
 * run on this thread.
 */
package advent.downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one link to its file on its own thread. The listener hears of the start, of each new
 * percent, of the end, and of any failure instead.
 */
public class DownloadTask extends Thread {

    public interface DownloadTaskListener {
        void onDownloadRegister(FBData datainfo);

        void onDownloadUpdate(FBData datainfo);

        void onDownloadComplete(FBData datainfo);

        void onException(Exception e);
    }

    private final FBData data;
    private final DownloadTaskListener listener;

    public DownloadTask(FBData data, DownloadTaskListener listener) {
        this.data = data;
        this.listener = listener;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(data.link).openConnection();
            // Checked before the file is opened, so a 404 leaves no file and no register call,
            // only onException with this message.
            if (connection.getResponseCode() >= 300)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + data.link);
            // This is -1 when the server sends no length; then no updates are sent, only
            // completion.
            long total = connection.getContentLengthLong();
            File file = new File(data.filepath);
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                listener.onDownloadRegister(data);
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Whole percent: with total 100000, the first 8192 bytes give 819200 / 100000
                    // = 8, which differs from 0, so progress becomes 8 and one update goes out.
                    if (total > 0 && done * 100 / total != data.progress) {
                        data.progress = (int) (done * 100 / total);
                        listener.onDownloadUpdate(data);
                    }
                }
            }
            // Set after the streams are closed, so the file is at full length when completion is
            // reported.
            data.progress = 100;
            listener.onDownloadComplete(data);
        } catch (IOException e) {
            listener.onException(e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
