/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.xapi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.phpj.reflection.XAPIPassSemantics;
import com.ibm.phpj.xapi.annotations.XAPIArguments;
import com.ibm.phpj.xapi.annotations.XAPIFunction;
import com.ibm.phpj.xapi.types.XAPIString;

/**
 * Calls PHP functions by name: those of the loaded extensions (methods marked XAPIFunction) and the
 * few built-ins the host relies on (get_magic_quotes_gpc, addslashes, session_start,
 * session_write_close, session_destroy). Fewer arguments than an extension function declares
 * mandatory raise a warning and return null, as PHP does.
 */
public class InvocationService {
    private final RuntimeServices services;
    private final Map<String, Object[]> functions = new ConcurrentHashMap<String, Object[]>();

    InvocationService(RuntimeServices services) {
        this.services = services;
    }

    void registerExtension(ExtensionBaseImpl extension) {
        extension.setRuntimeServices(services);
        for (Method method : extension.getClass().getMethods()) {
            XAPIFunction function = method.getAnnotation(XAPIFunction.class);
            if (function != null) {
                functions.put(function.value().toLowerCase(), new Object[] { extension, method });
            }
        }
    }

    public RuntimeContext createRuntimeContext(Object[] arguments, XAPIPassSemantics[] passSemantics) {
        return new RuntimeContext(arguments);
    }

    public void invokeFunction(String name, RuntimeContext ctx) {
        String fn = name.toLowerCase();
        if (fn.equals("get_magic_quotes_gpc")) {
            ctx.setReturnValue(services.getConfiguration().isOn("magic_quotes_gpc") ? 1 : 0);
        } else if (fn.equals("addslashes")) {
            ctx.setReturnValue(new XAPIString(ctx.getStringArgument(0).getString().replaceAll("([\\\\'\"])", "\\\\$1").replace("\0", "\\0")));
        } else if (fn.equals("session_start")) {
            services.getSessionService().sessionStart(ctx);
        } else if (fn.equals("session_write_close")) {
            services.getSessionService().sessionWriteClose(ctx);
        } else if (fn.equals("session_destroy")) {
            services.getSessionService().sessionDestroy(ctx);
        } else if (functions.containsKey(fn)) {
            Object[] target = functions.get(fn);
            Method method = (Method) target[1];
            XAPIArguments declared = method.getAnnotation(XAPIArguments.class);
            if (declared != null && ctx.countArguments() < declared.MandatoryArguments()) {
                services.getErrorService().raiseError(XAPIErrorType.Warning, name + "() expects at least "
                        + declared.MandatoryArguments() + " parameters, " + ctx.countArguments() + " given");
                ctx.setReturnValue(null);
                return;
            }
            try {
                method.invoke(target[0], ctx);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        } else {
            // In PHP, calling an undefined function is a fatal error that ends the script. This
            // stub only logs the error and, with display_errors on, writes it to the output. The
            // caller then goes on, and the context gets no return value.
            services.getErrorService().raiseError(XAPIErrorType.Error, "Call to undefined function " + name + "()");
        }
    }
}
