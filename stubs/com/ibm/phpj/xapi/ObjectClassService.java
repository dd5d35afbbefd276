/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.xapi;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.phpj.reflection.ClassInformation;
import com.ibm.phpj.reflection.XAPIClass;
import com.ibm.phpj.reflection.XAPIMethod;
import com.ibm.phpj.reflection.XAPIObjectCallbackType;
import com.ibm.phpj.reflection.XAPIObjectCallbacksBaseImpl;
import com.ibm.phpj.xapi.types.XAPIObject;

/**
 * The PHP classes of a runtime, by case-insensitive name: those the host registers and those
 * defined by Java callbacks (classes marked with the XAPIClass annotation, loaded as extensions),
 * whose methods are the names their XAPIMethod annotations give and whose constructor runs
 * onInvokeUndefinedConstructor, keeping its return value as the native object.
 */
public class ObjectClassService {
    private final RuntimeServices services;
    private final Map<String, XAPIClass> classes = new ConcurrentHashMap<String, XAPIClass>();

    ObjectClassService(RuntimeServices services) {
        this.services = services;
    }

    public boolean isClassDefined(String name) {
        return classes.containsKey(name.toLowerCase());
    }

    public void registerClass(ClassInformation info, Object parent, Object interfaces, XAPIObjectCallbackType[] callbackTypes) {
        classes.put(info.getName().toLowerCase(), new XAPIClass(info.getName(), new XAPIMethod[0], new XAPIMethod[0]));
    }

    void registerCallbacks(Class<?> type) throws ReflectiveOperationException {
        String name = type.getAnnotation(com.ibm.phpj.xapi.annotations.XAPIClass.class).name();
        Constructor<?> constructor = type.getDeclaredConstructor(RuntimeServices.class);
        constructor.setAccessible(true);
        final XAPIObjectCallbacksBaseImpl callbacks = (XAPIObjectCallbacksBaseImpl) constructor.newInstance(services);
        List<XAPIMethod> methods = new ArrayList<XAPIMethod>();
        for (Method method : type.getMethods()) {
            com.ibm.phpj.xapi.annotations.XAPIMethod declared = method.getAnnotation(com.ibm.phpj.xapi.annotations.XAPIMethod.class);
            if (declared != null) {
                final String methodName = declared.name();
                methods.add(new XAPIMethod(methodName, method.getParameterCount(),
                        (object, ctx) -> callbacks.onInvokeMethod(object, methodName, ctx)));
            }
        }
        XAPIMethod constructorMethod = new XAPIMethod("__construct", 0, (object, ctx) -> {
            callbacks.onInvokeUndefinedConstructor(object, ctx);
            object.setNativeObject(ctx.getReturnValue());
        });
        classes.put(name.toLowerCase(), new XAPIClass(name, methods.toArray(new XAPIMethod[0]), new XAPIMethod[] { constructorMethod }));
    }

    public XAPIClass getXAPIClass(String name) {
        return classes.get(name.toLowerCase());
    }

    public XAPIObject createObject(XAPIClass phpClass) {
        return new XAPIObject(phpClass);
    }

    public RuntimeContext createRuntimeContext(Object[] arguments, Object passSemantics) {
        return new RuntimeContext(arguments);
    }

    public void invokeMethod(XAPIMethod method, XAPIObject object, RuntimeContext ctx) {
        method.invoke(object, ctx);
    }
}
