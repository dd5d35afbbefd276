/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.reflection;

import com.ibm.phpj.xapi.RuntimeContext;
import com.ibm.phpj.xapi.types.XAPIObject;

/**
 * Java callbacks that define a PHP class: "new" runs onInvokeUndefinedConstructor (its return value
 * becomes the object's native object), a method call runs onInvokeMethod, a property read onGetField.
 */
public class XAPIObjectCallbacksBaseImpl {

    public void onInvokeUndefinedConstructor(XAPIObject objectInstance, RuntimeContext runtimeContext) {
    }

    public void onInvokeMethod(XAPIObject objectInstance, String methodName, RuntimeContext runtimeContext) {
        onInvokeUndefinedMethod(objectInstance, methodName, runtimeContext);
    }

    public void onInvokeUndefinedMethod(XAPIObject objectInstance, String methodName, RuntimeContext runtimeContext) {
    }

    public Object onGetField(XAPIObject objectInstance, String fieldName) {
        return null;
    }
}
