package app.settings;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.Consumer;

/**
 * Saves an exported file in the public Downloads folder, where the user can open or share it, and
 * has the media scanner list it. The file is written on a worker thread, so export returns at once.
 */
public class FileExporter {
    private static final String TAG = "FileExporter";

    private final Context context;

    public FileExporter(Activity activity) {
        context = activity.getApplicationContext();
    }

    /**
     * The writer fills and closes the stream. An existing file of the same name is replaced.
     */
    public void export(Consumer<FileOutputStream> writer, String fileName) {
        new Thread(() -> {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(dir, fileName);
            try {
                dir.mkdirs();
                writer.accept(new FileOutputStream(file));
            } catch (IOException ex) {
                Log.w(TAG, "Cannot write " + file, ex);
                return;
            }
            MediaScannerConnection.scanFile(context, new String[] { file.getPath() }, null, null);
        }).start();
    }
}
