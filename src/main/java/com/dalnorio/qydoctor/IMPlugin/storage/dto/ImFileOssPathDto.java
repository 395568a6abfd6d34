package com.dalnorio.qydoctor.IMPlugin.storage.dto;

/**
 * A file stored on the OSS file server, as the server answers an upload: the stored path and the
 * bucket type ("1" public, "2" private, see ConstantUtils).
 */
public class ImFileOssPathDto {
    String filePath;
    String bucketType;

    public String getFilePath() {
        return filePath;
    }

    public String getBucketType() {
        return bucketType;
    }
}
