/* Stand-in for the IM SDK's ECFileMessageBody: a file, by local path and remote URL. */
package com.yuntongxun.ecsdk.im;

/**
 * A file body: where the file is on this device (localUrl) and in the service's store
 * (remoteUrl, a file: URI).
 */
public class ECFileMessageBody extends ECMessageBody {

    private String localUrl;
    private String remoteUrl;
    private String fileName;
    private String fileExt;

    public ECFileMessageBody() {
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileExt() {
        return fileExt;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }
}
