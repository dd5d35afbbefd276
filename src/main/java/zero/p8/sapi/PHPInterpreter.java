package zero.p8.sapi;

import com.ibm.phpj.reflection.ClassInformation;
import com.ibm.phpj.reflection.XAPIArgument;
import com.ibm.phpj.reflection.XAPIClass;
import com.ibm.phpj.reflection.XAPIMethod;
import com.ibm.phpj.reflection.XAPIObjectCallbackType;
import com.ibm.phpj.resources.ResourceService;
import com.ibm.phpj.sapi.FileLoadingStrategy;
import com.ibm.phpj.sapi.RuntimeFactory;
import com.ibm.phpj.sapi.RuntimeManager;
import com.ibm.phpj.sapi.SAPICallbacks;
import com.ibm.phpj.sapi.SAPIException;
import com.ibm.phpj.sapi.SAPIExceptionCode;
import com.ibm.phpj.sapi.UploadedFile;
import com.ibm.phpj.session.SessionHandler;
import com.ibm.phpj.session.SessionService;
import com.ibm.phpj.xapi.ConfigurationService;
import com.ibm.phpj.xapi.ConfigurationSettings;
import com.ibm.phpj.xapi.ObjectClassService;
import com.ibm.phpj.xapi.OutputService;
import com.ibm.phpj.xapi.RuntimeContext;
import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.array.XAPIArray;
import com.ibm.phpj.xapi.types.XAPIObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;
import zero.core.events.HandlerInfo;
import zero.core.interpreter.Interpreter;
import zero.core.logging.LogHelper;
import zero.io.PHPInputStreamType;
import zero.io.ZeroStreamTypeImpl;
import zero.network.internal.http.channel.cookies.impl.CookieHeaderByteParser;
import zero.network.vendor.http.channel.HttpConstants;

/**
 * @classdesc Wrapper class to manage and invoke a PHP class.
 * 
 *  Specific tasks include
 *  <ul>  
 *  <li> Acquiring a new PHP runtime instance if needed
 *  <li> Initializing the runtime environment and the SAPI within it 
 *  <li> identifying  the appropriete PHP class to  execute based on the handler passed in. 
 *  <li> executing the php script
 *  </ul>
 *  <p>
 *
 * Since a single http request goes through this instance executing a single 
 * event (such as GET), tasks such as finding and initializing 
 * and destroying the PHP class etc are encapsulated in 
 * helper functions.
 */
public class PHPInterpreter extends SAPICallbacks implements Interpreter {
	/** Class name. */
	private final static String CLASS_NAME = PHPInterpreter.class.getCanonicalName();

	/** Global static Logger object. */
	private final static Logger LOGGER = Logger.getLogger(CLASS_NAME, "zero.p8.sapi.messages");

	/** p8 version supported */
	private final static String P8_VERSION = "20081001153614";

	/** PHP configuration file name. */
	private final static String INI_FILE_NAME = "php.ini";

	/** Default PHP configuration file name. */
	private final static String INI_FILE_DEFAULT = "zero/p8/sapi/php.ini";

	/** SAPI name. */
	private final static String SAPI_NAME = "Zero";

	/** SAPI pretty name. */
	private final static String SAPI_PRETTY_NAME = "Project Zero SAPI";

	/** Constant {@value #RELATIVE_SCRIPT_DIR} indicating path segment that contains executable scripts **/
	private static final String RELATIVE_SCRIPT_DIR = File.separator + "app" + File.separator + "scripts";

	/** Constant {@value #REST_PREFIX} indicating a segment that has all the REST uri classes */
	private final static String REST_PREFIX = File.separator + "app" + File.separator + "resources";
	
	/** Constant {@value #PUBLIC_PREFIX} indicating a segment that has publically available php files */
	private final static String PUBLIC_PREFIX = File.separator + "public" + File.separator;

	/** Constant {@value #REST_HANDLER_CLASSNAME} that saves the name of the class that processes the request */
	private static final String REST_HANDLER_CLASSNAME = "/request/php/handlerClass";

	/** Include path made up of the script directories of the app and its dependencies */
	private static String scriptIncludePath;

	/** enum MethodEvents contains the method (event) names supported by this handler */
	private static enum MethodEvents {
		GET, POST, PUT, DELETE
	};

	/**
	 * list of method (event) names supported by this plugin. Updated by loading the enum MethodEvents
	 */
	private static List<String> methodEvents = new ArrayList<String>();

	/** enum CrudEvents contains the method (event) names supported by this handler */
	private static enum CrudEvents {
		list, retrieve, putCollection, update, create, postMember, deleteCollection, delete
	};

	/**
	 * list of method (event) names supported by this plugin. Updated by loading the enum CrudEvents
	 */
	private static List<String> crudEvents = new ArrayList<String>();

	// load up the events and their handlers
	static {
		for (CrudEvents e : CrudEvents.values()) {
			crudEvents.add(e.name());
		}

		for (MethodEvents e : MethodEvents.values()) {
			methodEvents.add(e.name());
		}
	}

	/** List of all script directories to be searched for any include */
	private static List<File> scriptDirectories = new ArrayList<File>();

	/** Handler name saved for debugging purpose **/
	private String handlerName;

	/** Content output specifically used for PHP scripts */
	private OutputService outputService = null;

	/** The PHP scripts are executed within this runtime manager */
	private RuntimeManager runtimeManager = null;

	/** Runtime that was active before this one, e.g. when a PHP handler invokes another PHP handler */
	private RuntimeManager originalRuntimeManager = null;

	/** requestId is used to extract and store the currently active runtime */
	private String requestId;

	/**
	 * If true, a new runtime is created for every invocation and destroyed afterwards.
	 * Otherwise a free runtime is acquired from the factory and returned to it for reuse.
	 */
	private boolean initAlways = false;

	/** No object callbacks are registered for the dynamically defined classes */
	private final static XAPIObjectCallbackType[] EMPTY_CALLBACK_TYPES = new XAPIObjectCallbackType[0];

	/** PHP supper globals */
	private SuperGlobals superGlobals = null;

	// Headers in http response
	/** Header to contain the Content-Type in an HTTP response message*/
	private static final String CONTENT_TYPE_HEADER = "Content-Type";
	private static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";
	private static final String SET_COOKIE_HEADER = "Set-Cookie";

	/** 
	 * static initializer that sets up the include path from the config and collects the
	 * scripts directories of all dependencies of the app.
	 */
	static {
		// Setup the include path - it tells PHP what directories to look under.
		// It does NOT tell php anything about the class names in them
		scriptIncludePath = (String) GlobalContext.zget("/config/root") + RELATIVE_SCRIPT_DIR
				+ File.pathSeparator;

		@SuppressWarnings("unchecked")
		List<String> listOfDependencies = (List<String>) GlobalContext
				.zget("/config/dependencies", null);
		// Without dependencies, the include path holds only the app's own scripts directory,
		// followed by a path separator.
		if (listOfDependencies != null) { // the package has deps?
			for (int i = 0; i < listOfDependencies.size(); i++) {
				String dependency = listOfDependencies.get(i);
				String dependencyRoot = (String) GlobalContext
						.zget("/config/dependencies/" + dependency);
				String scriptDir = dependencyRoot + RELATIVE_SCRIPT_DIR;
				File scriptDirF = new File(scriptDir);
				// Dependencies without a scripts directory are skipped, both in the include path
				// and in scriptDirectories. The dependency order from the configuration is kept.
				if (scriptDirF.exists()) {
					scriptIncludePath = scriptIncludePath + scriptDir
							+ File.pathSeparatorChar;
					scriptDirectories.add(scriptDirF);
				}
			}
		}
		LOGGER.logp(Level.FINE, CLASS_NAME, "static initializer",
				"Java.Library.Path=" + System.getProperty("java.library.path"));
		LOGGER.logp(Level.FINE, CLASS_NAME, "static initializer",
				"Java OS name=" + System.getProperty("os.name"));
		LOGGER.logp(Level.FINE, CLASS_NAME, "static initializer",
				"Java OS arch=" + System.getProperty("os.arch"));
	}

	/** 
	 * This function computes the path to the configuration in the app directory of the package.
	 *  
	 *  @return String -- Path to config directory off the root directory of the app. 
	 */
	private String getConfigRoot() {
		String appRoot = (String) GlobalContext.zget("/config/root");
		return appRoot + File.separator + "config"; 
	}

	/** Used in invoke() to derive the PHP classname from the trailing path segments
	 * of the specified handler's uri or include href.
	 * 
	 * @param handler
	 * @param pathSegments
	 * @return String -- PHP classname (stripped of extension)
	 */

	private String getPhpClassName(String handler, int pathSegments) {
		String phpClassName = null;

		LOGGER.logp(Level.FINE, CLASS_NAME, "getPhpClassName",
				"Using {0} as the REST prefix, {1} as the public prefix and "
						+ "{2} as the relative script directory ",
				new Object[] { REST_PREFIX,
						PUBLIC_PREFIX,
						RELATIVE_SCRIPT_DIR });

		// The prefixes are built with File.separator, so a handler path written with the other
		// separator style matches none of them and yields null.
		if (handler.indexOf(REST_PREFIX) >= 0 || handler.indexOf(PUBLIC_PREFIX) >= 0
				|| handler.indexOf(RELATIVE_SCRIPT_DIR) >= 0) {
			/* strip out the extension */
			int extAt = handler.lastIndexOf('.');
			// A dot at index 0 is kept, so a name like ".x" is not emptied.
			if (extAt > 0) {
				handler = handler.substring(0, extAt);
			}

			/* pick up the right number of trailing segments from the path to form the classname. */

			phpClassName = "";
			// Builds the class name from the last pathSegments segments, right to left. Each
			// trimmed prefix is lowercased, so only the file name keeps its case. For
			// "/r/app/resources/Foo/Bar.php" and 2 segments the result is "fooBar"; with 1 segment
			// it is "Bar".
			for (int ix = 0; ix < pathSegments; ix++) {
				int separatorAt = handler.lastIndexOf(File.separatorChar);
				// A separator at index 0 or at the very end leaves no segment to take, so the
				// whole result becomes null rather than a partial name.
				if (separatorAt > 0 && separatorAt < handler.length() - 1) {
					phpClassName = handler.substring(separatorAt + 1) + phpClassName;
					handler = handler.substring(0, separatorAt).toLowerCase();
				}
				else {
					LOGGER.logp(Level.FINE, CLASS_NAME, "getPhpClassName",
							"Failed to find path segment {0} from the end for {1}",
							new Object[] { Integer.toString(ix),
							handler });
					phpClassName = null;
					break;
				}
			}
		}
		else {
			LOGGER.logp(Level.FINE, CLASS_NAME, "getPhpClassName",
					"The handler {0} does not appear to be a REST uri,a public file or an included script",
					new Object[] { handlerName });
		}
		LOGGER.logp(Level.FINE, CLASS_NAME, "getPhpClassName",
				"Computing {0} as the handler classname for {1} ", new Object[] { phpClassName,
				handlerName });
		return phpClassName;
	}

	/**
	 *  Function returns the http response status code 
	 *  @return int - http status code
	 */
	public int getResponseStatus() {
		// Returns 0 when no status has been set.
		return ((Integer) GlobalContext.zget("/request/status", new Integer(0))).intValue();
	}

	/** @brief 
	 *  Verb based event names are uniform and therefore registered with a prefix. 
	 *  @param eventName
	 *  @return String method name that corresponds to & relies on the eventName passed in
	 */
	private String getMethodName(String eventName) {
		// For example, "DELETE" becomes "ondelete". A null eventName throws here.
		return ("on" + eventName.toLowerCase());
	}

	/**
	 * initRuntime() gets a PHP runtime (either a new one or one that has been initalized previously).
	 */
	private void initRuntime() throws IOException, SAPIException {
		/*
		 * Caching the original runtime manager allows execution of PHP scripts
		 * in other PHP scripts. If this occurs and we did not check for a
		 * cached runtime then we run the problem of the interior script trying
		 * to reuse a runtime that has been left in the not-ended state by the
		 * calling script
		 */

		this.requestId = PHPRuntimeFactory.getRequestId();
		// This is non-null when this invoke runs inside another PHP handler of the same request;
		// terminateRuntime restores it.
		originalRuntimeManager = PHPRuntimeFactory.getActiveRuntime(requestId);

		LOGGER.logp(Level.FINE, CLASS_NAME, "initRuntime",
				"Retrieved current runtime manager if any:" + originalRuntimeManager);

		if (originalRuntimeManager != null) {
			LOGGER.logp(Level.FINE, CLASS_NAME, "initRuntime",
					"Runtime being reused for multiple PHP script invocations in the same request context");
		}

		/*
		 * Create a new runtime if always init or if no free runtime is available
		 */

		if (initAlways || (runtimeManager = PHPRuntimeFactory.getFreeRuntime()) == null) {

			/*
			 * Find the parameter for the php.ini properties file under the
			 * config directory
			 */

			String configurationFileName;
			configurationFileName = getConfigRoot() + File.separator + INI_FILE_NAME;
			File configurationFile = new File(configurationFileName);
			ConfigurationService configurationService;

			// Without a php.ini under the app's config directory, the runtime uses the factory's
			// default configuration. The bundled default's location is only logged.
			if (!configurationFile.exists()) {
				// Write message to the log file and fall back to the default configuration.
				LOGGER.logp(Level.WARNING, CLASS_NAME, "invoke", "CONFIGURATION_FILE_LOAD_ERROR",
						configurationFile.getAbsolutePath());
				URL configUrl = this.getClass().getClassLoader().getResource(INI_FILE_DEFAULT);
				LOGGER.logp(Level.FINE, CLASS_NAME, "invoke", "Default configFile used: "
						+ configUrl.getFile());
				configurationService = RuntimeFactory.createConfigurationService();
			}
			else {
				configurationService = RuntimeFactory.createConfigurationService(configurationFileName);
			}

			// We set the SAPI name to return
			ConfigurationSettings cs = configurationService.getConfigurationSettings();
			// The SAPI names are set on the settings before createRuntime receives this
			// configuration.
			cs.setSAPIName(SAPI_NAME);
			cs.setSAPIPrettyName(SAPI_PRETTY_NAME);

			// Finally set up / create new PHP script runtime.
			runtimeManager = RuntimeFactory.createRuntime(configurationService, true);

			// Set the scriptIncludePath onto the include_path for this
			// run context, appended to any user specified path.
			// This is so the scripts can find all the dependent php files
			String includePath = runtimeManager.getFileLoadingStrategy()
					.getIncludePaths();
			// The configured include_path comes first and Zero's directories follow it. For
			// example, ".:/lib" becomes ".:/lib:/root/app/scripts:" where ':' is the path
			// separator.
			if (includePath != null && includePath.length() > 0) {
				includePath += File.pathSeparator + scriptIncludePath;
			}
			else
				includePath = scriptIncludePath;

			runtimeManager.getFileLoadingStrategy()
					.setIncludePaths(includePath);
			LOGGER.logp(Level.FINE, CLASS_NAME, "initRuntime", "ZERO_INCLUDE_PATH",
					new Object[] { includePath });

			// setup the dynamically defined classes
			ClassInformation[] gcUriClasses;
			gcUriClasses = GlobalContextUtils.buildClassInfo(runtimeManager);
			ObjectClassService objectClassService = runtimeManager.getRuntimeServices()
					.getObjectClassService();
			// If the first class is already defined, none of the remaining ones are registered.
			// This relies on all of them being registered together.
			for (ClassInformation classInfo : gcUriClasses) {
				if (objectClassService.isClassDefined(classInfo.getName())) {
					// classes already registered in this runtime
					break;
				}
				objectClassService.registerClass(classInfo, null, null,
						EMPTY_CALLBACK_TYPES);
			}

		}

		// set this before we start making PHP calls
		runtimeManager.switchTo();

		// Register the session handlers
		RuntimeServices runtimeServices = runtimeManager.getRuntimeServices();

		// Session handlers are registered once per runtime. A runtime reused from the factory
		// already has them and is left as is.
		SessionService sessionService = runtimeServices.getSessionService();
		SessionHandler handler = sessionService
				.getHandler(GlobalContextUserZoneSessionHandler.getName());
		if (handler == null) {
			// not registered yet.
			handler = new GlobalContextUserZoneSessionHandler();
			handler.initSessionHandler(runtimeServices);
			sessionService.registerHandler(handler);
		}

		handler = sessionService.getHandler(GlobalContextSessionHandler.getName());
		if (handler == null) {
			// not registered yet.
			handler = new GlobalContextSessionHandler();
			handler.initSessionHandler(runtimeServices);
			sessionService.registerHandler(handler);
		}

		// after ALL the callbacks have been set into the runtime
		// and methods directly invoked on the runtime/sapi wrappers
		PHPRuntimeFactory.setActiveRuntime(requestId, runtimeManager);
	}

	/**
	 * Destroy and cleanup a PHP script runtime
	 */
	private void destroyRuntime() {
		LOGGER.logp(Level.FINE, CLASS_NAME, "destroyRuntime", "Destroying runtime:" + runtimeManager);
		// The null check makes a second call a no-op. That happens when an error path destroys the
		// runtime and terminateRuntime then runs with initAlways set.
		if (runtimeManager != null) {
			// Detaches this interpreter as the callback target before the runtime is disposed.
			runtimeManager.setSAPICallbacks(null);
			runtimeManager.dispose();
			runtimeManager = null;
		}
	}

	/**
	 * If a new runtime is always initialized for each script execution
	 * then destroy it, otherwise return the runtime back to the factory for reuse.
	 *  
	 * @throws SAPIException
	 */
	private void terminateRuntime() throws SAPIException {
		LOGGER.logp(Level.FINE, CLASS_NAME, "terminateRuntime", "Terminating runtime:" + runtimeManager);
		// This also runs from invoke's finally block after the error paths have already called
		// destroyRuntime. Those leave runtimeManager null, so a failed runtime is never handed
		// back to the factory for reuse.
		if (initAlways) {
			destroyRuntime();
		}
		else if (runtimeManager != null) {
			runtimeManager.setSAPICallbacks(null);
			PHPRuntimeFactory.releaseRuntime(runtimeManager);
			runtimeManager = null;

		}

		/*
		 * Restore the original rt (the one that was active before this one was
		 * activated) into the SAPI
		 */

		PHPRuntimeFactory.setActiveRuntime(requestId,
				originalRuntimeManager);

		/*
		 * And now enable it (otherwise the parent script goes off and restarts
		 * itself relative to this rt)
		 */

		if (originalRuntimeManager != null) {
			// The requestId is pointed back at the caller's runtime and that runtime is switched
			// in again, so a parent script continues on its own runtime after a nested PHP handler
			// returns.
			originalRuntimeManager.switchTo();
			originalRuntimeManager = null;
		}

		/*
		 * If we don't have an original rt be
		 * sure we don't leave this runtime in the active list.
		 */

		else
			PHPRuntimeFactory.removeActiveRuntime(requestId);
	}

	/**
	 * Method to invoke execution of the specified handler
	 * @param info - holds the php script file name to execute. The name is stored in internal and globlal context 
	 * for error logging.
	 */
	public void invoke(HandlerInfo info) {
		// Get the name of the script to execute.
		handlerName = info.handler;
		String eventName = (String) GlobalContext.zget("/event/_name");
		LOGGER.logp(Level.FINE, CLASS_NAME, "invoke", "Got invoked with event:" + eventName);

		File handlerFile = new File(handlerName);
		// A name that is not an existing path is tried relative to the dependency script
		// directories. If it is not found there, invoke returns without creating a runtime or
		// setting a status.
		if (!handlerFile.exists()) {
			String newHandlerName = scriptLocate(handlerName);
			if (null == newHandlerName) {
				// Write message to the log file and return.
				LOGGER.logp(Level.WARNING, CLASS_NAME, "invoke", "SCRIPT_NOT_FOUND",
						new Object[] { handlerName });
				return;
			}
			else
				handlerName = newHandlerName;
		}
		String phpClassName = null;
		String methodName = null;

		// Caveat: given we use a 1 to 1 mapping and
		// the script is really not bound to a given event, the
		// class/method names really have to have a known shape so that a
		// script author knows what to name the script and the method that
		// needs to be executed within.
		phpClassName = getPhpClassName(handlerName, 1);
		methodName = getMethodName(eventName);

		try {
			// Initialize runtime and set up all the callbacks and data
			initRuntime();

			// Set the callback object
			runtimeManager.setSAPICallbacks( this );
			LOGGER.log(Level.FINE, "Done with initialization:" + runtimeManager);

			// Record the name of the PHP class handling the request
			if (phpClassName != null)
				GlobalContext.zput(REST_HANDLER_CLASSNAME, phpClassName);

			try {
				// Create a php output stream to write to.
				OutputStream connectionOut = (OutputStream) GlobalContext
						.zget("/request/outputStream");
				PrintStream phpOut = new PrintStream(connectionOut);

				// Set the output service output stream to the connection output.
				outputService = runtimeManager.getRuntimeServices()
						.getOutputService();
				outputService.setOutputStream(phpOut);

				// Register PHP and ZERO file stream types.
				ResourceService resourceService = runtimeManager.getRuntimeServices()
						.getResourceService();

				PHPInputStreamType phpFileStreamType = new PHPInputStreamType( runtimeManager.getRuntimeServices() );
				resourceService.registerFileStreamType( phpFileStreamType );
				phpFileStreamType.setInputStream( (InputStream) GlobalContext.zget("/request/input") );

				ZeroStreamTypeImpl zeroStreamType = null;
				zeroStreamType = new ZeroStreamTypeImpl( runtimeManager.getRuntimeServices() );
				resourceService.registerFileStreamType( zeroStreamType );

				// uploaded files
				@SuppressWarnings("unchecked")
				Map<String,Map<String,String>[]> uploadedFiles = 
					(Map<String,Map<String,String>[]>) GlobalContext.zget("/request/files", java.util.Collections.emptyMap());

				// Each form field name may carry several files, and every entry becomes its own
				// UploadedFile sharing that field name. A request without /request/files has none.
				Set<String> keySet = uploadedFiles.keySet();
				Iterator<String> iter = keySet.iterator();
				while (iter.hasNext()) {
					String nameAttr = iter.next();
					Map<String,String>[] mapArray = uploadedFiles.get(nameAttr);
					for (Map<String, String> map : mapArray) {
						UploadedFile upfile = new UploadedFile();
						upfile.setContentType(map.get(CONTENT_TYPE_HEADER));				
						upfile.setFormElementName(nameAttr);
						upfile.setOriginalName(map.get("filename"));
						upfile.setTempPathname(map.get("path"));

						runtimeManager.setUploadedFile( upfile );
					}
				}


				// The runtime receives the output stream, stream types and uploaded files before
				// startRequest. The super globals are built only after it.
				runtimeManager.startRequest();

				// Resolve the super globals
				superGlobals = new SuperGlobals( runtimeManager, info );

				// Copy any previous super globals here.
				if (originalRuntimeManager != null)
					SuperGlobals.copy(runtimeManager, originalRuntimeManager);

				// use the directory of the script as the current working directory
				FileLoadingStrategy fls = runtimeManager.getFileLoadingStrategy();
				if (fls!= null) {
					File f     = new File(this.handlerName); 
					if (f!= null) {
						fls.setCurrentWorkingDirectory(f.getParentFile().getAbsolutePath());
					}
				} 

				// Check for execution of PHP debugger.
				String debugProperties = System.getProperty("p8.debug");
				// Setting the p8.debug system property runs the script under the PHP debugger,
				// with the property value passed as its settings.
				if (debugProperties != null) {
					runtimeManager.debugExecuteScript(handlerName, debugProperties);
				}
				else {
					runtimeManager.executeScript(handlerName);
				}

				try {

					// then call the event method of the handler class, if there is one
					if (phpClassName != null) {
						ObjectClassService objectService = runtimeManager.getRuntimeServices()
						.getObjectClassService();
						XAPIClass phpClass = null;
						XAPIMethod phpMethod = null;
						XAPIMethod phpConstructorMethod = null;

						// A class is used only if the executed script defined it. Otherwise the
						// script's top-level code is the whole handling.
						if (objectService.isClassDefined(phpClassName)) {
							phpClass = objectService.getXAPIClass(phpClassName);
						}

						if (phpClass != null) {

							XAPIMethod[] methods = phpClass.getMethods();
							for (XAPIMethod m : methods) {
								String name = m.getName();
								// Event methods are matched case-insensitively. Event "GET" gives
								// "onget", which finds onGet or ONGET, and the first match in
								// getMethods order wins.
								if (name.toLowerCase().equals(methodName)) {
									phpMethod = m;
									break;
								}
							}

							// find default constructor
							XAPIMethod[] constructors = phpClass.getConstructors();
							// Only a zero-argument constructor is run. If every constructor takes
							// arguments, the object is created without any constructor being
							// called.
							for (XAPIMethod m : constructors) {
								XAPIArgument[] args = m.getArguments();
								if (args.length == 0) {
									phpConstructorMethod = m;
									break;
								}
								LOGGER.logp(Level.FINE, CLASS_NAME, "invoke",
										"Constructor args" + m.getArguments());
							}
						}

						if (null == phpClass) {
							LOGGER.logp(Level.FINE, CLASS_NAME, "invoke",
									"Could not find class with name " + phpClassName
									+ " in script " + handlerName
									+ "; Assuming script (outside class definition) based invocation");
						}
						else if (null == phpMethod) {
							// not a case for a warning - the script may not define a method for every event
							LOGGER.logp(Level.FINE, CLASS_NAME, "invoke",
									"Could not find method with name " + methodName + " in class:"
									+ phpClassName + " in script " + handlerName
									+ "; Assuming script (outside class definition) based invocation");
						}
						else {
							LOGGER.logp(Level.FINE, CLASS_NAME, "invoke",
									"Invoking method {0} on object of  resource class {1}", 
									new Object[] {methodName, phpClassName});
				
							XAPIObject phpObject = objectService.createObject(phpClass);
							RuntimeContext runtimeCtxt = objectService.createRuntimeContext(
									null, null);

							// run the default constructor if found
							if (phpConstructorMethod != null) {
								objectService
										.invokeMethod(phpConstructorMethod, phpObject,
												runtimeCtxt);
							}
							objectService.invokeMethod(phpMethod, phpObject, runtimeCtxt);
						}
					}

					// endRequest and the flush run only on success here; a failure goes to
					// processThrowable instead.
					runtimeManager.endRequest();
					outputService.flush();
					if (LOGGER.isLoggable(Level.FINE))
						LOGGER.fine("Script execution finished [" + handlerName + "]");
				}
				catch (Throwable th) {
					runtimeManager.processThrowable(th);
				}
			}
			catch (SAPIException ex) {
				// Write a log file message noting error.
				outputService.flush();
				LogHelper.log(LOGGER, Level.WARNING, CLASS_NAME, "invoke",
						"HANDLER_EXECUTION_ERROR", new Object[] { handlerName });

				// Builds the message to write for error code.
				String message = ex.getMessage();
				if (message != null) {
					LogHelper.log(LOGGER, Level.WARNING, CLASS_NAME, "invoke", "P8_INFO_LINE",
							new Object[] { message });
				}
				// by default the printStackTrace() writes to system.err
				if (ex.getExceptionCode() != SAPIExceptionCode.ErrorRaised) {
					// Stack traces are logged for every failure except ErrorRaised. The cause's
					// trace is used in preference to the wrapper's.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					PrintStream ps = new PrintStream(baos);
					Throwable t = ex.getCause();
					if (t == null) {
						ex.printStackTrace(ps);
					}
					else {
						t.printStackTrace(ps);
					}
					String debugTrace = baos.toString();
					if (debugTrace != null) {
						LogHelper.log(LOGGER, Level.WARNING, CLASS_NAME, "invoke",
								"P8_INFO_LINE", new Object[] { debugTrace });
					}
				}

				// If errors are not displayed, set the status to a 500 error code.
				if (!runtimeManager.getRuntimeServices().getErrorService().isDisplayErrors()) {
					// With display_errors off the response becomes 500. With it on, 200 is used
					// unless the script has already set a status.
					GlobalContext.zput("/request/status", 500);
				}
				else {
					// If we are displaying any generated error message
					// we should ensure that the response status is set to
					// some viable default if not already set.
					if (!PHPRuntimeFactory.isResponseStatusSet(requestId)) {
						GlobalContext.zput("/request/status", 200);
					}
				}

				// End the request and discard the runtime.
				runtimeManager.endRequest();
				// Disposing here leaves runtimeManager null, so terminateRuntime in the finally
				// block neither releases it to the factory nor disposes it twice.
				destroyRuntime();
			}
		}
		catch (Exception ex) {
			LogHelper.log(LOGGER, Level.SEVERE, CLASS_NAME, "invoke",
					"RUNTIME_INIT_ERROR", handlerName, ex );
			GlobalContext.zput("/request/status", 500);
			// runtimeManager is also set to null here, for the same reason as in the SAPIException
			// path.
			destroyRuntime();
		}
		finally {
			try {
				terminateRuntime();
			}
			catch (Exception ex) {
				LogHelper.log(LOGGER, Level.SEVERE, CLASS_NAME, "invoke", "RUNTIME_TERMINATE_ERROR",
						new Object[] { handlerName, requestId }, ex );
			}
		}
	}

	/**
	 * Logs error messages from the PHP runtime after flushing its output
	 * @param errorMsg Message to log
	 */
	public void logError(byte[] errorMsg) {

		// Output written so far is flushed before the message is logged. Each missing piece is
		// tolerated and only noted at FINE.
		if (runtimeManager == null)
			LOGGER.log(Level.FINE, "runtimeManager is null");
		else if (runtimeManager.getRuntimeServices() == null)
			LOGGER.log(Level.FINE, "runtimeServices is null");
		else if (runtimeManager.getRuntimeServices().getOutputService() == null)
			LOGGER.log(Level.FINE, "outputservice is null");
		else
			this.runtimeManager.getRuntimeServices().getOutputService().flush();
		
		// The bytes are decoded with the platform default charset.
		LOGGER.logp(Level.WARNING, CLASS_NAME, "logError", new String(errorMsg));
	}

	/** Looks up the named script in the registered script directories. */
	private String scriptLocate(String handlerName) {
		String absPathToScript = null;
		// Only dependency script directories are searched, in configuration order. The app's own
		// scripts directory is not in this list. The first existing match wins.
		for (File scriptDir : scriptDirectories) {
			String path = scriptDir.getAbsolutePath() + File.separator + handlerName;
			File scriptFile = new File(path);
			if (scriptFile.exists()) {
				absPathToScript = path;
				break;
			}
		}

		return absPathToScript;
	}

	/** @brief Method to return  environment variables to the PHP runtime
	 * @param property Name of the environment variable
	 */
	public String getEnv(String property) {
		// Returns null for an unset variable.
		return System.getenv(property);
	}

	public String getP8VersionInfo() {
		return P8_VERSION;
	}

	public String toString() {
		return this.getClass().getName();
	}

	/**
	 * @see java.lang.Object#equals(Object) identifies objects based on the
	 *      requestId only compares against PHPInterpreter type
	 */
	public boolean equals(Object o) {
		// requestId is compared with ==, so two interpreters are equal only when they hold the
		// same String instance or both have none yet.
		return ((o instanceof PHPInterpreter) && this.requestId == ((PHPInterpreter) o).requestId);
	}

	/**
	 * 	This function is called when the PHP script tries to set the status of the response.<br>
	 *	It also sets the response status set flag in the chain of runtime managers to be true.
	 *	@param statusCode - the HTTP response status code
	 */
	public void setResponseStatus(int statusCode) {
		// The status is also marked as set, so an error path with display_errors on keeps the
		// script's status instead of forcing 200.
		GlobalContext.zput("/request/status", statusCode);
		PHPRuntimeFactory.setResponseStatus();
	}

	/**
	 * List the headers that are currently set - in the global context
	 */
	
	public XAPIArray listResponseHeaders() {
		XAPIArray headers = runtimeManager.getRuntimeServices()
				.getVariableService().createArray();

		// We just push out all the headers that have been set in the outgoing area
		for (String headerKey : GlobalContext.zlist("/request/headers/out")) {
			List<String> rawHeaderList = (List<String>) GlobalContext.zget(headerKey);
			
			// This joins all values of one outgoing header. Key
			// "/request/headers/out/Cache-Control" with values ["no-cache","no-store"] gives
			// "Cache-Control:no-cache,no-store", with no space after the colon.
			String rawHeader = headerKey.substring(headerKey.lastIndexOf('/')+1) + ":" ;
			for (Iterator<String> it =rawHeaderList.iterator() ; it.hasNext() ;){
				rawHeader += it.next();
				if (it.hasNext()) 
					rawHeader += ',';   
			}

			LOGGER.fine("listResponseHeaders: Global context key " + headerKey + " value = "
					+ GlobalContext.zget(headerKey + "#0"));
			headers.putAtTail(rawHeader);
		}
		return headers;
	}

	public void setResponseHeader(String headerName, String headerValue, boolean replace) {

		// Content-Type always replaces, whatever replace says. Other headers are appended only
		// when replace is false and the header already exists; otherwise the value is put,
		// replacing any earlier one.
		if (headerName.equalsIgnoreCase(CONTENT_TYPE_HEADER)) {
			GlobalContext.zput("/request/headers/out/Content-Type", headerValue);
		}
		else if (headerName.equalsIgnoreCase(WWW_AUTHENTICATE_HEADER)) {
			// A WWW-Authenticate header implies that the status has to be set to 401.
			GlobalContext.zput("/request/status", 401);
			GlobalContext.zput("/request/headers/out/WWW-Authenticate", headerValue);
		}
		else if (headerName.equalsIgnoreCase(SET_COOKIE_HEADER)) {
			CookieHeaderByteParser parser = new CookieHeaderByteParser();
		    // Set-Cookie values are parsed into Cookie objects and kept under /request/cookies/out
		    // rather than among the outgoing headers. With replace set, this list overwrites any
		    // cookies set earlier in the request.
		    List<Cookie> cookies = parser.parse( (headerValue.getBytes()), HttpConstants.HDR_SET_COOKIE);
		    ArrayList<Cookie> cookielist = new ArrayList<Cookie>(cookies);
		    if (replace) {
		    	GlobalContext.zput("/request/cookies/out",cookielist);
		    }
		    else {
		    	GlobalContext.zpost("/request/cookies/out",cookielist);
		    }
		}
		else
			if (!replace
					&& GlobalContext.zlist("/request/headers/out", false).contains(headerName)) {
				// headers are only replaced if you call GZ.put()
				GlobalContext.zpost("/request/headers/out/" + headerName, headerValue);
			}
			else {
				// force it ito the context
				GlobalContext.zput("/request/headers/out/" + headerName, headerValue);
			}
	}

	/**
	 * This function is called to find if the headers have already been sent from the script.
	 * 
	 * @return true/false depending on whether headers have already been sent or not.
	 */
	public boolean headersSent() {
		return (Boolean)GlobalContext.zget("/request/headers/sent");
	}

	// superglobals proxies
	
	public List<String[]> getHttpCookieData() {
		// superGlobals is set only once invoke reaches startRequest, so these proxies work only
		// during script execution.
		return superGlobals.getHttpCookieData();
	}

	public List<String[]> getHttpGetData() {
		return superGlobals.getHttpGetData();
	}

	public List<String[]> getHttpPostData() {
		return superGlobals.getHttpPostData();
	}

	@Override
	public void setCookie(String name, String value, Integer maxAge, String path, String domain,
			Boolean secure, Boolean httpOnly) {

		Cookie newCookie = new Cookie(name,value);
		// A null maxAge leaves the Cookie's own default. Empty path or domain strings are treated
		// like null.
		if (maxAge != null)
			newCookie.setMaxAge(maxAge);

		if (path != null && path.length() > 0)
			newCookie.setPath(path);

		if (domain != null && domain.length() > 0)
			newCookie.setDomain(domain);

		if (secure != null)
			newCookie.setSecure(secure);

		if (httpOnly != null)
			newCookie.setHttpOnly(httpOnly);

		List<Cookie> cookies = (List<Cookie>) GlobalContext
				.zget("/request/cookies/out");

		// The first cookie of a request creates and stores the list; later calls add to the list
		// held in the context.
		if (null == cookies) {
			cookies = new ArrayList<Cookie>();
			GlobalContext.zput("/request/cookies/out",cookies);
		}
		cookies.add(newCookie);
		LOGGER.log(Level.FINE, "cookie len" + cookies.size());
		return;
	}
}
