package zero.ide.services;

public class Environment 
{
    private static final String ZERO_HOME = "ZERO_HOME";
    
    /**
     * The system property wins over the environment variable. A value found is written back to the
     * property, so later calls return it. Returns null when neither is set.
     */
    public static String getZeroHome ()
    {
        // this method will check for an override if it has not
        // already been registered, then update the global 
        // override value
        
        String zeroHome = System.getProperty(ZERO_HOME, null);
        if (zeroHome == null)
        {
            zeroHome = System.getenv(ZERO_HOME);
        }
        
        if (zeroHome != null)
        {
            setZeroHome(zeroHome);
        }
        
        return zeroHome;
    }
    
    public static void setZeroHome (String zeroHome)
    {
        System.setProperty(ZERO_HOME, zeroHome);
    }
}
