/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.reflection;

import com.ibm.phpj.xapi.types.XAPIObject;

public interface ProxyObjectFactory {
    XAPIObject createProxyObject(Object nativeObject);
}
