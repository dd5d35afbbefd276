package zero.resource.php;

import com.ibm.phpj.reflection.ProxyObjectFactory;
import com.ibm.phpj.reflection.XAPIClass;
import com.ibm.phpj.xapi.ObjectClassService;
import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.types.XAPIObject;

/**
 * The {@code ProxyFactory} class used for PHP reflection.
 *
 */
public final class ProxyFactory implements ProxyObjectFactory {

  private ObjectClassService objectClassService;
  private RuntimeServices runtimeServices;
  private XAPIClass runtimeClass;

  /**
   * Constructor
   * 
   * @param runtimeServices
   * @param runtimeClass
   */
  public ProxyFactory(RuntimeServices runtimeServices, XAPIClass runtimeClass) {
    this.runtimeServices = runtimeServices;
    this.runtimeClass = runtimeClass;
    // The object class service is fetched once here, so a null runtimeServices fails at
    // construction rather than on the first proxy request.
    objectClassService = this.runtimeServices.getObjectClassService();
  }

  /**
   * Create a Proxy
   * 
   * @param nativeObject
   * @return a {@code XAPIObject} instance.
   */
  @Override
  public XAPIObject createProxyObject(Object nativeObject) {
    // Every proxy is a fresh PHP object of the single class given at construction, whatever the
    // type of nativeObject.
    XAPIObject objectValue = objectClassService.createObject(runtimeClass);
    // The native object is attached after creation, so the returned wrapper already carries it.
    objectValue.setNativeObject(nativeObject);
    return objectValue;
  }
}
