package zero.io;

import com.ibm.phpj.resources.Resource;
import com.ibm.phpj.resources.ResourceService;
import com.ibm.phpj.resources.ResourceType;
import com.ibm.phpj.resources.ResourceTypeNames;
import com.ibm.phpj.streams.ConfigurationOptions;
import com.ibm.phpj.streams.FileStream;
import com.ibm.phpj.streams.FileStreamTypeBaseImpl;
import com.ibm.phpj.streams.FileStreamTypeFeatures;
import com.ibm.phpj.streams.StreamContext;
import com.ibm.phpj.streams.StreamFactory;
import com.ibm.phpj.streams.StreamFeatures;
import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.XAPIErrorType;
import com.ibm.phpj.xapi.XAPIException;
import com.ibm.phpj.xapi.XAPIExceptionCode;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;

/**
 * Class that implements the zero:// wrapper, allowing GC resource to act like a stream resource wrapper with the scheme
 * name of "zero://".
 *
 */
public class ZeroStreamTypeImpl extends FileStreamTypeBaseImpl {
    private static final String CLASSNAME = ZeroStreamTypeImpl.class.getCanonicalName();
    private final static Logger logger = Logger.getLogger(CLASSNAME, "zero.p8.sapi.messages");
	private static final AtomicInteger seqNumber = new AtomicInteger();

	public static final String ZERO_SCHEME_NAME = "zero";
	public static final String ZERO_SCHEME_PREFIX = "zero://";
	private InputStream is;
	private RuntimeServices runtimeServices;

    public ZeroStreamTypeImpl(RuntimeServices runtimeServices) {
        super();
        this.runtimeServices = runtimeServices;
        setSchemeName(ZERO_SCHEME_NAME);
        //Configure the stream types features some is related to how the
        // PHP runtime handles this stream
        FileStreamTypeFeatures typeFeatures = new FileStreamTypeFeatures();
        setFileStreamTypeFeatures(typeFeatures);

        StreamFeatures streamFeatures = new StreamFeatures();
        // Reading and writing are both advertised because the stored object may face either way.
        // Locking, peeking, newline translation and truncation are not offered.
        streamFeatures.setRead(true).setWrite(true).setLock(false).setPeek(false).setTranslate(false).setTruncate(false);
        setStreamFeatures(streamFeatures);
    }

    @Override
    public Resource open(ConfigurationOptions configurationOptions, StreamContext streamContext, String url, String mode) {
	    boolean persistent = configurationOptions.getPersistent();
        // Persistent and non-persistent versions of the STREAM resource types
        String resourceTypeName = ResourceTypeNames.getResourceTypeName(persistent);

        // Get resource information for a stream
        ResourceService resourceService = runtimeServices.getResourceService();
        ResourceType resourceType = resourceService.getResourceType(resourceTypeName);

        // Wrap the input or output stream found in the GC, where url= zero://gc/path
        if (url.startsWith(ZERO_SCHEME_PREFIX)) {
        	String gcUrl = url.substring(ZERO_SCHEME_PREFIX.length());
        	Object stream = GlobalContext.zget(gcUrl, null);
        	FileStream fileStream=null;
        	if (null != stream) {
        		// Only these two stream types are wrapped, and InputStream is tested first. Any
        		// other object leaves fileStream null.
        		if(stream instanceof InputStream) {
        			fileStream = StreamFactory.createInputStreamFileStream(runtimeServices, (InputStream)stream, url, configurationOptions, mode, streamContext, this);
        		} else if(stream instanceof OutputStream) {
        			fileStream = StreamFactory.createOutputStreamFileStream(runtimeServices, (OutputStream)stream, url, configurationOptions, mode, streamContext, this);
        		}
        	}
        	// Covers both an absent key and an object that is not a stream. The warning names the
        	// full URL, and returning null here lets the PHP caller carry on rather than facing
        	// the exception thrown for a wrong scheme.
        	if(null == fileStream) {
        		runtimeServices.getErrorService().raiseError(XAPIErrorType.Warning, logger.getResourceBundle(), "STREAM_RESOURCE_UNAVAILABLE", new Object[]{url});
        		return null;
        	}
        	return resourceType.createResource(null,false,fileStream,null);
        }

		throw new XAPIException(XAPIExceptionCode.InvalidArgument);
    }
}
