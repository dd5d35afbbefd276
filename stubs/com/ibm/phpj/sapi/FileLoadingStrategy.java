/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.sapi;

/** Where the runtime looks for included files: include_path and the working directory. */
public class FileLoadingStrategy {
    private String includePaths;
    private String currentWorkingDirectory;

    FileLoadingStrategy(String includePaths) {
        this.includePaths = includePaths;
    }

    public String getIncludePaths() {
        return includePaths;
    }

    public void setIncludePaths(String includePaths) {
        this.includePaths = includePaths;
    }

    public void setCurrentWorkingDirectory(String currentWorkingDirectory) {
        this.currentWorkingDirectory = currentWorkingDirectory;
    }
}
