/*
 * Records a file and its last-modified time when constructed, so callers can later detect a change
 * by comparing that stored time with the file's current one.
 */
package zero.assemble.flow.util;

import java.io.File;
import java.io.Serializable;

/**
 * 用于监听配置文件状态
 */
public class FileEntry implements Serializable {

	private static final long serialVersionUID = -5847399987924678514L;

	private long timestamp = 0;
	private File file = null;

	protected FileEntry(File file) {
		this.file = file;
		// A null file leaves the timestamp at zero.
		if (file != null)
			this.timestamp = file.lastModified();
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	/** 是否已更新 */
	public boolean isUpdated() {
		return timestamp != file.lastModified();
	}

	public boolean isUpdated(File file) {
		// Any file other than the stored one counts as updated.
		boolean result = true;
		if (file.equals(this.file)) {
			result = this.timestamp != file.lastModified();
		}
		return result;
	}

	public File getFile() {
		return this.file;
	}
}
