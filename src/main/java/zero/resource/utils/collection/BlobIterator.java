package zero.resource.utils.collection;

import java.sql.Blob;
import java.sql.SQLException;
import java.util.Iterator;

import zero.data.internal.DataRuntimeExceptionFactory;

public class BlobIterator extends AbstractIterator<byte[]> implements Iterable<byte[]> {
	
	private final Blob blob;
	private final int length;
	// Blob positions are 1-based
	private int pos = 1;
	
	public BlobIterator(Blob blob, int bufferSize) { 
		this.blob = blob;
		this.length = bufferSize;
	}
	public BlobIterator(Blob blob) { this(blob,1024); }
	
	@Override
	public Iterator<byte[]> iterator() { return this; }

	@Override
	protected byte[] computeNext() {
		try {
			// Reads up to length bytes from 1-based pos; with the default 1024, successive calls
			// start at 1, 1025, 2049. Past the blob's last byte the data ends.
			if (pos > this.blob.length()) return endOfData();
			byte bytes[] = this.blob.getBytes(pos, this.length);
			pos += this.length;
			return bytes;
		} 
		catch(SQLException e) {
			// computeNext declares no checked exceptions, so SQLException goes out through
			// DataRuntimeExceptionFactory.
			throw DataRuntimeExceptionFactory.create(e);
		}
	}

}
