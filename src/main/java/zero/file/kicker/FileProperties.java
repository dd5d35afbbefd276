/*
 * Snapshot of one path's existence, kind, size and modification time, compared with an earlier
 * snapshot to decide whether a change must be reported. FileKicker keeps these in maps stored in
 * the global context, and it clears the report flag through haveReportedChange once a kick
 * includes the change.
 */
package zero.file.kicker;

import java.io.File;
import java.io.Serializable;

public final class FileProperties implements Serializable {

    private static final long serialVersionUID = -1556778146815060179L;

    /**
     * Read only by toString.
     */
    private long observationTime = System.currentTimeMillis();
    private long lastModified;
    private long length;
    private boolean isDirectory;
    private boolean isExists;
    private boolean isNewlyFound;
    private boolean hasChangeToReport;

    protected FileProperties(File file, FileProperties previousObservation) {
        isExists  = file.exists();
        isDirectory = isExists && file.isDirectory();
        // -1 marks no size for directories and missing paths; lastModified likewise uses -1 for a
        // missing path.
        length    = (isDirectory || !isExists ? -1L : file.length());
        lastModified    = (isExists ? file.lastModified() : -1L);

        // Newly found means the path exists now and either had no earlier snapshot, was missing
        // then, or has switched between file and directory.
        isNewlyFound = (isExists && 
					    ((previousObservation == null) || 
					     !previousObservation.isExists || 
					     (previousObservation.isDirectory != isDirectory)
						)
					   );
        // The first snapshot reports only if the path exists. After that, any difference counts: a
        // file going from length 10 to 12 reports, while a path missing both times does not.
        hasChangeToReport = ((previousObservation == null) 
		                     ? isNewlyFound                                                                                
							 : ((previousObservation.lastModified != lastModified) || 
							     (previousObservation.length != length) || 
								 (previousObservation.isDirectory != isDirectory) || 
								 (previousObservation.isExists != isExists)
							   )
							);
    }
    public String toString() {
        return "FileProperties{" + observationTime + ", " + lastModified + ", " + length + ", " + isDirectory + ", " + isExists + "}";
    }

    public boolean isDirectory() {
        return isDirectory;
    }
    public long getLength() {
        return length;
    }
    public long getLastModified() {
        return lastModified;
    }
    public boolean isExists() {
        return isExists;
    }

    public boolean isNewlyFound() {
        return isNewlyFound;
    }
    public boolean hasChangeToReport() {
        return hasChangeToReport;
    }

    /**
     * Clears only the report flag; isNewlyFound keeps its value, and generateFileData reads it for
     * the message.
     */
    public void haveReportedChange() {
        hasChangeToReport = false;
    }
}
