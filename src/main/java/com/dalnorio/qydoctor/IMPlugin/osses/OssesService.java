package com.dalnorio.qydoctor.IMPlugin.osses;

import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.dalnorio.qydoctor.IMPlugin.storage.Response;
import com.dalnorio.qydoctor.IMPlugin.storage.ResponseStatus;
import com.dalnorio.qydoctor.IMPlugin.storage.dto.ImFileOssPathDto;
import com.dalnorio.qydoctor.IMPlugin.util.ConstantUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Transfers IM files to and from the OSS file server.
 * Upload: POST of the raw file bytes to the destination URL, with the URL-encoded (UTF-8) file
 * name in the X-File-Name header. The server answers the stored file as JSON, e.g.
 * {"filePath":"im/1b2c.jpg","bucketType":"1"}.
 */
public class OssesService {

    private static final String TAG = "OssesService";

    // Header carrying the uploaded file name, read by the file server
    private static final String HEADER_FILE_NAME = "X-File-Name";

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Downloads remoteUrl into dir/fileName, creating dir. Answers SUCCESS or FAIL with the error,
     * both with the target file's Uri.
     */
    public static Response<Uri> getFileURI(String remoteUrl, String fileName, String dir) {
        File folder = new File(dir);
        File file = new File(folder, fileName);
        InputStream is = null;
        OutputStream os = null;
        try {
            if (!folder.exists()) {
                folder.mkdirs();
            }
            URLConnection connection = new URL(remoteUrl).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    return new Response<>(ResponseStatus.FAIL, "HTTP " + code, Uri.fromFile(file));
                }
            }
            is = connection.getInputStream();
            os = new FileOutputStream(file);
            copy(is, os);
            return new Response<>(ResponseStatus.SUCCESS, "下载成功", Uri.fromFile(file));
        } catch (Exception e) {
            Log.e(TAG, "getFileURI:error:" + e);
            // A partly written file is not kept
            file.delete();
            return new Response<>(ResponseStatus.FAIL, e.toString(), Uri.fromFile(file));
        } finally {
            closeQuietly(is);
            closeQuietly(os);
        }
    }

    /**
     * Uploads the file to destUrl and answers the stored path the server returns. Throws when the
     * file is missing, the transfer fails or the server answers an error.
     */
    public static ImFileOssPathDto uploadFile(String destUrl, File file) throws Exception {
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(file == null ? "file is null" : file.getPath());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(destUrl).openConnection();
        InputStream is = null;
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod(ConstantUtils.HTTP_POST);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(file.length());
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty(HEADER_FILE_NAME, URLEncoder.encode(file.getName(), "UTF-8"));
            OutputStream os = connection.getOutputStream();
            InputStream fis = new FileInputStream(file);
            try {
                copy(fis, os);
            } finally {
                closeQuietly(fis);
                os.close();
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_CREATED) {
                throw new IOException(ConstantUtils.HTTP_UPLOAD_FAILED + " HTTP " + code);
            }
            is = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(is, body);
            ImFileOssPathDto result = new Gson().fromJson(body.toString("UTF-8"), ImFileOssPathDto.class);
            if (result == null) {
                throw new IOException(ConstantUtils.HTTP_UPLOAD_FAILED + " empty answer");
            }
            return result;
        } finally {
            closeQuietly(is);
            connection.disconnect();
        }
    }

    private static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(TAG, "closeQuietly:error:" + e);
            }
        }
    }
}
