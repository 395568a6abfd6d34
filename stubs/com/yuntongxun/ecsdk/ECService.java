/* Stand-in for the IM SDK: the in-process IM service behind ECDevice and the managers (not part of the SDK's API). */
package com.yuntongxun.ecsdk;

import android.util.Log;

import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongConsumer;

/**
 * The in-process IM service. It keeps, as static state of the process, the connected user (one at
 * a time), the users' nicknames, what waits for users who are not connected, the server clock and a
 * file store. Every listener is answered on one background worker thread, "ECSDK".
 */
final class ECService {

    private static final String TAG = "ECSDK";

    /** Error codes of the answers. */
    static final int OK = 200;
    static final int BAD_REQUEST = 400;
    static final int NOT_LOGGED_IN = 401;
    static final int FORBIDDEN = 403;
    static final int NOT_FOUND = 404;
    static final int IO_FAILURE = 500;

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "ECSDK");
        thread.setDaemon(true);
        return thread;
    });

    private static final Object LOCK = new Object();
    private static boolean initialized;
    private static String connectedUser;
    private static OnChatReceiveListener chatListener;
    private static ECDevice.OnECDeviceConnectListener connectListener;
    private static final Map<String, String> NICK_NAMES = new HashMap<>();
    private static final Map<String, List<ECMessage>> WAITING_MESSAGES = new HashMap<>();
    private static final Map<String, List<ECGroupNoticeMessage>> WAITING_NOTICES = new HashMap<>();
    private static long lastServerTime;
    private static File storeDir;

    private ECService() {
    }

    /** What waited for a user until the login. */
    static final class Backlog {
        final List<ECMessage> messages;
        final List<ECGroupNoticeMessage> notices;

        Backlog(List<ECMessage> messages, List<ECGroupNoticeMessage> notices) {
            this.messages = messages;
            this.notices = notices;
        }
    }

    // ---- worker ----

    /** Runs the task on the worker thread; what it throws is logged. */
    static void post(Runnable task) {
        WORKER.execute(() -> safely(task));
    }

    /** Runs a listener call, logging what it throws so the caller goes on. */
    static void safely(Runnable call) {
        try {
            call.run();
        } catch (Throwable t) {
            Log.e(TAG, "listener failed: " + t, t);
        }
    }

    /** Sleeps on the calling thread (a simulated network delay). */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static ECError ok() {
        return new ECError(OK, "success");
    }

    static ECError error(int code, String message) {
        return new ECError(code, message);
    }

    /** Server time in ms, strictly increasing over all messages and notices. */
    static long nextServerTime() {
        synchronized (LOCK) {
            lastServerTime = Math.max(System.currentTimeMillis(), lastServerTime + 1);
            return lastServerTime;
        }
    }

    // ---- device state ----

    static void setInitialized() {
        synchronized (LOCK) {
            initialized = true;
        }
    }

    static boolean isInitialized() {
        synchronized (LOCK) {
            return initialized;
        }
    }

    static void setConnectListener(ECDevice.OnECDeviceConnectListener listener) {
        synchronized (LOCK) {
            connectListener = listener;
        }
    }

    static ECDevice.OnECDeviceConnectListener connectListener() {
        synchronized (LOCK) {
            return connectListener;
        }
    }

    /** The connected user, or null. */
    static String connectedUser() {
        synchronized (LOCK) {
            return connectedUser;
        }
    }

    /** The user's nickname; the user id when none was set. */
    static String nickNameOf(String userId) {
        synchronized (LOCK) {
            String nickName = NICK_NAMES.get(userId);
            return isEmpty(nickName) ? userId : nickName;
        }
    }

    /** Keeps the connected user's nickname; answers that user, or null when nobody is connected. */
    static String setNickName(String nickName) {
        synchronized (LOCK) {
            if (connectedUser != null) {
                NICK_NAMES.put(connectedUser, nickName);
            }
            return connectedUser;
        }
    }

    /**
     * Connects the user in place of any other and hands back what waited for that user (nothing
     * when the user has no chat listener, so it keeps waiting).
     */
    static Backlog connect(String userId, OnChatReceiveListener listener) {
        synchronized (LOCK) {
            connectedUser = userId;
            chatListener = listener;
            if (listener == null) {
                return new Backlog(Collections.emptyList(), Collections.emptyList());
            }
            List<ECMessage> messages = WAITING_MESSAGES.remove(userId);
            List<ECGroupNoticeMessage> notices = WAITING_NOTICES.remove(userId);
            return new Backlog(messages == null ? Collections.emptyList() : messages,
                    notices == null ? Collections.emptyList() : notices);
        }
    }

    static void disconnect() {
        synchronized (LOCK) {
            connectedUser = null;
            chatListener = null;
        }
    }

    /** Gives the message to the receiver at once when connected, else keeps it for the next login. */
    static void deliverMessage(String receiver, ECMessage message) {
        final OnChatReceiveListener listener;
        synchronized (LOCK) {
            listener = receiver.equals(connectedUser) ? chatListener : null;
            if (listener == null) {
                WAITING_MESSAGES.computeIfAbsent(receiver, k -> new ArrayList<>()).add(message);
                return;
            }
        }
        safely(() -> listener.OnReceivedMessage(message));
    }

    /** Gives the notice to the receiver at once when connected, else keeps it for the next login. */
    static void deliverNotice(String receiver, ECGroupNoticeMessage notice) {
        final OnChatReceiveListener listener;
        synchronized (LOCK) {
            listener = receiver.equals(connectedUser) ? chatListener : null;
            if (listener == null) {
                WAITING_NOTICES.computeIfAbsent(receiver, k -> new ArrayList<>()).add(notice);
                return;
            }
        }
        safely(() -> listener.OnReceiveGroupNoticeMessage(notice));
    }

    // ---- file store ----

    /** Copies the file into the store; progress (if any) gets the bytes copied so far. */
    static File store(File source, LongConsumer progress) throws IOException {
        File dir;
        synchronized (LOCK) {
            if (storeDir == null) {
                storeDir = Files.createTempDirectory("ecsdk-store").toFile();
            }
            dir = storeDir;
        }
        String ext = extensionOf(source.getName());
        File target = new File(dir, UUID.randomUUID() + (ext.isEmpty() ? "" : "." + ext));
        copy(source, target, progress);
        return target;
    }

    /** Copies a file, creating the target's parent directories. */
    static void copy(File source, File target, LongConsumer progress) throws IOException {
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        byte[] buffer = new byte[64 * 1024];
        long copied = 0;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                copied += n;
                if (progress != null) {
                    progress.accept(copied);
                }
            }
        }
    }

    /** The file of a path or a file: URI; null for null/empty or a bad URI. */
    static File toFile(String pathOrUrl) {
        if (isEmpty(pathOrUrl)) {
            return null;
        }
        if (pathOrUrl.startsWith("file:")) {
            try {
                return new File(new URI(pathOrUrl));
            } catch (Exception e) {
                return null;
            }
        }
        return new File(pathOrUrl);
    }

    /** The file: URI of a file. */
    static String toUrl(File file) {
        return file.toURI().toString();
    }

    static String extensionOf(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
