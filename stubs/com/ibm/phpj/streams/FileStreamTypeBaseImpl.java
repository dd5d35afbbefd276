/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.streams;

import com.ibm.phpj.resources.Resource;

public abstract class FileStreamTypeBaseImpl implements FileStreamType {
    private String schemeName;
    private FileStreamTypeFeatures fileStreamTypeFeatures;
    private StreamFeatures streamFeatures;

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setFileStreamTypeFeatures(FileStreamTypeFeatures features) {
        this.fileStreamTypeFeatures = features;
    }

    public void setStreamFeatures(StreamFeatures features) {
        this.streamFeatures = features;
    }

    public abstract Resource open(ConfigurationOptions options, StreamContext context, String url, String mode);
}
