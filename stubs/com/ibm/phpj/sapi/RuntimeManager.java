/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.sapi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.ibm.phpj.xapi.ConfigurationService;
import com.ibm.phpj.xapi.RuntimeServices;

/**
 * One PHP runtime. A request runs startRequest, executeScript, endRequest. This stand-in runs no
 * PHP: executeScript writes the script's text outside its PHP blocks to the output, as PHP does,
 * and skips the blocks, so the script's classes are never defined. A script that cannot be read
 * fails as in PHP.
 */
public class RuntimeManager {
    private static final ThreadLocal<RuntimeManager> ACTIVE = new ThreadLocal<RuntimeManager>();

    private final RuntimeServices runtimeServices;
    private final FileLoadingStrategy fileLoadingStrategy;
    private final List<UploadedFile> uploadedFiles = new ArrayList<UploadedFile>();
    private SAPICallbacks callbacks;
    private boolean disposed;

    RuntimeManager(ConfigurationService configuration) {
        this.runtimeServices = new RuntimeServices(configuration);
        this.fileLoadingStrategy = new FileLoadingStrategy(configuration.getSetting("include_path", "."));
    }

    public RuntimeServices getRuntimeServices() {
        return runtimeServices;
    }

    public FileLoadingStrategy getFileLoadingStrategy() {
        return fileLoadingStrategy;
    }

    /** Makes this the runtime of the current thread. */
    public void switchTo() throws SAPIException {
        check();
        ACTIVE.set(this);
    }

    public void setSAPICallbacks(SAPICallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setUploadedFile(UploadedFile file) {
        uploadedFiles.add(file);
    }

    public void startRequest() throws SAPIException {
        check();
    }

    public void executeScript(String script) throws SAPIException {
        check();
        if (!new File(script).canRead()) {
            runtimeServices.getErrorService().raiseError(com.ibm.phpj.xapi.XAPIErrorType.Error,
                    "Failed opening required '" + script + "' (include_path='" + fileLoadingStrategy.getIncludePaths() + "')");
            throw new SAPIException(SAPIExceptionCode.ErrorRaised, "Failed opening " + script, null);
        }
        try {
            String text = new String(java.nio.file.Files.readAllBytes(new File(script).toPath()), java.nio.charset.StandardCharsets.UTF_8);
            // text outside "<?php ... ?>" (or "<?= ... ?>"); a newline right after "?>" is eaten
            runtimeServices.getOutputService().write(text.replaceAll("(?s)<\\?(php|=)?.*?(\\?>\\r?\\n?|$)", ""));
        } catch (java.io.IOException e) {
            throw new SAPIException(SAPIExceptionCode.ErrorRaised, "Failed reading " + script, e);
        }
    }

    public void debugExecuteScript(String script, String debugSettings) throws SAPIException {
        executeScript(script);
    }

    public void endRequest() throws SAPIException {
        uploadedFiles.clear();
        runtimeServices.getVariableService().clear();
        runtimeServices.getOutputService().flush();
    }

    /** A failure during a request: it ends the request as a SAPIException. */
    public void processThrowable(Throwable t) throws SAPIException {
        if (t instanceof SAPIException) {
            throw (SAPIException) t;
        }
        throw new SAPIException(SAPIExceptionCode.ScriptFailed, String.valueOf(t), t);
    }

    public void dispose() {
        disposed = true;
        if (ACTIVE.get() == this) {
            ACTIVE.remove();
        }
    }

    private void check() throws SAPIException {
        if (disposed) {
            throw new SAPIException(SAPIExceptionCode.ScriptFailed, "runtime disposed", null);
        }
    }
}
