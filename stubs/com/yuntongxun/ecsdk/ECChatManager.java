/* Stand-in for the IM SDK's ECChatManager: sending, file downloads and voice recording. */
package com.yuntongxun.ecsdk;

import android.util.Log;

import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECMessageBody;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVideoMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Sends messages through the in-process service, downloads stored files and records voice (a
 * silent AMR file: there is no microphone here). Listeners are answered on the service's worker.
 */
public class ECChatManager {

    private static final String TAG = "ECSDK";

    /** Longest voice recording. */
    private static final long MAX_RECORDING_MS = 60000L;
    private static final long FRAME_MS = 20;
    private static final long AMPLITUDE_EVERY_MS = 100;
    private static final double SILENCE_AMPLITUDE = 0.1;
    /** Simulated network time of a file upload: a sent file is not stored at once. */
    private static final long UPLOAD_DELAY_MS = 300;
    private static final byte[] AMR_HEADER = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);
    /** One 20 ms AMR-NB frame of silence: mode 7 (MR122) header 0x3C and 31 zero bytes. */
    private static final byte[] SILENT_FRAME = new byte[32];

    static {
        SILENT_FRAME[0] = 0x3C;
    }

    /** Told the result of sendMessage and the progress of its file. */
    public interface OnSendMessageListener {
        void onSendMessageComplete(ECError error, ECMessage message);

        void onProgress(String msgId, int total, int progress);
    }

    /** Told the result of a download. */
    public interface OnDownloadMessageListener {
        void onDownloadMessageComplete(ECError error, ECMessage message);

        void onProgress(String msgId, int total, int progress);
    }

    /** Told about a voice recording: its amplitude while recording, and its time-out. */
    public interface OnRealTimeMessageListener {
        void onSendRealTimeMessageComplete(ECError error, ECMessage message);

        void onRecordingTimeOut(long ms);

        void onRecordingAmplitude(double amplitude);
    }

    /** Told when a stopped recording's file is complete. */
    public interface OnStopVoiceRecordingListener {
        void onRecordingComplete();
    }

    /** The running recording, or null; guarded by this. */
    private Recorder recorder;

    ECChatManager() {
    }

    /**
     * Sends the message from the connected user: it gets an id (when it has none), the server time
     * and the sender's nickname; IMAGE and VOICE files are stored and the body's remoteUrl set.
     * Answers 200 (or 400 no receiver, 401 not logged in, 403 not a group member, 404 unknown group
     * or missing file, 500 store failure), then delivers a copy to each receiver.
     */
    public void sendMessage(final ECMessage message, final OnSendMessageListener listener) {
        if (message == null) {
            if (listener != null) {
                ECService.post(() -> listener.onSendMessageComplete(
                        ECService.error(ECService.BAD_REQUEST, "no message"), null));
            }
            return;
        }
        if (ECService.isEmpty(message.getMsgId())) {
            message.setMsgId(UUID.randomUUID().toString());
        }
        message.setMsgTime(ECService.nextServerTime());
        ECService.post(() -> send(message, listener));
    }

    private void send(final ECMessage message, final OnSendMessageListener listener) {
        String sender = ECService.connectedUser();
        if (sender != null) {
            message.setForm(sender);
            message.setNickName(ECService.nickNameOf(sender));
        }
        String to = message.getTo();
        boolean group = to != null && to.startsWith("g");
        List<String> receivers = new ArrayList<>();
        ECError error = ECService.ok();
        if (sender == null) {
            error = ECService.error(ECService.NOT_LOGGED_IN, "not logged in");
        } else if (ECService.isEmpty(to)) {
            error = ECService.error(ECService.BAD_REQUEST, "the message has no receiver");
        } else if (group) {
            List<String> members = ECDevice.getECGroupManager().memberIds(to);
            if (members == null) {
                error = ECService.error(ECService.NOT_FOUND, "no such group: " + to);
            } else if (!members.contains(sender)) {
                error = ECService.error(ECService.FORBIDDEN, "not a member of the group: " + to);
            } else {
                members.remove(sender);
                receivers.addAll(members);
            }
        } else {
            receivers.add(to);
        }

        String thumbnailUrl = null;
        boolean stored = message.getType() == ECMessage.Type.IMAGE || message.getType() == ECMessage.Type.VOICE;
        if (error.errorCode == ECService.OK && stored) {
            if (!(message.getBody() instanceof ECFileMessageBody)) {
                error = ECService.error(ECService.BAD_REQUEST, "the message has no file body");
            } else {
                try {
                    thumbnailUrl = storeFiles(message, (ECFileMessageBody) message.getBody(), listener);
                } catch (FileNotFoundException e) {
                    error = ECService.error(ECService.NOT_FOUND, e.getMessage());
                } catch (IOException e) {
                    error = ECService.error(ECService.IO_FAILURE, "cannot store the file: " + e);
                }
            }
        }

        // The copies are made before the answer, whose listener may change the message.
        Map<String, ECMessage> copies = new LinkedHashMap<>();
        if (error.errorCode == ECService.OK) {
            for (String receiver : receivers) {
                copies.put(receiver, copyFor(message, sender, receiver, group ? to : null, thumbnailUrl));
            }
        }
        final ECError answer = error;
        if (listener != null) {
            ECService.safely(() -> listener.onSendMessageComplete(answer, message));
        }
        copies.forEach(ECService::deliverMessage);
    }

    /**
     * Stores the body's file (reporting progress) and, for an image, its thumbnail; sets the
     * body's remoteUrl and answers the stored thumbnail's URL (the stored original's when the
     * thumbnail is missing; null for voice).
     */
    private String storeFiles(ECMessage message, ECFileMessageBody body, final OnSendMessageListener listener)
            throws IOException {
        File source = ECService.toFile(body.getLocalUrl());
        if (source == null || !source.isFile()) {
            throw new FileNotFoundException("no such file: " + body.getLocalUrl());
        }
        ECService.sleep(UPLOAD_DELAY_MS);
        final String msgId = message.getMsgId();
        final long total = source.length();
        File stored = ECService.store(source, copied -> {
            if (listener != null && total > 0) {
                ECService.safely(() -> listener.onProgress(msgId, (int) total, (int) copied));
            }
        });
        body.setRemoteUrl(ECService.toUrl(stored));
        if (!(body instanceof ECImageMessageBody)) {
            return null;
        }
        File thumbnail = ECService.toFile(((ECImageMessageBody) body).getThumbnailFileUrl());
        if (thumbnail == null || !thumbnail.isFile()) {
            return body.getRemoteUrl();
        }
        return ECService.toUrl(ECService.store(thumbnail, null));
    }

    /** The receiver's copy of a sent message (new message and body objects). */
    private static ECMessage copyFor(ECMessage sent, String sender, String receiver, String groupId,
                                     String thumbnailUrl) {
        ECMessage copy = ECMessage.createECMessage(sent.getType());
        copy.setMsgId(sent.getMsgId());
        copy.setMsgTime(sent.getMsgTime());
        copy.setUserData(sent.getUserData());
        copy.setNickName(sent.getNickName());
        copy.setForm(sender);
        copy.setTo(groupId != null ? groupId : receiver);
        copy.setSessionId(groupId != null ? groupId : sender);
        copy.setDirection(ECMessage.Direction.RECEIVE);
        copy.setMsgStatus(ECMessage.MessageStatus.RECEIVE);
        copy.setBody(copyBody(sent.getBody(), receiver, thumbnailUrl));
        return copy;
    }

    private static ECMessageBody copyBody(ECMessageBody body, String receiver, String thumbnailUrl) {
        if (body instanceof ECTextMessageBody) {
            ECTextMessageBody text = (ECTextMessageBody) body;
            ECTextMessageBody copy = new ECTextMessageBody(text.getMessage());
            String[] atMembers = text.getAtMembers();
            copy.setAtMembers(atMembers == null ? null : atMembers.clone());
            copy.setIsAt(mentions(atMembers, receiver));
            return copy;
        }
        if (!(body instanceof ECFileMessageBody)) {
            return null;
        }
        ECFileMessageBody file = (ECFileMessageBody) body;
        ECFileMessageBody copy;
        if (body instanceof ECImageMessageBody) {
            ECImageMessageBody image = new ECImageMessageBody();
            image.setThumbnailFileUrl(thumbnailUrl);
            copy = image;
        } else if (body instanceof ECVoiceMessageBody) {
            copy = new ECVoiceMessageBody(null, ((ECVoiceMessageBody) body).getDuration());
        } else if (body instanceof ECVideoMessageBody) {
            copy = new ECVideoMessageBody();
        } else {
            copy = new ECFileMessageBody();
        }
        copy.setRemoteUrl(file.getRemoteUrl());
        copy.setFileName(file.getFileName());
        if (!ECService.isEmpty(file.getFileExt())) {
            copy.setFileExt(file.getFileExt());
        }
        return copy;
    }

    /** True when a member is the receiver, or "something#receiver". */
    private static boolean mentions(String[] atMembers, String receiver) {
        if (atMembers == null) {
            return false;
        }
        for (String member : atMembers) {
            if (member != null && (member.equals(receiver) || member.endsWith("#" + receiver))) {
                return true;
            }
        }
        return false;
    }

    /** Copies the stored thumbnail of an image message to its body's local path. */
    public void downloadThumbnailMessage(final ECMessage message, final OnDownloadMessageListener listener) {
        ECService.post(() -> download(message, true, listener));
    }

    /** Copies the stored file of a message to its body's local path. */
    public void downloadMediaMessage(final ECMessage message, final OnDownloadMessageListener listener) {
        ECService.post(() -> download(message, false, listener));
    }

    private void download(ECMessage message, boolean thumbnail, OnDownloadMessageListener listener) {
        ECError error;
        ECMessageBody body = message == null ? null : message.getBody();
        if (!(body instanceof ECFileMessageBody) || (thumbnail && !(body instanceof ECImageMessageBody))) {
            error = ECService.error(ECService.BAD_REQUEST, "nothing to download");
        } else {
            ECFileMessageBody file = (ECFileMessageBody) body;
            File source = ECService.toFile(thumbnail
                    ? ((ECImageMessageBody) body).getThumbnailFileUrl() : file.getRemoteUrl());
            File target = ECService.toFile(file.getLocalUrl());
            if (source == null || !source.isFile()) {
                error = ECService.error(ECService.NOT_FOUND, "no stored file");
            } else if (target == null) {
                error = ECService.error(ECService.BAD_REQUEST, "no local path");
            } else {
                try {
                    ECService.copy(source, target, null);
                    error = ECService.ok();
                } catch (IOException e) {
                    error = ECService.error(ECService.IO_FAILURE, "cannot write the file: " + e);
                }
            }
        }
        if (listener != null) {
            listener.onDownloadMessageComplete(error, message);
        }
    }

    /**
     * Starts recording silence as AMR-NB at the body's local path, in real time, for at most 60 s
     * (then onRecordingTimeOut). Throws when already recording or when there is no path.
     */
    public void startVoiceRecording(ECVoiceMessageBody body, OnRealTimeMessageListener listener) {
        synchronized (this) {
            if (recorder != null) {
                throw new IllegalStateException("start voice recording error , isRecording now");
            }
            if (body == null || ECService.isEmpty(body.getLocalUrl())) {
                throw new IllegalArgumentException("start voice recording error ,filePath null");
            }
            File file = ECService.toFile(body.getLocalUrl());
            OutputStream out = null;
            try {
                File parent = file.getAbsoluteFile().getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("cannot create " + parent);
                }
                out = new FileOutputStream(file);
                out.write(AMR_HEADER);
                out.flush();
            } catch (IOException e) {
                closeQuietly(out);
                throw new IllegalStateException("start voice recording error", e);
            }
            recorder = new Recorder(out, listener);
            recorder.start();
        }
    }

    /** Stops the recording and, once its file is complete, calls onRecordingComplete. */
    public void stopVoiceRecording(final OnStopVoiceRecordingListener listener) {
        final Recorder stopped;
        synchronized (this) {
            stopped = recorder;
            recorder = null;
        }
        if (stopped != null) {
            stopped.stopRequested = true;
        }
        ECService.post(() -> {
            if (stopped != null) {
                try {
                    stopped.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (listener != null) {
                listener.onRecordingComplete();
            }
        });
    }

    private synchronized void timedOut(Recorder timedOut) {
        if (recorder == timedOut) {
            recorder = null;
        }
    }

    private static void closeQuietly(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed: " + e);
            }
        }
    }

    /** Writes a silent frame for every 20 ms that passes, until stopped or timed out. */
    private final class Recorder extends Thread {
        private final OutputStream out;
        private final OnRealTimeMessageListener listener;
        private final long startedAt = System.currentTimeMillis();
        volatile boolean stopRequested;

        Recorder(OutputStream out, OnRealTimeMessageListener listener) {
            super("ECSDK-recorder");
            setDaemon(true);
            this.out = out;
            this.listener = listener;
        }

        @Override
        public void run() {
            long frames = 0;
            long nextAmplitudeAt = AMPLITUDE_EVERY_MS;
            boolean timeOut = false;
            try {
                while (true) {
                    long elapsed = Math.min(System.currentTimeMillis() - startedAt, MAX_RECORDING_MS);
                    for (long due = elapsed / FRAME_MS; frames < due; frames++) {
                        out.write(SILENT_FRAME);
                    }
                    out.flush();
                    if (stopRequested) {
                        break;
                    }
                    if (elapsed >= MAX_RECORDING_MS) {
                        timeOut = true;
                        break;
                    }
                    if (elapsed >= nextAmplitudeAt) {
                        nextAmplitudeAt += AMPLITUDE_EVERY_MS;
                        if (listener != null) {
                            ECService.post(() -> listener.onRecordingAmplitude(SILENCE_AMPLITUDE));
                        }
                    }
                    Thread.sleep(FRAME_MS);
                }
            } catch (IOException | InterruptedException e) {
                Log.e(TAG, "voice recording failed: " + e);
            } finally {
                closeQuietly(out);
            }
            if (timeOut) {
                timedOut(this);
                if (listener != null) {
                    ECService.post(() -> listener.onRecordingTimeOut(MAX_RECORDING_MS));
                }
            }
        }
    }
}
