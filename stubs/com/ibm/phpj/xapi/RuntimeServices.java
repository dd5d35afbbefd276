/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.xapi;

import java.util.ResourceBundle;

import com.ibm.phpj.resources.ResourceService;
import com.ibm.phpj.session.SessionService;
import com.ibm.phpj.xapi.annotations.XAPIClass;
import com.ibm.phpj.xapi.annotations.XAPIExtension;

/**
 * The services of one runtime. The classes the configuration lists as "extension" are loaded:
 * an XAPIExtension class gives PHP functions, an XAPIClass class a PHP class.
 */
public class RuntimeServices {
    private final ConfigurationService configuration;
    private final OutputService outputService = new OutputService();
    private final ErrorService errorService;
    private final VariableService variableService = new VariableService();
    private final ResourceService resourceService = new ResourceService();
    private final SessionService sessionService;
    private final InvocationService invocationService = new InvocationService(this);
    private final ObjectClassService objectClassService = new ObjectClassService(this);

    public RuntimeServices(ConfigurationService configuration) {
        this.configuration = configuration;
        this.errorService = new ErrorService(configuration, outputService);
        this.sessionService = new SessionService(configuration);
        for (String name : configuration.getSettings("extension")) {
            try {
                Class<?> type = Class.forName(name, true, Thread.currentThread().getContextClassLoader());
                if (type.isAnnotationPresent(XAPIExtension.class)) {
                    invocationService.registerExtension((ExtensionBaseImpl) type.getDeclaredConstructor().newInstance());
                } else if (type.isAnnotationPresent(XAPIClass.class)) {
                    objectClassService.registerCallbacks(type);
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                errorService.raiseError(XAPIErrorType.Warning, "Unable to load extension " + name + ": " + e);
            }
        }
    }

    public ConfigurationService getConfiguration() {
        return configuration;
    }

    public ObjectClassService getObjectClassService() {
        return objectClassService;
    }

    public SessionService getSessionService() {
        return sessionService;
    }

    public OutputService getOutputService() {
        return outputService;
    }

    public ResourceService getResourceService() {
        return resourceService;
    }

    public ErrorService getErrorService() {
        return errorService;
    }

    public VariableService getVariableService() {
        return variableService;
    }

    public InvocationService getInvocationService() {
        return invocationService;
    }

    public void raiseError(XAPIErrorType type, ResourceBundle bundle, String key, Object[] args) {
        errorService.raiseError(type, bundle, key, args);
    }
}
