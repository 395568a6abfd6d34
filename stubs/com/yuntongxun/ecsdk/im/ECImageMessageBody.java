/* Stand-in for the IM SDK's ECImageMessageBody: an image and its thumbnail. */
package com.yuntongxun.ecsdk.im;

/**
 * An image body. The sender's thumbnailFileUrl is the thumbnail's local path; a received copy's
 * is the stored thumbnail's file: URI.
 */
public class ECImageMessageBody extends ECFileMessageBody {

    private String thumbnailFileUrl;

    public String getThumbnailFileUrl() {
        return thumbnailFileUrl;
    }

    public void setThumbnailFileUrl(String thumbnailFileUrl) {
        this.thumbnailFileUrl = thumbnailFileUrl;
    }
}
