/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.streams;

import com.ibm.phpj.resources.Resource;

/** A stream wrapper: opens the URLs of its scheme. */
public interface FileStreamType {

    String getSchemeName();

    Resource open(ConfigurationOptions options, StreamContext context, String url, String mode);
}
