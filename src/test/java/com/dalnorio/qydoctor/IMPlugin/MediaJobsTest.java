/*
 * Robolectric tests that drive the IM plugin through CordovaHost's exec calls, covering image and
 * voice messages from sending to storage and push, fetching an image's original through
 * FileDownloadService, FileUploadService's reply, and voice playback. Each test gets a fresh host
 * and unique user ids from ImTestBase, logs in, and reads answers through the callbacks exec
 * returns, which collect results that await, snapshot and waitFor inspect. Helpers at the end
 * write JPEG and AMR files into the activity's cache dir, parse the doubly encoded ecMessage JSON,
 * and run the send-while-away-then-receive sequence several tests depend on.
 */
package com.dalnorio.qydoctor.IMPlugin;

import static com.dalnorio.qydoctor.IMPlugin.CordovaHost.ok;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.dalnorio.qydoctor.IMPlugin.helper.SDKHelper;
import com.dalnorio.qydoctor.IMPlugin.storage.FileDownloadService;
import com.dalnorio.qydoctor.IMPlugin.storage.FileUploadService;
import com.dalnorio.qydoctor.IMPlugin.storage.IMessageSql;
import com.dalnorio.qydoctor.IMPlugin.util.FileUtils;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import ossserver.OssFileServer;

/** Image and voice messages, downloading the original image, uploading files, voice playback. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest extends ImTestBase {

    /**
     * Sends an image and follows it from the immediate SENDING answer, through progress and final
     * events on messageStatus, to the stored row; then checks that an unreadable path is refused.
     */
    @Test
    public void sentImageIsScaledStoredAndAnsweredThenItsProgressAndResultReachMessageStatus() throws Exception {
        String wang = uid("wang");
        login(uid("li"));
        CordovaHost.Callback status = host.exec("messageStatus");
        File photo = picture("photo.jpg", 1200, 900);

        // Waits for the answer that mentions thumbnailPath, which the immediate SENDING reply
        // carries in its body.
        PluginResult answer = host.exec("sendMessage", wang, "", "IMAGE", photo.getPath(), "", "").await("thumbnailPath");

        assertTrue(ok(answer));
        JSONObject sent = new JSONObject(answer.getStrMessage());
        assertEquals("SENDING", sent.getString("msgStatus"));
        JSONObject paths = new JSONObject(sent.getString("body"));
        assertEquals(photo.getPath(), paths.getString("originPath"));
        File thumbnail = new File(paths.getString("thumbnailPath"));
        assertEquals(new File(FileUtils.IMESSAGE_IMAGE_THUMBNAILS), thumbnail.getParentFile());
        // The thumbnail is a fifth of the 1200x900 original on each side, 240x180, so the 4:3
        // aspect ratio is kept.
        assertEquals("240x180", size(thumbnail));
        String msgId = sent.getString("msgId");
        assertEquals(msgId, ecMessage(status.await("IMAGE_PROGRESS")).getString("msgId"));
        // Matching on the messageType text picks the final IMAGE event rather than the
        // IMAGE_PROGRESS events that come first.
        JSONObject result = ecMessage(status.await("\"messageType\":\"IMAGE\""));
        assertEquals(msgId, result.getString("msgId"));
        assertEquals("SUCCESS", result.getString("msgStatus"));
        // The final event's body is the file URL the plugin stored in SQLite for this msgId.
        assertEquals(IMessageSql.getMsgFileUrl(SDKHelper.getSqliteDb(), msgId), result.getString("body"));
        JSONArray stored = new JSONArray(host.exec("queryMessage", wang, 10, "0").await(msgId).getStrMessage());
        assertEquals(1, stored.length());
        assertEquals(sent.getString("id"), stored.getJSONObject(0).getString("id"));
        assertEquals("SUCCESS", stored.getJSONObject(0).getString("msgStatus"));
        assertEquals(sent.getString("body"), stored.getJSONObject(0).getString("body"));

        // A path with no file behind it gets a failure whose message contains sizeNotFit.
        PluginResult unreadable = host.exec("sendMessage", wang, "", "IMAGE", photo.getPath() + ".gone", "", "")
                .await("sizeNotFit");
        assertFalse(ok(unreadable));
    }

    @Test
    public void twoImagesSentTogetherAreStoredAsTwoMessagesWithTheirResults() throws Exception {
        String wang = uid("wang");
        login(uid("li"));
        CordovaHost.Callback status = host.exec("messageStatus");
        File photo = picture("pair.jpg", 600, 400);

        host.exec("sendMessage", wang, "", "IMAGE", photo.getPath(), "", "");
        host.exec("sendMessage", wang, "", "IMAGE", photo.getPath(), "", "");
        // Polls until both final IMAGE events have arrived, because await would return on the
        // first match alone.
        CordovaHost.waitFor(() -> status.snapshot().stream()
                .filter(r -> r.getMessage().contains("\"messageType\":\"IMAGE\"")).count() == 2, 15000, "both results");

        // A predicate that accepts anything takes the first answer of the query.
        JSONArray stored = new JSONArray(host.exec("queryMessage", wang, 10, "0").await(r -> true, "query").getStrMessage());
        assertEquals(2, stored.length());
        assertNotEquals(stored.getJSONObject(0).getString("msgId"), stored.getJSONObject(1).getString("msgId"));
        assertEquals("SUCCESS", stored.getJSONObject(0).getString("msgStatus"));
        assertEquals("SUCCESS", stored.getJSONObject(1).getString("msgStatus"));
    }

    /**
     * Records for about 1.2 s, then sends a VOICE message with no file path, so the plugin uses
     * the recording it has just finished.
     */
    @Test
    public void recordingIsTimedFromItsFileAndSentAsTheNextVoiceMessage() throws Exception {
        String wang = uid("wang");
        login(uid("li"));
        CordovaHost.Callback amplitude = host.exec("audioRecordingAmplitude");

        assertTrue(ok(host.exec("startAudioRecording").await(r -> true, "started")));
        // A second start while already recording answers exactly "402" instead of starting again.
        assertEquals("402", host.exec("startAudioRecording").await("402").getStrMessage());
        // Real time must pass, because the recording's length and so its duration come from how
        // much was written to the file.
        Thread.sleep(1200);
        assertTrue(ok(host.exec("stopAudioRecording").await(r -> true, "stopped")));
        PluginResult answer = host.exec("sendMessage", wang, "", "VOICE", "", "", "").await("audioFilePath");

        // Amplitude events keep arriving while recording, so more than three are expected in 1.2
        // s.
        assertTrue(amplitude.snapshot().size() > 3);
        assertEquals(0.1, new JSONObject(amplitude.snapshot().get(1).getMessage()).getDouble("amplitude"), 0);
        assertTrue(ok(answer));
        JSONObject sent = new JSONObject(answer.getStrMessage());
        assertEquals("VOICE", sent.getString("type"));
        JSONObject voice = new JSONObject(sent.getString("body"));
        File recording = new File(voice.getString("audioFilePath"));
        assertEquals(new File(FileUtils.IMESSAGE_VOICE), recording.getParentFile());
        // The file is a 6-byte "#!AMR\n" header followed by 32-byte frames; 1.2 s at 20 ms per
        // frame is about 60 frames, and 55 leaves room for timing slack.
        long frames = (recording.length() - 6) / 32;
        assertTrue(frames >= 55);
        // Duration is the frame time rounded up to whole seconds, e.g. 60 frames is 1200 ms, and
        // (1200 + 999) / 1000 = 2.
        assertEquals((frames * 20 + 999) / 1000, voice.getInt("duration"));
        JSONArray stored = new JSONArray(host.exec("queryMessage", wang, 10, "0").await("VOICE").getStrMessage());
        assertEquals(sent.getString("body"), stored.getJSONObject(0).getString("body"));
        assertEquals("SUCCESS", stored.getJSONObject(0).getString("msgStatus"));
    }

    @Test
    public void voiceWithNeitherRecordingNorFileAnswersEmptyAudioAndTheNextMessageStillGoes() throws Exception {
        String wang = uid("wang");
        login(uid("li"));

        // With no recording and no file, the VOICE send fails with emptyAudio, and the text that
        // follows must still go out as a TXT message.
        PluginResult empty = host.exec("sendMessage", wang, "", "VOICE", "", "", "").await("emptyAudio");
        PluginResult text = sendText(wang, "see the scan", "").await(r -> true, "text answered");

        assertFalse(ok(empty));
        assertTrue(ok(text));
        assertEquals("TXT", new JSONObject(text.getStrMessage()).getString("type"));
        // Stopping when nothing is being recorded answers emptyAudio as well.
        assertEquals("emptyAudio", host.exec("stopAudioRecording").await("emptyAudio").getStrMessage());
        // A recording that is started and stopped but never sent must not turn the next text
        // message into a voice message.
        host.exec("startAudioRecording").await(r -> true, "started");
        host.exec("stopAudioRecording").await(r -> true, "stopped");
        PluginResult afterRecording = sendText(wang, "no voice after all", "").await(r -> true, "text answered");
        assertTrue(ok(afterRecording));
        assertEquals("TXT", new JSONObject(afterRecording.getStrMessage()).getString("type"));
    }

    @Test
    public void aReceivedVoiceWhoseFileCannotBeDownloadedIsReportedAsAnErrorAndNotStored() throws Exception {
        String li = uid("li");
        String wang = uid("wang");
        login(li);
        // The voice is sent from li's file and waited on until SUCCESS, so the message and its
        // stored file URL exist before wang receives it.
        String msgId = new JSONObject(host.exec("sendMessage", wang, "", "VOICE", amr("lost.amr", 10).getPath(), "", "")
                .await("SUCCESS").getStrMessage()).getString("msgId");
        // The stored URL is a file URI; deleting its file makes wang's download of the voice fail.
        assertTrue(new File(URI.create(IMessageSql.getMsgFileUrl(SDKHelper.getSqliteDb(), msgId))).delete());
        logout();
        // Registered before wang logs in so the callback exists when the waiting messages are
        // pushed at login.
        CordovaHost.Callback received = host.exec("receiveMessage");
        login(wang);

        assertFalse(ok(received.await("messageIsNull")));
        // A message whose file download failed leaves no row in li's session.
        assertEquals("[]", host.exec("queryMessage", li, 10, "0").await("[").getStrMessage());
    }

    @Test
    public void receivedImageAndVoiceAreDownloadedFirstThenStoredAndPushedWithTheirLocalPaths() throws Exception {
        String li = uid("li");
        String wang = uid("wang");
        File amr = amr("note.amr", 50);

        Map<String, JSONObject> pushed = sendWhileAwayAndReceive(li, wang,
                "IMAGE", picture("scan.jpg", 1200, 900).getPath(), "VOICE", amr.getPath());

        JSONObject image = pushed.get("IMAGE");
        File thumbnail = new File(new JSONObject(image.getString("body")).getString("thumbnailPath"));
        assertEquals(new File(FileUtils.IMESSAGE_IMAGE_THUMBNAILS), thumbnail.getParentFile());
        assertTrue(thumbnail.getName().endsWith(".jpg"));
        assertEquals("240x180", size(thumbnail));
        JSONObject voice = pushed.get("VOICE");
        File note = new File(new JSONObject(voice.getString("body")).getString("audioFilePath"));
        assertEquals(new File(FileUtils.IMESSAGE_VOICE), note.getParentFile());
        // The downloaded voice matches the sent AMR byte for byte.
        assertArrayEquals(Files.readAllBytes(amr.toPath()), Files.readAllBytes(note.toPath()));
        JSONArray stored = new JSONArray(host.exec("queryMessage", li, 10, "0").await("VOICE").getStrMessage());
        assertEquals(2, stored.length());
        // Each stored row is a received message whose body equals the pushed body of the same
        // type, so the pushed local paths are the ones kept.
        for (int i = 0; i < 2; i++) {
            JSONObject row = stored.getJSONObject(i);
            assertEquals("RECEIVE", row.getString("direction"));
            assertEquals(pushed.get(row.getString("type")).getString("body"), row.getString("body"));
        }
    }

    @Test
    public void uploadOriginImageDownloadsTheOriginalStoresBothPathsAndReportsOnUploadFileComplete() throws Exception {
        String li = uid("li");
        File photo = picture("xray.jpg", 800, 600);
        JSONObject image = sendWhileAwayAndReceive(li, uid("wang"), "IMAGE", photo.getPath()).get("IMAGE");
        String msgId = image.getString("msgId");
        String thumbnailPath = new JSONObject(image.getString("body")).getString("thumbnailPath");
        CordovaHost.Callback complete = host.exec("uploadFileComplete");

        // Without a msgId the failure arrives on the uploadFileComplete listener, not on this
        // call's own callback.
        host.exec("uploadOriginImage", "");
        PluginResult noId = complete.await("msgId get failed");
        assertTrue(ok(host.exec("uploadOriginImage", msgId).await(r -> true, "started")));
        // The plugin only starts FileDownloadService; Robolectric records the intent without
        // running the service, so the test builds the service and handles the intent itself.
        Intent intent = shadowOf(host.activity).getNextStartedService();
        assertEquals(FileDownloadService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(FileDownloadService.class, intent).create().get().onHandleIntent(intent);
        PluginResult done = complete.await(msgId);

        assertFalse(ok(noId));
        assertTrue(ok(done));
        // The success message carries localUrl, the original's new path in the image directory.
        File origin = new File(new JSONObject(done.getMessage()).getString("localUrl"));
        assertEquals(new File(FileUtils.IMESSAGE_IMAGE), origin.getParentFile());
        assertTrue(origin.getName().endsWith(".jpg"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(origin.toPath()));
        JSONObject row = new JSONArray(host.exec("queryMessage", li, 10, "0").await(msgId).getStrMessage()).getJSONObject(0);
        JSONObject paths = new JSONObject(row.getString("body"));
        // The row keeps its earlier thumbnail path and gains the downloaded original as
        // originPath.
        assertEquals(thumbnailPath, paths.getString("thumbnailPath"));
        assertEquals(origin.getPath(), paths.getString("originPath"));
    }

    @Test
    public void aFailedDownloadOfTheOriginalIsReportedOnUploadFileCompleteWithItsMsgId() throws Exception {
        String li = uid("li");
        String msgId = sendWhileAwayAndReceive(li, uid("wang"), "IMAGE", picture("gone.jpg", 800, 600).getPath())
                .get("IMAGE").getString("msgId");
        CordovaHost.Callback complete = host.exec("uploadFileComplete");
        host.exec("uploadOriginImage", msgId).await(r -> true, "started");
        Intent intent = shadowOf(host.activity).getNextStartedService();
        // The service's remoteUrl extra is a file URI; removing that file makes the download fail.
        assertTrue(new File(URI.create(intent.getStringExtra("remoteUrl"))).delete());

        Robolectric.buildIntentService(FileDownloadService.class, intent).create().get().onHandleIntent(intent);
        PluginResult failed = complete.await(msgId);

        assertFalse(ok(failed));
        // A failure still names the msgId, so the web side can tell which image it belongs to.
        assertEquals(msgId, new JSONObject(failed.getMessage()).getString("msgId"));
    }

    @Test
    public void fileUploadServiceUploadsTheFileAndItsThumbnailAndRepliesWithBothStoredPaths() throws Exception {
        // A local OSS-style file server receives the uploads; it is stopped in finally even when
        // an assertion fails.
        OssFileServer server = new OssFileServer();
        String base = server.start();
        try {
            File photo = picture("ct.jpg", 600, 400);
            File thumbnail = picture("ct-thumb.jpg", 120, 80);
            AtomicReference<Bundle> reply = new AtomicReference<>();
            // The Messenger's handler runs on the main looper and stores the Bundle the service
            // sends as the message's obj.
            Intent intent = new Intent(host.activity, FileUploadService.class)
                    .putExtra("filePath", photo.getPath())
                    .putExtra("thumbnailPath", thumbnail.getPath())
                    .putExtra("destUrl", base + OssFileServer.UPLOAD_PATH)
                    .putExtra("receiverID", "wang")
                    .putExtra("extraMessenger", new Messenger(new Handler(Looper.getMainLooper(), m -> {
                        reply.set((Bundle) m.obj);
                        return true;
                    })));

            Robolectric.buildIntentService(FileUploadService.class, intent).create().get().onHandleIntent(intent);
            // The reply comes through the handler rather than from onHandleIntent's return, so the
            // test polls for it.
            CordovaHost.waitFor(() -> reply.get() != null, 5000, "the upload's reply");

            Bundle bundle = reply.get();
            assertEquals("wang", bundle.getString("receiverID"));
            assertEquals(photo.getPath(), bundle.getString("filePath"));
            assertEquals(thumbnail.getPath(), bundle.getString("thumbnailPath"));
            assertEquals("jpg", bundle.getString("fileExt"));
            // originResult and thumbnailResult are the server's JSON answers; fetching their
            // filePath back must yield the exact bytes that were uploaded.
            assertArrayEquals(Files.readAllBytes(photo.toPath()), fetch(base, bundle.getString("originResult")));
            assertArrayEquals(Files.readAllBytes(thumbnail.toPath()), fetch(base, bundle.getString("thumbnailResult")));
        } finally {
            server.stop();
        }
    }

    @Test
    public void voicePlaybackAnswersWhenItEndsRestoresTheSpeakerAndCanBeStopped() throws Exception {
        File note = amr("ward-round.amr", 100);
        // ShadowMediaPlayer only plays data sources registered this way; this one lasts 2000 ms
        // and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioManager audio = (AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE);
        // The plugin's speaker setting is turned off, then the speakerphone is switched on
        // directly, so the later check shows playback leaves it off again.
        host.exec("changeLoudSpeaker", false);
        audio.setSpeakerphoneOn(true);

        CordovaHost.Callback played = host.exec("beginPlayVoiceMessage", note.getPath());
        // No answer exists until the player reaches its end.
        assertTrue(played.snapshot().isEmpty());
        CordovaHost.waitFor(() -> {
            // Each poll advances the main looper's clock by 100 ms, letting the 2000 ms playback
            // complete and its callback run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !played.snapshot().isEmpty();
        }, 5000, "the end of the playback");

        assertTrue(ok(played.snapshot().get(0)));
        assertFalse(audio.isSpeakerphoneOn());
        // No media info is registered for these three bytes, so starting playback on them fails.
        File noise = new File(host.activity.getCacheDir(), "noise.amr");
        Files.write(noise.toPath(), new byte[]{1, 2, 3});
        assertEquals("fail play voice message",
                host.exec("beginPlayVoiceMessage", noise.getPath()).await("fail").getStrMessage());
        // Playback ended early must never answer on its own callback, even after the clock passes
        // the 2 s duration and a short real-time wait.
        CordovaHost.Callback stopped = host.exec("beginPlayVoiceMessage", note.getPath());
        assertTrue(ok(host.exec("endPlayVoiceMessage").await(r -> true, "ended")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(200);
        assertTrue(stopped.snapshot().isEmpty());
    }

    /**
     * Li sends the files (type, path, ...) to wang, who is away; wang logs in and has them pushed.
     * Answers the pushed messages by type.
     */
    private Map<String, JSONObject> sendWhileAwayAndReceive(String li, String wang, String... typeAndPath) throws Exception {
        // Li logs in and listens on messageStatus, since image results arrive there.
        login(li);
        CordovaHost.Callback status = host.exec("messageStatus");
        // Arguments come in pairs of type and path, so the loop steps by two.
        for (int i = 0; i < typeAndPath.length; i += 2) {
            // an image's result comes on messageStatus, a voice message's on its own callback
            CordovaHost.Callback send = host.exec("sendMessage", wang, "", typeAndPath[i], typeAndPath[i + 1], "", "");
            (typeAndPath[i].equals("IMAGE") ? status : send).await("SUCCESS");
        }
        // Logging li out before wang logs in makes wang receive the messages as pushes at login.
        logout();
        CordovaHost.Callback received = host.exec("receiveMessage");
        login(wang);
        int count = typeAndPath.length / 2;
        // The first result on the receive callback is not a message and is skipped below, so more
        // than count results means every pushed message has come.
        CordovaHost.waitFor(() -> received.snapshot().size() > count, 15000, "the pushed messages");
        Map<String, JSONObject> pushed = new HashMap<>();
        List<PluginResult> results = received.snapshot();
        for (PluginResult r : results.subList(1, results.size())) {
            assertTrue(ok(r));
            JSONObject message = ecMessage(r);
            // Messages are keyed by type, so two pushed messages of one type would leave only the
            // later one.
            pushed.put(message.getString("type"), message);
        }
        return pushed;
    }

    /**
     * Writes a solid-colour JPEG of the given size at quality 90 into the cache dir, giving tests
     * a real image with known dimensions.
     */
    private File picture(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 90, 160));
        File file = new File(host.activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** An AMR-NB file of silent 20 ms frames, as the recorder writes. */
    private File amr(String name, int frames) throws Exception {
        // The file is the 6-byte header plus 32 bytes per frame, e.g. 50 frames make 1606 bytes,
        // one second of audio.
        File file = new File(host.activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("#!AMR\n".getBytes("US-ASCII"));
            byte[] frame = new byte[32];
            frame[0] = 0x3C;
            for (int i = 0; i < frames; i++) {
                out.write(frame);
            }
        }
        return file;
    }

    /** The message inside a messageStatus or receiveMessage event. */
    private static JSONObject ecMessage(PluginResult event) throws Exception {
        // The event's message is JSON whose ecMessage field is itself a JSON string, so it is
        // parsed twice.
        return new JSONObject(new JSONObject(event.getMessage()).getString("ecMessage"));
    }

    private static String size(File image) {
        // Decoding bounds only reads the header's width and height without building the bitmap,
        // giving a "WxH" string such as "240x180".
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), bounds);
        return bounds.outWidth + "x" + bounds.outHeight;
    }

    /** The bytes the file server holds for an upload's answer. */
    private static byte[] fetch(String base, String uploadAnswer) throws Exception {
        // The upload answer's filePath is relative to the server's base URL, so it is read back
        // from base plus "/" plus that path.
        String path = new JSONObject(uploadAnswer).getString("filePath");
        try (InputStream in = new URL(base + "/" + path).openStream()) {
            return in.readAllBytes();
        }
    }
}
