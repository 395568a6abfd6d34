package com.dalnorio.qydoctor.IMPlugin.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dalnorio.qydoctor.IMPlugin.core.CCPAppManager;

import org.apache.cordova.CordovaInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Local folders for IM files and helpers to open, create and measure them.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * The folders live under the app's external files dir, or its internal files dir when external
     * storage is not available, e.g. ".../files/IMessage/voice".
     */
    private static final String IMESSAGE_BASE = getBaseDir() + "/IMessage";
    public static final String IMESSAGE_VOICE = IMESSAGE_BASE + "/voice";
    public static final String IMESSAGE_IMAGE = IMESSAGE_BASE + "/image";
    public static final String IMESSAGE_IMAGE_THUMBNAILS = IMESSAGE_IMAGE + "/thumbnails";

    // AMR-NB payload bytes per frame type; each frame also has a 1-byte header
    private static final int[] AMR_FRAME_SIZES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0};
    private static final String AMR_HEADER = "#!AMR\n";
    private static final int AMR_FRAME_MS = 20;

    private static String getBaseDir() {
        Context context = CCPAppManager.getContext();
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /**
     * The file name's extension: "a.b.jpg" gives "jpg", a name without a dot gives "".
     */
    public static String getExtensionName(String filename) {
        if (filename != null && filename.length() > 0) {
            int dot = filename.lastIndexOf('.');
            if (dot > -1) {
                return filename.substring(dot + 1);
            }
        }
        return "";
    }

    /**
     * Creates the parent folders and the file. The File is returned even when creating failed,
     * so writing to it reports the error.
     */
    public static File createFile(String path) {
        File file = new File(path);
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            Log.e(TAG, "createFile:error:" + e);
        }
        return file;
    }

    /**
     * Opens a plain path, a file: URI or a content: URI (through the activity's ContentResolver).
     */
    public static InputStream getInputStreamFromUriString(String path, CordovaInterface cordova) throws IOException {
        if (path == null) {
            throw new FileNotFoundException("path is null");
        }
        if (path.startsWith("content:")) {
            InputStream is = cordova.getActivity().getContentResolver().openInputStream(Uri.parse(path));
            if (is == null) {
                throw new FileNotFoundException(path);
            }
            return is;
        }
        if (path.startsWith("file:")) {
            return new FileInputStream(Uri.parse(path).getPath());
        }
        return new FileInputStream(path);
    }

    /**
     * Length in whole seconds of an AMR-NB file, counted from its frames (20 ms each) and rounded
     * up, so any recording with a frame gives at least 1. A missing or invalid file gives 0.
     */
    public static int calculateVoiceTime(String path) {
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return 0;
        }
        byte[] data;
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            data = baos.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "calculateVoiceTime:error:" + e);
            return 0;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "calculateVoiceTime:error:" + e);
                }
            }
        }
        byte[] header = AMR_HEADER.getBytes(StandardCharsets.US_ASCII);
        if (data.length < header.length) {
            return 0;
        }
        for (int i = 0; i < header.length; i++) {
            if (data[i] != header[i]) {
                return 0;
            }
        }
        // A last frame cut short is not counted
        long frames = 0;
        int pos = header.length;
        while (pos < data.length) {
            int frameType = (data[pos] >> 3) & 0x0F;
            int frameSize = AMR_FRAME_SIZES[frameType] + 1;
            if (pos + frameSize > data.length) {
                break;
            }
            pos += frameSize;
            frames++;
        }
        long millis = frames * AMR_FRAME_MS;
        return (int) ((millis + 999) / 1000);
    }
}
