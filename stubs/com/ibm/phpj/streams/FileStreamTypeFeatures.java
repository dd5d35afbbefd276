/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.streams;

/** What a stream type supports beyond streams (stat, unlink...): nothing here. */
public class FileStreamTypeFeatures {
}
