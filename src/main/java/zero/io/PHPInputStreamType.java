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
import com.ibm.phpj.xapi.XAPIException;
import com.ibm.phpj.xapi.XAPIExceptionCode;

import java.io.InputStream;

public class PHPInputStreamType extends FileStreamTypeBaseImpl {
	private static final String PHP_FILE_STREAM_SCHEME_NAME = "php";

	/**
	 * Shared by every resource opened from this instance, and null until setInputStream is called.
	 */
	private InputStream is;
	private RuntimeServices runtimeServices;

	 public PHPInputStreamType(RuntimeServices runtimeServices){
        super();
        this.runtimeServices = runtimeServices;
        setSchemeName(PHP_FILE_STREAM_SCHEME_NAME);

        FileStreamTypeFeatures typeFeatures = new FileStreamTypeFeatures();
        setFileStreamTypeFeatures(typeFeatures);

        StreamFeatures streamFeatures = new StreamFeatures();
        streamFeatures.setRead(true);
        setStreamFeatures(streamFeatures);
    }

    public void setInputStream(InputStream is) {
    	this.is = is;
    }

    public Resource open(ConfigurationOptions configurationOptions, StreamContext streamContext, String url, String mode) {
	    boolean persistent = configurationOptions.getPersistent();
        // Persistent and non-persistent versions of the STREAM resource types
        String resourceTypeName = ResourceTypeNames.getResourceTypeName(persistent);

        // Get resource information for a stream
        ResourceService resourceService = runtimeServices.getResourceService();
        ResourceType resourceType = resourceService.getResourceType(resourceTypeName);

        // All we support here is php://input
        if (url.equalsIgnoreCase("php://input")) {
        	FileStream fileStream = StreamFactory.createInputStreamFileStream(runtimeServices, is, url, configurationOptions, mode, streamContext, this);
        	return resourceType.createResource(null,false,fileStream,null);
        }

		// Any other php URL is rejected with an exception rather than a warning.
		throw new XAPIException(XAPIExceptionCode.InvalidArgument);
    }
}
