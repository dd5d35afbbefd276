/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.sapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.ibm.phpj.xapi.ConfigurationService;

public class RuntimeFactory {

    /** The default configuration: the host's php.ini on the class path (zero/p8/sapi/php.ini), if any. */
    public static ConfigurationService createConfigurationService() throws IOException {
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("zero/p8/sapi/php.ini");
        return ConfigurationService.fromStream(in);
    }

    /** The configuration of the given php.ini file. */
    public static ConfigurationService createConfigurationService(String iniFile) throws IOException {
        return ConfigurationService.fromStream(new FileInputStream(iniFile));
    }

    public static RuntimeManager createRuntime(ConfigurationService configuration, boolean threadSafe) throws SAPIException {
        return new RuntimeManager(configuration);
    }
}
