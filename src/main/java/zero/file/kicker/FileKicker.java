/*
 * Polls one file or directory on each timer tick and sends a JSON kick describing what changed
 * since the last successful kick. onTimer reads the path and kicker name from the global context,
 * holds an application lock on a per-kicker key, and hands a copy of the stored observation map to
 * process. process compares fresh FileProperties snapshots against that map and builds the message
 * through generateFileData, generateDirectoryData and generateFileUpdateList. It then sends the
 * message and updates the copy, which onTimer stores back only when the kick succeeded.
 */
package zero.file.kicker;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;
import zero.kicker.Kicker;

public class FileKicker {

    private static final String CLASS_NAME         = FileKicker.class.getName();
    private static Logger logger                   = Logger.getLogger(CLASS_NAME);
    private static final String APP_NAME           = "appName";             // NOI18N
    private static final String KICKER_NAME        = "kickerName";          // NOI18N
    private static final String FILE_NAME          = "fileName";            // NOI18N
    private static final String FILE_DATA          = "fileData";            // NOI18N
    private static final String LAST_MODIFIED      = "lastModified";        // NOI18N
    private static final String MSG                = "msg";                 // NOI18N
    private static final String FILE               = "file";                // NOI18N
    private static final String FILES              = "files";               // NOI18N
    private static final String DIRECTORY          = "directory";           // NOI18N
    private static final String NOT_FOUND          = " not found";          // NOI18N
    private static final String UPDATED            = " updated";            // NOI18N
    private static final String FOUND              = " found";              // NOI18N
    /**
     * The stored map lives under this prefix plus the kicker name, e.g. kicker "k1" uses
     * /app/_fileKicker/k1, so each kicker keeps its own observations.
     */
    public static final String FILE_KICKER_KEY_PREFIX  = "/app/_fileKicker/"; // NOI18N
    /**
     * Key for the monitored path's own observation in the map; HashMap accepts a null key, and
     * generateFileUpdateList removes it from the set of entry names so it is never treated as a
     * file inside the directory.
     */
    public static final String MONITORED_FILE_PROPERTIES
                                                   = null;


    public void onTimer() {
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "onTimer", "ENTRY this:{0}", new Object[]{this});                    // NOI18N
        }

        String appName       = (String)GlobalContext.zget("/config/name");                                                      // NOI18N
        String kickerName    = (String)GlobalContext.zget("/event/_taskName");                                                  // NOI18N
        String fileName      = (String)GlobalContext.zget("/event/fileName");                                                   // NOI18N
        // Defaults to false when the event carries no value, so a directory then reports one
        // changed file per kick.
        boolean reportMultipleFiles
                             = (Boolean)GlobalContext.zget("/event/reportMultipleFiles", Boolean.FALSE);                        // NOI18N

        String fileKickerKey = FILE_KICKER_KEY_PREFIX + kickerName;
        // The lock is taken before the map is read and released in the finally below, so the read,
        // process and write-back run while it is held, even if process throws.
        GlobalContext.zput("/app#lock", fileKickerKey);                                                                         // NOI18N
        try {
            @SuppressWarnings("unchecked") Map<String, FileProperties> propertiesMap = (Map<String, FileProperties>)GlobalContext.zget(fileKickerKey, null);
            // With no stored map (first tick or after a cleared one) processing starts empty, so
            // an existing path counts as newly found.
            if (propertiesMap == null) {
                propertiesMap = new HashMap<String, FileProperties>();
            } else {
                propertiesMap = new HashMap<String, FileProperties>(propertiesMap);
            }
            boolean sentKick = process(propertiesMap, appName, kickerName, fileName, reportMultipleFiles);
            // process works on a copy, written back only after a successful kick. When the kick
            // fails, the stored map stays as it was, so the same change is reported again next
            // tick.
            if (sentKick) {
                GlobalContext.zput(fileKickerKey, propertiesMap);
            }
        } finally {
            GlobalContext.zput("/app#unlock", fileKickerKey);                                                                   // NOI18N
        }

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "onTimer","EXIT this:{0}", new Object[]{this});                   // NOI18N
        }
    }
    /**
     * Returns true only when a kick was built and Kicker.kick reported success, and false when
     * nothing changed. It rewrites propertiesMap into the observations the next tick compares
     * against.
     */
    protected boolean process(Map<String, FileProperties> propertiesMap,
                              String appName,
                              String kickerName,
                              String fileName,
                              boolean reportMultipleFiles) {
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "process", "ENTRY propertiesMap:{0} appName:{1} kickerName:{2} fileName:{3} reportMultipleFiles:{4}", new Object[]{propertiesMap, appName, kickerName, fileName, reportMultipleFiles});    // NOI18N
        }

        File monitoredFile = new File(fileName);
        // The previous observation is null on the first run, which makes an existing path newly
        // found.
        FileProperties monitoredFileProperties = new FileProperties(monitoredFile, propertiesMap.get(MONITORED_FILE_PROPERTIES));

        Map<String, Object> kickData;
        boolean immediateRescheduleIfSuccessful = false;
        if (monitoredFileProperties.isDirectory()) {
            Map<String, Object> directoryData = generateDirectoryData(monitoredFile, propertiesMap, fileName, monitoredFileProperties, reportMultipleFiles);
            if (directoryData == null) {
                kickData = null;
            } else {
                kickData = new HashMap<String, Object>();
                kickData.put(FILE_DATA, directoryData);
                // When only one file is reported per kick, more changed files may still be
                // waiting, so a successful kick asks for an immediate reschedule instead of a full
                // interval wait.
                immediateRescheduleIfSuccessful = !reportMultipleFiles;
            }
        } else if (monitoredFileProperties.hasChangeToReport()) {
            kickData = new HashMap<String, Object>();
            kickData.put(FILE_DATA, generateFileData(fileName, monitoredFileProperties));
            // The flag is cleared on the object that is stored below, so the stored snapshot
            // carries no pending change.
            monitoredFileProperties.haveReportedChange();
        } else {
            kickData = null;
        }


        boolean sentSuccessfulKick;
        if (kickData != null) {
            kickData.put(APP_NAME, appName);
            kickData.put(KICKER_NAME, kickerName);
            kickData.put(FILE_NAME, fileName);

            String jsonData;
            try {
                jsonData = Json.encode(kickData);
            } catch (IOException ex) {
                // Encoding failures are rethrown unchecked; onTimer then still unlocks but stores
                // nothing.
                throw new RuntimeException(ex);
            } catch (IllegalAccessException ex) {
                throw new RuntimeException(ex);
            } catch (IntrospectionException ex) {
                throw new RuntimeException(ex);
            } catch (InvocationTargetException ex) {
                throw new RuntimeException(ex);
            }
            sentSuccessfulKick = Kicker.kick(jsonData, "application/json; charset=\"UTF-8\"");

            if (sentSuccessfulKick && immediateRescheduleIfSuccessful) {
                // Set only after success; a failed kick leaves the normal schedule so the same
                // change is retried later.
                GlobalContext.zput("/event/_immediateReschedule", Boolean.TRUE);                                                // NOI18N
            }

            // For a plain file the map is reset to its single entry, dropping per-file entries
            // left from when the path was a directory; for a directory the per-file entries
            // written by generateFileUpdateList are kept. A missing path clears everything, so
            // later ticks with it still missing send nothing and its reappearance counts as newly
            // found.
            if (monitoredFileProperties.isExists()) {
                if (!monitoredFileProperties.isDirectory()) {
                    propertiesMap.clear();
                }
                propertiesMap.put(MONITORED_FILE_PROPERTIES, monitoredFileProperties);
            } else {
                propertiesMap.clear();
            }
        } else {
            // With nothing to send the map is left as is, and since onTimer does not store it, the
            // next tick compares with the same last-reported observation.
            sentSuccessfulKick = false;
        }

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "process", "KICKER:{0} kickerName:{1} fileName:{2} kickData:{3} sentSuccessfulKick:{4}", new Object[]{this, kickerName, fileName, kickData, sentSuccessfulKick});                    // NOI18N
        }

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "process","EXIT propertiesMap:{0} sentSuccessfulKick:{1}", new Object[]{propertiesMap, sentSuccessfulKick});                   // NOI18N
        }

        return sentSuccessfulKick;
    }
    /**
     * Builds msg, fileName and lastModified. msg joins the kind with the state: newly found gives
     * "file found" or "directory found", otherwise existing gives " updated" and missing gives "
     * not found". A missing path has isDirectory false, so a deleted directory is reported as
     * "file not found".
     */
    protected static Map<String, Object> generateFileData(String fileName, FileProperties fileProperties) {
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "generateFileData", "ENTRY fileName:{0} fileProperties:{1}", new Object[]{fileName, fileProperties});                    // NOI18N
        }
        String type = (fileProperties.isDirectory() ? DIRECTORY : FILE);
        Map<String, Object> result = new HashMap<String, Object>();
        if (fileProperties.isNewlyFound()) {
            result.put(MSG, type + FOUND);
        } else {
            if (fileProperties.isExists()) {
                result.put(MSG, type + UPDATED);
            } else {
                result.put(MSG, type + NOT_FOUND);
            }
        }
        result.put(FILE_NAME, fileName);
        // A missing path sends null rather than the -1 that FileProperties holds for it.
        result.put(LAST_MODIFIED, fileProperties.isExists() ? fileProperties.getLastModified() : null);
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "generateFileData", "EXIT result:{0}", new Object[]{result});                    // NOI18N
        }
        return result;
    }
    /**
     * Returns null when neither the directory itself nor any entry has a change to report, which
     * makes process skip the kick. Otherwise it returns the directory's own data plus a files
     * list, which may be empty when only the directory's timestamp changed.
     */
    protected static Map<String, Object> generateDirectoryData(File monitoredDirectory,
                                                               Map<String, FileProperties> propertiesMap,
                                                               String directoryName,
                                                               FileProperties monitoredDirectoryProperties,
                                                               boolean reportMultipleFiles) {
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "generateDirectoryData", "ENTRY monitoredDirectory:{0} propertiesMap:{1} directoryName:{2} monitoredDirectoryProperties:{3} reportMultipleFiles:{4}", new Object[]{monitoredDirectory, propertiesMap, directoryName, monitoredDirectoryProperties, reportMultipleFiles});                    // NOI18N
        }

        List<Map<String, Object>> fileUpdateList = generateFileUpdateList(monitoredDirectory, propertiesMap, monitoredDirectoryProperties, reportMultipleFiles);

        Map<String, Object> result;
        // process calls this only when isDirectory is true, which FileProperties sets only for an
        // existing path, so the list here is not null.
        if (!monitoredDirectoryProperties.hasChangeToReport() && (fileUpdateList.size() <= 0)) {
            result = null;
        } else {
            result = generateFileData(directoryName, monitoredDirectoryProperties);
            result.put(FILES, fileUpdateList);

            monitoredDirectoryProperties.haveReportedChange();
        }

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "generateDirectoryData", "EXIT result:{0}", new Object[]{result});                    // NOI18N
        }
        return result;
    }
    /**
     * Returns null for a missing directory; otherwise reports changed regular files directly
     * inside it and prunes map entries for names no longer present.
     */
    protected static List<Map<String, Object>> generateFileUpdateList(File monitoredDirectory, Map<String, FileProperties> propertiesMap, FileProperties currentDirectoryProperties, boolean reportMultipleFiles) {
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "generateFileUpdateList", "ENTRY monitoredDirectory:{0} propertiesMap:{1} currentDirectoryProperties:{2} reportMultipleFiles:{3}", new Object[]{monitoredDirectory, propertiesMap, currentDirectoryProperties, reportMultipleFiles});                    // NOI18N
        }
        List<Map<String, Object>> result;
        if (currentDirectoryProperties.isExists()) {
            result = new ArrayList<Map<String, Object>>();

            // Names seen on earlier ticks; names still present are removed as the listing is
            // walked, and what is left is pruned afterwards.
            Set<String> unfoundFiles = new HashSet<String>();
            unfoundFiles.addAll(propertiesMap.keySet());
            unfoundFiles.remove(MONITORED_FILE_PROPERTIES);
            File[] files = monitoredDirectory.listFiles();
            // listFiles gives null when the directory cannot be listed, which leaves every known
            // name unfound and pruned.
            if (files != null) {
                for (File file : files) {
                    String fileName = file.getName();
                    FileProperties fileProperties = new FileProperties(file, propertiesMap.get(fileName));
                    // Subdirectories and vanished entries are skipped, so their names stay unfound
                    // and are dropped without any message; a deleted file is never reported.
                    if (fileProperties.isExists() && !fileProperties.isDirectory()) {
                        unfoundFiles.remove(fileName);
                        // With reportMultipleFiles false at most one file is added. If a.txt and
                        // b.txt are both new, the first in listFiles order is reported and stored;
                        // the other still has no stored entry, so it is still new on the next
                        // tick.
                        if ((reportMultipleFiles || (result.size() == 0)) && fileProperties.hasChangeToReport()) {
                            result.add(generateFileData(fileName, fileProperties));
                            // Only reported files get their new snapshot stored; an unreported
                            // change keeps the older entry so it is still detected later.
                            propertiesMap.put(fileName, fileProperties);
                            fileProperties.haveReportedChange();
                        }
                    }
                }
            }
            for (String fileName : unfoundFiles) {
                propertiesMap.remove(fileName);
            }
        } else {
            result = null;
        }
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "generateFileUpdateList", "EXIT result:{0}", new Object[]{result});                    // NOI18N
        }
        return result;
    }
}
