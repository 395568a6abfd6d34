/*
 * Holds the result of handling one chat file: who receives it, its local address and local
 * thumbnail address, the storage path objects for the original and the thumbnail, and its
 * extension. It has no logic beyond getters and setters.
 */
package com.dalnorio.qydoctor.IMPlugin.storage.dto;

public class ImFileResponseDto {
    /**
     * Fields have package access, so code in the same package can read and write them directly as
     * well as through the accessors.
     */
    String receiverId;
    String localUrl;
    ImFileOssPathDto originFilePathDto;
    ImFileOssPathDto thumbnailFilePathDto;
    String fileExt;
    String localThumbnailUrl;

    public void setOriginFilePathDto(ImFileOssPathDto originFilePathDto) {
        this.originFilePathDto = originFilePathDto;
    }

    public ImFileOssPathDto getOriginFilePathDto() {
        return originFilePathDto;
    }

    public void setThumbnailFilePathDto(ImFileOssPathDto thumbnailFilePathDto) {
        this.thumbnailFilePathDto = thumbnailFilePathDto;
    }

    public ImFileOssPathDto getThumbnailFilePathDto() {
        return thumbnailFilePathDto;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public String getFileExt() {
        return fileExt;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }

    public void setLocalThumbnailUrl(String localThumbnailUrl) {
        this.localThumbnailUrl = localThumbnailUrl;
    }

    public String getLocalThumbnailUrl() {
        return localThumbnailUrl;
    }
}
