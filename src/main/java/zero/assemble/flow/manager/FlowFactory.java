package zero.assemble.flow.manager;

/**
 * The factory to create resource manager instances.<br>
 * <br>
 * 
 * 
 */
public abstract class FlowFactory {

  /**
   * Singleton of the class.
   */
  public static final FlowFactory instance;

  static {
    // The class is loaded by its fixed name when FlowFactory is initialised. Any failure becomes
    // an Error during class initialisation, including a class that is missing, is not a
    // FlowFactory or cannot be instantiated. Every singleton built from FlowFactory.instance then
    // fails as well.
    try {
      // Loads the implementation class by name.
      instance = (FlowFactory) Class.forName("zero.assemble.flow.manager.impl.FlowFactoryImpl").newInstance();
    } catch (Exception e) {
      throw new Error("Cannot get create \"zero.assemble.flow.manager.impl.FlowFactoryImpl\"", e);
    }
  }

  /**
   * Creates the flow manager.
   * 
   * @return FlowManager instance.
   */
  public abstract FlowManager createFlowManager();

  /**
   * Creates the manager for flow instance.
   * 
   * @return FlowContextManager instance.
   */
  public abstract FlowContextManager createFlowContextManager();

  /**
   * Finds the corresponding Parser with the specified file ext name.
   * 
   * @param fileExtName
   *          The file's extension name, including the leading dot.
   * @return a Parser instance which can parse the specified file; or null if no
   *         matched parser can be found.
   */
  public abstract Parser findParser(String fileExtName);

  /**
   * Creates FlowTemplateManager instance.
   * 
   * @return a FlowTemplateManager instance.
   */
  public abstract FlowTemplateManager createFlowTemplateManager();

  /**
   * Creates a TimeoutManager instance.
   * 
   * @return The TimeoutManager instance.
   */
  public abstract TimeoutManager createTimeoutManager();
}
