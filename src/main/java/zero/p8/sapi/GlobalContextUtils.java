package zero.p8.sapi;

import com.ibm.phpj.reflection.ClassInformation;
import com.ibm.phpj.sapi.RuntimeManager;

/**
 * The PHP classes defined for a runtime on top of the loaded extensions. Scripts reach the global
 * context through the functions of ZeroExtension (zget, zput, ...), so no class is defined here.
 */
public class GlobalContextUtils {

    public static ClassInformation[] buildClassInfo(RuntimeManager runtimeManager) {
        return new ClassInformation[0];
    }
}
