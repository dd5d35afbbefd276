package zero.management.nativ.process;

import java.io.InputStream;
import java.util.Properties;

/**
 * PropsLoader facilitates loading properties file containing properties assocaiting classnames of implementations
 * which implement ProcessObjectfactory interface for different parts of the platform
 * 
 */
public class PropsLoader {

	// The property file containing the impl property..
	private static  String propsFile = "zero/management/nativ/process/processImpl.properties";

	/**
	 * The path is resolved from the class loader root. If the file is absent, the stream is null
	 * and load throws NullPointerException, which ProcessFactory wraps as ProcessOpException.
	 */
	protected Properties loadProperties() throws Exception {		
		// Fetch the properties from the properties file....
	    InputStream is = getClass().getClassLoader().getResourceAsStream(propsFile);
	    Properties props = new Properties();
	    props.load(is);
	    is.close();
	    return props;
		
	}

}
