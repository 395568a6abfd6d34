/* Stand-in for the IM SDK's ECVoiceMessageBody: a voice recording (AMR) and its duration. */
package com.yuntongxun.ecsdk.im;

import java.io.File;

/**
 * A voice body. Only the file's path is kept (no File field), so Gson can serialize it.
 */
public class ECVoiceMessageBody extends ECFileMessageBody {

    private int duration;

    /** A body for the file (its absolute path as localUrl; null for none) and duration in s. */
    public ECVoiceMessageBody(File file, int duration) {
        this.duration = duration;
        if (file != null) {
            setLocalUrl(file.getAbsolutePath());
            setFileName(file.getName());
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            setFileExt(dot < 0 ? "amr" : name.substring(dot + 1));
        } else {
            setFileExt("amr");
        }
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
