/*
 * Exposes PHP-callable functions that read, write, delete, list and dump path-keyed entries in the
 * shared GlobalContext, plus helpers for firing events, rendering views and resolving virtual
 * files. Writes from zput and zpost go through postput, which picks a conversion based on the PHP
 * type of the value argument before storing it. Reads from zget go through postProcess, which
 * turns maps, collections, arrays, streams and DOM nodes back into values PHP can use. Failures in
 * these calls are mostly reported as PHP warnings, using message keys looked up in the logger's
 * resource bundle. The docroot string is static state shared by every instance and filled lazily.
 */
package zero.php;

import com.ibm.phpj.resources.Resource;
import com.ibm.phpj.streams.ConfigurationOptions;
import com.ibm.phpj.streams.FileStreamType;
import com.ibm.phpj.streams.StreamContext;
import com.ibm.phpj.xapi.ExtensionBaseImpl;
import com.ibm.phpj.xapi.RuntimeContext;
import com.ibm.phpj.xapi.XAPIErrorType;
import com.ibm.phpj.xapi.XAPIException;
import com.ibm.phpj.xapi.annotations.XAPIArguments;
import com.ibm.phpj.xapi.annotations.XAPIExtension;
import com.ibm.phpj.xapi.annotations.XAPIFunction;
import com.ibm.phpj.xapi.array.XAPIArray;
import com.ibm.phpj.xapi.types.XAPIObject;
import com.ibm.phpj.xapi.types.XAPIValueType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Node;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.utils.VDirectory;
import zero.core.views.ViewEngine;
import zero.json.JSONUtils;
import zero.p8.sapi.PHPAtomUtils;
import zero.p8.sapi.PHPRuntimeFactory;
import zero.php.xml.XMLXAPICallback;

@XAPIExtension("ZeroExtension")
public class ZeroExtension extends ExtensionBaseImpl {
    
    private static final String CLASSNAME = ZeroExtension.class.getCanonicalName();
    /**
     * The logger is bound to the "zero.p8.sapi.messages" bundle, and every raiseError call here
     * looks up its message key, such as GLOBALCONTEXT_PUT_ERROR, through
     * logger.getResourceBundle().
     */
    private static final Logger logger = Logger.getLogger(CLASSNAME, "zero.p8.sapi.messages");
    
    private static final String PARAMS_URL="request/params";
    
    /**
     * Null until the first DOCROOT call fills it.
     */
    private static String docroot;
    
    @XAPIFunction("DOCROOT")
    public void docroot(RuntimeContext ctx) throws XAPIException {
        // Computed once from "/config/root" on the first call and then shared by all later calls. A
        // later change to "/config/root" is therefore not seen.
        if (docroot==null) {
            // For example, a "/config/root" value of "/app" yields "/app/public".
            docroot = GlobalContext.zget("/config/root")+"/public";
        }
        ctx.setReturnValue(docroot);
   }
    
    @XAPIArguments(DefaultValueTypes={XAPIValueType.String, XAPIValueType.String},
                   DefaultValues={"",""},
                   MandatoryArguments=2)
    @XAPIFunction("zput")
    public void zput(RuntimeContext ctx) throws XAPIException {
        // Passing false makes postput store the converted value through GlobalContext.zput.
        postput(ctx, false);
    }
    
    @XAPIArguments(DefaultValueTypes={XAPIValueType.String, XAPIValueType.String},
                   DefaultValues={"",""},
                   MandatoryArguments=2)
    @XAPIFunction("zpost")
    public void zpost(RuntimeContext ctx) throws XAPIException {
        // Uses the same conversions as zput, but passing true stores the value through
        // GlobalContext.zpost.
        postput(ctx, true);
    }
    
    /**
     * Reads the key from argument 0 and branches on the runtime type of argument 1, so the String
     * default types declared on zput and zpost do not decide the conversion. Each branch converts
     * the value and then calls zpost or zput according to the flag. Any Throwable is caught,
     * printed and raised as a warning, so no exception from storing reaches the PHP caller.
     */
    void postput(RuntimeContext ctx, boolean post) {

        String key = ctx.getStringArgument(0).getString();
        XAPIValueType type =ctx.getArgumentType(1);
        Object value = null;
        
        try {
            if (type == XAPIValueType.Boolean) {
                if (post) {
                    GlobalContext.zpost(key, ctx.getBooleanArgument(1));
                } else {
                    GlobalContext.zput(key, ctx.getBooleanArgument(1));
                }
            } else if (type == XAPIValueType.Double) {
                if (post) {
                    GlobalContext.zpost(key, ctx.getDoubleArgument(1));
                } else {
                    GlobalContext.zput(key, ctx.getDoubleArgument(1));
                }
            } else if (type == XAPIValueType.String) {
                // An optional third argument set to true keeps the value as binary data through
                // getBinaryString instead of decoded text, as in zput("/x", $bytes, true).
                if (ctx.countArguments() > 2 && ctx.getBooleanArgument(2)) {
                    value = ctx.getStringArgument(1).getBinaryString();
                } else {
                    value = ctx.getStringArgument(1).getString();
                }
                if (post) {
                    GlobalContext.zpost(key, value);
                } else {
                    GlobalContext.zput(key, value);
                }
            } else if (type == XAPIValueType.Integer) {
                if (post) {
                    GlobalContext.zpost(key, ctx.getIntegerArgument(1));
                } else {
                    GlobalContext.zput(key, ctx.getIntegerArgument(1));
                }
                // Only an integer stored under "/request/status" makes the runtime apply the
                // response status; a status passed as a string or double is stored but does not
                // trigger this call.
                if (key.equals("/request/status")) {
                    PHPRuntimeFactory.setResponseStatus();
                }
            } else if (type == XAPIValueType.Array) {
                // The JSON and XML output keys get a JSON-compatible copy of the array. The atom
                // output key is matched both with and without a leading slash. Any other key
                // stores the plain copy made by copyOut(true).
                if (key.equals("/request/json/output")|| key.equals("/request/xml/output")) {
                    value = JSONUtils.makeJsonCompatible(ctx.getArrayArgument(1), true);
                } else if (key.equals("/request/atom/output")||key.equals("request/atom/output")){
                    XAPIArray array = ctx.getArrayArgument(1);
                    value = PHPAtomUtils.convertArray(array);
                } else {
                    value =  ctx.getArrayArgument(1).copyOut(true);
                }
                if (post) {
                    GlobalContext.zpost(key, value);
                } else {
                    GlobalContext.zput(key, value);
                }
            } else if (type == XAPIValueType.Null) {

                if (post) {
                    GlobalContext.zpost(key, null);
                } else {
                    GlobalContext.zput(key, null);
                }
            } else if (type == XAPIValueType.Object) {
                XAPIObject xapiObject = ctx.getObjectArgument(1);
                // A PHP object is stored as its wrapped native Java object, or as null when it has
                // none.
                if (null != xapiObject.getNativeObject()) {
                    value = xapiObject.getNativeObject();
                } else {
                    value = null;
                }
                if (post) {
                    GlobalContext.zpost(key, value);
                } else {
                    GlobalContext.zput(key, value);
                }
            } else if (type == XAPIValueType.Resource) {

                value = null;
                // resources are stored as null
                if (post) {
                    GlobalContext.zpost(key, value);
                } else {
                    GlobalContext.zput(key, value);
                }

            } else {

                // unknown type, use IXAPI argument
                if (post) {
                    // For an unrecognised type, a warning with the key and the type name is raised
                    // first, and then the raw argument object from getArgument is stored anyway.
                    getRuntimeServices().getErrorService().raiseError(XAPIErrorType.Warning, logger.getResourceBundle(),
                            "GLOBALCONTEXT_POST_UNKNOWN_TYPE",
                            new Object[]{key, type.toString()});


                    GlobalContext.zpost(key, ctx.getArgument(1));
                } else {
                    getRuntimeServices().getErrorService().raiseError(XAPIErrorType.Warning, logger.getResourceBundle(),
                            "GLOBALCONTEXT_PUT_UNKNOWN_TYPE",
                            new Object[]{key, type.toString()});


                    GlobalContext.zput(key, ctx.getArgument(1));
                }

            }
        } catch (Throwable t) {
            
            // The stack trace goes to standard error before the warning, which carries both the
            // throwable and the key.
            t.printStackTrace();
            if (post) {
                getRuntimeServices().getErrorService().raiseError(XAPIErrorType.Warning, logger.getResourceBundle(),
                    "GLOBALCONTEXT_POST_ERROR",
                    new Object[]{t, key});
            } else {
                getRuntimeServices().getErrorService().raiseError(XAPIErrorType.Warning, logger.getResourceBundle(),
                    "GLOBALCONTEXT_PUT_ERROR",
                    new Object[]{t, key});
            }
                    
        }
    }
    
    /**
     * Handle the results of an evaluation, so we can possibly give something back to P8 
     */
    void postProcess(RuntimeContext ctx, String key, Object value) {
        
        if (null!=value) {

            if (value instanceof Map || value instanceof Collection ||  value.getClass().isArray()) {
               value = JSONUtils.makeP8Compatible(value,ctx);
            } else if (value instanceof InputStream || value instanceof OutputStream){
                // Reading streams open in mode "r", while an OutputStream gets "a" so that PHP
                // writes append to it.
                String mode = "r";
                if (value instanceof OutputStream) {
                    mode="a";
                }
                FileStreamType ftype = getRuntimeServices().getResourceService().getFileStreamType("zero");
                ConfigurationOptions options = new ConfigurationOptions();
                // Each returned stream is opened with a newly created stream context resource.
                Resource r = getRuntimeServices().getResourceService().createStreamContext(false);
                StreamContext ctxt = (StreamContext) r.getImplementation();
                value = ftype.open(options,ctxt,"zero://"+key,mode);
                
            } else if (value instanceof Node) {
                XMLXAPICallback xmlCb = new XMLXAPICallback((Node)value, getRuntimeServices());
                value = xmlCb.getDynamicObject();
            }
        } 
        ctx.setReturnValue(value);
    }
    
    @XAPIArguments(DefaultValueTypes=XAPIValueType.String,DefaultValues="",MandatoryArguments=1)
    @XAPIFunction("zget")
    public void zget(RuntimeContext ctx) throws XAPIException {
        
        // An optional second argument is passed unconverted to GlobalContext.zget as the default
        // value. The two countArguments checks below must agree so that the default is used only
        // when it was supplied.
        String key = ctx.getStringArgument(0).getString();
        Object defaultValue = null;
        if (ctx.countArguments()>1) {
            defaultValue = ctx.getArgument(1);
        }
        
        Object value = null;
        try {
            if (ctx.countArguments()>1) {
                value = GlobalContext.zget(key, defaultValue);
            } else {
                value = GlobalContext.zget(key);
            }
        } catch (IllegalArgumentException iae) {
            getRuntimeServices().getErrorService().raiseError(XAPIErrorType.Warning, logger.getResourceBundle(),
                    "GLOBALCONTEXT_GET_ERROR_INVALID_KEY",
                    new Object[]{key});
            // After an invalid-key warning the method returns without setting a return value and
            // skips postProcess.
            return;
        } catch (Throwable t) {
            getRuntimeServices().getErrorService().raiseError(XAPIErrorType.Warning, logger.getResourceBundle(),
                    "GLOBALCONTEXT_GET_ERROR",
                    new Object[]{t, key});
            return;
        }
        
        postProcess(ctx, key, value);
    }
    
    @XAPIArguments(DefaultValueTypes={XAPIValueType.String,XAPIValueType.Boolean},DefaultValues={"","false"},MandatoryArguments=1)
    @XAPIFunction("zdelete")
    public void zdelete(RuntimeContext ctx) throws XAPIException {    
        
        String key = ctx.getStringArgument(0).getString();
        boolean deleteChildren = false;
        
        // deleteChildren stays false unless a second argument is given; the boolean that
        // GlobalContext.zdelete returns becomes the PHP result.
        if (ctx.countArguments()>1) deleteChildren=ctx.getBooleanArgument(1);
        
         boolean retval = GlobalContext.zdelete(key, deleteChildren);
         
         ctx.setReturnValue( retval );
    }
    
    @XAPIArguments(DefaultValueTypes={XAPIValueType.String},DefaultValues={""},MandatoryArguments=1)
    @XAPIFunction("zcontains")
    public void zcontains(RuntimeContext ctx) throws XAPIException {
        
        
        String key = ctx.getStringArgument(0).getString();
        
        // The boolean from GlobalContext.zcontains is boxed and returned to PHP as a boolean.
        Boolean retval = new Boolean(GlobalContext.zcontains(key));
        
        ctx.setReturnValue(retval );
    }
    
   @XAPIArguments(DefaultValueTypes={XAPIValueType.String, XAPIValueType.Boolean},
                  DefaultValues={"",""},
                  MandatoryArguments=1)
    @XAPIFunction("zlist")
    public void zlist(RuntimeContext ctx) throws XAPIException {
        
        // includePrefix defaults to false and is passed through to GlobalContext.zlist; the
        // resulting list of key strings is converted to a PHP array.
        boolean includePrefix = false;
        String key = ctx.getStringArgument(0).getString();
        if (ctx.countArguments()>1) includePrefix=ctx.getBooleanArgument(1);   
        
        List<String> retval = GlobalContext.zlist(key, includePrefix);
        
        Object retArray = JSONUtils.makeP8Compatible(retval,ctx);
        
        ctx.setReturnValue( retArray );
    }
    
    @XAPIArguments(DefaultValueTypes={XAPIValueType.String, XAPIValueType.Boolean},
                   DefaultValues={"",""},
                   MandatoryArguments=1)
    @XAPIFunction("zlist_all")
    public void zlist_all(RuntimeContext ctx) throws XAPIException {
        // Handles its arguments like zlist, but asks GlobalContext.zlistAll for the keys.
        boolean includePrefix = false;
        String key = ctx.getStringArgument(0).getString();
        if (ctx.countArguments()>1) includePrefix=ctx.getBooleanArgument(1);
        
        List<String> retval = GlobalContext.zlistAll(key, includePrefix);
        
        Object retArray = JSONUtils.makeP8Compatible(retval,ctx);
        
        ctx.setReturnValue( retArray );
    }
    
    @XAPIFunction("zdump")
    public void zdump(RuntimeContext ctx) throws XAPIException {
        
        // With no argument, the dump starts at the root "/".
        String uri = "/";
  
        if (ctx.countArguments()>0) {
            uri =ctx.getStringArgument(0).getString();   
        }
        try {
            String retval = GlobalContext.zdump(uri);
            ctx.setReturnValue(retval);
        } catch (IllegalArgumentException ex) {
            // An invalid key raises a warning, and no return value is set.
            getRuntimeServices().getErrorService().raiseError(XAPIErrorType.Warning, logger.getResourceBundle(),
                    "GLOBALCONTEXT_DUMP_ERROR_INVALID_KEY",
                    new Object[]{uri, ex});
        }
        
    }

    @XAPIFunction("fire_event")
    public void event_fire(RuntimeContext ctx) throws XAPIException, FileNotFoundException, NoSuchMethodException {
        
        // Argument 0 names the event. An optional array in argument 1 becomes the event context
        // through getMap, and without it the context passed to EventEngine.fire is null.
        // Exceptions from firing are not caught here and propagate to the caller.
        String event_name = ctx.getStringArgument(0).getString();
        Map eventContext = null;
        if (ctx.countArguments()>1) {
            XAPIArray event_data = ctx.getArrayArgument(1);
            eventContext = event_data.getMap();
        } 
        EventEngine.fire(event_name, eventContext);
    }
        
    @XAPIFunction("render_view")
    public void render(RuntimeContext ctx) throws XAPIException {
        // Any arguments passed from PHP are ignored.
        ViewEngine.render();
    }
    
    @XAPIArguments(MandatoryArguments = 1)
    @XAPIFunction("getVFile")
    public void getVFile(RuntimeContext runtimeContext) throws XAPIException {
        String path = runtimeContext.getStringArgument(0).getString();
        // An empty path raises an INVALID_ARGUMENT warning for argument index 0 and returns null.
        if (null == path||0==path.length()) {
            getRuntimeServices().getErrorService().raiseError(XAPIErrorType.Warning, logger.getResourceBundle(),
                            "INVALID_ARGUMENT",
                            new Object[]{0});
            runtimeContext.setReturnValue(null);
            return;
        }
        
        // Returns the absolute path of the resolved file, or warns with VFILE_NOT_FOUND and
        // returns null when VDirectory.getVFile finds nothing.
        File file = VDirectory.getVFile(path);
        if (null==file) {
            getRuntimeServices().getErrorService().raiseError(XAPIErrorType.Warning, logger.getResourceBundle(),
                            "VFILE_NOT_FOUND",
                            new Object[]{path});
            runtimeContext.setReturnValue(null);
        } else {
            runtimeContext.setReturnValue(file.getAbsolutePath());
        }
    }
    
    @XAPIArguments(MandatoryArguments = 1)
    @XAPIFunction("listFiles")
    public void listFiles (RuntimeContext runtimeContext) throws XAPIException {
        String path = runtimeContext.getStringArgument(0).getString();
        // Empty paths are rejected the same way as in getVFile.
        if(null==path||0==path.length()) {
            getRuntimeServices().getErrorService().raiseError(XAPIErrorType.Warning, logger.getResourceBundle(),
                            "INVALID_ARGUMENT",
                            new Object[]{0});
            runtimeContext.setReturnValue(null);
            return;
        }
        
        // Each file's absolute path is appended in the order VDirectory.listFiles returns it; an
        // empty list gives an empty PHP array.
        List<File> fileList = VDirectory.listFiles(path);
        XAPIArray result = runtimeContext.createArray();
        for (File file : fileList) {
            result.putAtTail(file.getAbsolutePath());
        }
        runtimeContext.setReturnValue(result);
    }
}
