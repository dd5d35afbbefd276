/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.streams;

import java.io.InputStream;
import java.io.OutputStream;

import com.ibm.phpj.xapi.RuntimeServices;

public class StreamFactory {

    public static FileStream createInputStreamFileStream(RuntimeServices services, InputStream in, String url,
            ConfigurationOptions options, String mode, StreamContext context, FileStreamType type) {
        return new FileStream(in, null, url, mode);
    }

    public static FileStream createOutputStreamFileStream(RuntimeServices services, OutputStream out, String url,
            ConfigurationOptions options, String mode, StreamContext context, FileStreamType type) {
        return new FileStream(null, out, url, mode);
    }
}
