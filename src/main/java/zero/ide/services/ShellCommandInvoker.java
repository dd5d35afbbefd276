package zero.ide.services;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

public class ShellCommandInvoker
{
	private static final String CLASS_NAME = ShellCommandInvoker.class.getName();

	private final static Logger _logger = Logger.getLogger(CLASS_NAME);

	protected Map<String, String> fEnv;

	private Object fLock;

	private boolean fStarted;

	private String fCommand;

	File fWorkingDir;

	List<String> fArguments;

	private List<String> fStdout;

	private List<String> fStderr;

	private int fReturnCode;

	private boolean fTerminated;

	private Process fProcess;

	private Writer fStdoutHandler;

	private Writer fStderrHandler;

	private boolean fUseCmdOnWindows;

	private Thread fStdoutThread;

	private Thread fStderrThread;

	/**
	 * Constructor defining a working directory
	 * 
	 * @param workingDir -
	 *            base directory for the invoking the command
	 * @param command -
	 *            name of command to invoke
	 * @param arguments -
	 *            array of string arguments
	 */
	public ShellCommandInvoker(String command, String workingDir, String[] arguments)
	{
		// Arrays.asList gives a fixed-size view backed by the caller's array.
		initialize(command, workingDir, Arrays.asList(arguments));
	}

	/**
	 * Constructor defining a working directory
	 * 
	 * @param workingDir -
	 *            base directory for the invoking the command
	 * @param command -
	 *            name of command to invoke
	 * @param arguments -
	 *            list of string arguments
	 */
	public ShellCommandInvoker(String command, String workingDir, List<String> arguments)
	{
		initialize(command, workingDir, arguments);
	}

	/**
	 * Leaves every field unset. A subclass must call initialize before any run.
	 */
	protected ShellCommandInvoker()
	{
	}

	/**
	 * Run a command as a separate process. This function will block until the process has terminated.
	 * 
	 * @return exit value of process
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public int run() throws IOException, InterruptedException
	{
		return run(false);
	}

	/**
	 * Run a command as a separate process. This function will block until the process has terminated.
	 * 
	 * @param redirectErrorStream
	 * @return exit value of process
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public int run(boolean redirectErrorStream) throws IOException, InterruptedException
	{
		List<String> completeCommand = new ArrayList<String>();

		buildCompleteCommand(completeCommand);

		run(fWorkingDir, completeCommand, redirectErrorStream);

		// Waiting for exit does not mean the output is drained. The joins ensure the reader
		// threads finished, so the output lists are complete when run returns.
		fReturnCode = fProcess.waitFor();

		// join stdout / stderr threads. There should be no more output
		if (fStdoutThread != null)
			fStdoutThread.join();
		if (fStderrThread != null)
			fStderrThread.join();

		fTerminated = true;

		return fReturnCode;
	}

	/**
	 * Run a command as a separate process. This function will NOT block. Call isTerminated() to check if the process is still running
	 * 
	 * @param redirectErrorStream
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void runParallel(boolean redirectErrorStream) throws IOException, InterruptedException
	{
		// This does not wait. The output lists keep growing while the reader threads run, even
		// after isTerminated reports true.
		List<String> completeCommand = new ArrayList<String>();

		buildCompleteCommand(completeCommand);

		run(fWorkingDir, completeCommand, redirectErrorStream);
	}

	/***************************************************************************
	 * adds the command to the complete command with OS specific changes
	 * 
	 * @param completeCommand
	 ***************************************************************************
	 */
	private void buildCompleteCommand(List<String> completeCommand)
	{
		// With cmd on Windows the command and arguments become one string in outer quotes after
		// cmd /c. For example, command "my tool" with arguments a and "b c" gives cmd, /c, ""my
		// tool" a "b c"".
		if (fUseCmdOnWindows && isWindows())
		{
			completeCommand.add("cmd"); //$NON-NLS-1$
			completeCommand.add("/c"); //$NON-NLS-1$

			// surround the command and all args in quotes
			StringBuffer buf = new StringBuffer();
			buf.append("\"");  //$NON-NLS-1$
			quote(buf, fCommand);
			for (String s : fArguments)
			{
				buf.append(" "); //$NON-NLS-1$
				quote(buf, s);
			}
			buf.append("\""); //$NON-NLS-1$
			completeCommand.add(buf.toString());
		}
		else
		{
			completeCommand.add(fCommand);
			completeCommand.addAll(fArguments);
		}
	}

	private void quote(StringBuffer buf, String s)
	{
		// Only a space triggers quoting. Tabs and embedded quote characters are passed unchanged.
		if (s.contains(" ")) //$NON-NLS-1$
		{
			buf.append("\""); //$NON-NLS-1$
			buf.append(s);
			buf.append("\""); //$NON-NLS-1$
		}
		else
		{
			buf.append(s);
		}

	}

	public int getReturnCode()
	{
		return fReturnCode;
	}

	public void setOutputHandler(Writer stdoutHandler, Writer stderrHandler)
	{
		fStdoutHandler = stdoutHandler;
		fStderrHandler = stderrHandler;
	}

	public void setUseCmdOnWindows(boolean use)
	{
		fUseCmdOnWindows = use;
	}

	public OutputStream getStdin()
	{
		if (fProcess == null)
			return null;

		// Returns null once termination has been recorded.
		if (fTerminated)
			return null;

		checkProcessState();

		return fProcess.getOutputStream();
	}

	private synchronized void checkProcessState()
	{
		try
		{
			// exitValue throws IllegalThreadStateException while the process is still running.
			fReturnCode = fProcess.exitValue();
			fTerminated = true;
		}
		catch (IllegalThreadStateException e)
		{
			// not terminated yet
			fTerminated = false;
		}
	}

	public boolean isTerminated()
	{
		checkProcessState();

		return fTerminated;
	}

	public List<String> getStdout()
	{
		return fStdout;
	}

	public List<String> getStderr()
	{
		return fStderr;
	}

	protected void initialize(String command, String workingDir, List<String> arguments)
	{
		// the File constructor does not check to see if the argument is a valid
		// directory
		fWorkingDir = new File(workingDir);

		// Existence is checked first, so a missing path and a plain file get distinct messages.
		if (!fWorkingDir.exists())
			throw new IllegalArgumentException("directory does not exist: '" + workingDir + "'");
		
		if (!fWorkingDir.isDirectory())
			throw new IllegalArgumentException("expected directory is a file: '" + workingDir + "'");

		fLock = new Object();
		fStarted = false;
		fCommand = command;
		fArguments = arguments;
		// Synchronized because the reader threads append while callers may read.
		fStdout = Collections.synchronizedList(new ArrayList<String>());
		fStderr = Collections.synchronizedList(new ArrayList<String>());
		// Stays -1 until an exit value is recorded.
		fReturnCode = -1;
		fTerminated = false;
		fUseCmdOnWindows = false;
	}

	private void run(File cwd, List<String> command, boolean redirectErrorStream) throws IOException, InterruptedException
	{
		// Start-once guard. A later run or runParallel call returns without launching, and
		// run(boolean) then waits on the first process.
		synchronized (fLock)
		{
			if (fStarted)
				return;

			fStarted = true;
		}

		// now start it
		ProcessBuilder processBuilder = new ProcessBuilder(command);

		processBuilder.directory(cwd);

		// If env provided, populate ProcessBuilder env
		if (fEnv != null)
		{
			Map<String, String> env = processBuilder.environment();
			for (Iterator<String> keys = fEnv.keySet().iterator(); keys.hasNext();)
			{
				String key = keys.next();
				env.put(key, fEnv.get(key));
			}
		}

		// The message is built only when FINE is loggable. FINER also lists the full child
		// environment.
		if (_logger.isLoggable(Level.FINE) || _logger.isLoggable(Level.FINER))
		{
			String logMessage = "Invoke Cli\n\tCMD: ";
			for (String string : command)
			{
				logMessage += string + " ";
			}
			logMessage += "\n\tCWD: " + cwd.getAbsolutePath();
			if (_logger.isLoggable(Level.FINER))
			{
				logMessage += "\n\tENV:";
				// Log env from ProcessBuilder
				Map<String, String> env = processBuilder.environment();
				for (Iterator<String> keys = env.keySet().iterator(); keys.hasNext();)
				{
					String key = keys.next();
					logMessage += "\n\t\t" + key + ":\t" + env.get(key);
				}
				
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "Execute Cli Command", logMessage);
			}
			else
			{
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "Execute Cli Command", logMessage);
			}
		}

		// start
		if (redirectErrorStream)
			processBuilder.redirectErrorStream(true);
		
		fProcess = processBuilder.start();

		// Each stream gets its own reader thread. An unread pipe can fill and stall the child
		// process.
		if (fStdoutHandler != null)
			fStdoutThread = runInputStreamProcessorToFile(fStdoutHandler, fProcess.getInputStream(), fStdout);
		else
			fStdoutThread = runInputStreamProcessor(fStdout, fProcess.getInputStream());

		// When redirectErrorStream is set, the error stream is empty and this thread ends at once.
		if (fStderrHandler != null)
			fStderrThread = runInputStreamProcessorToFile(fStderrHandler, fProcess.getErrorStream(), fStderr);
		else
			fStderrThread = runInputStreamProcessor(fStderr, fProcess.getErrorStream());
	}

	public void destroy()
	{
		// Only valid after run or runParallel has started the process.
		fProcess.destroy();
	}

	public static boolean isWindows()
	{
		String osName = System.getProperty("os.name");
		// Case-insensitive substring match on os.name.
		return osName.toUpperCase().indexOf("WINDOWS") >= 0;
	}

	private Thread runInputStreamProcessor(final List<String> outputList, final InputStream iStream)
	{
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				try
				{
					processInputStream(outputList, iStream);
				}
				catch (IOException e)
				{
					// A read failure is recorded as an output line, so it shows up in getStdout or
					// getStderr.
					outputList.add("Error processing output stream: " + e);
				}
			}
		};

		Thread t = new Thread(runnable, this.getClass().getName() + " stream processor");
		t.start();
		return t;
	}

	private void processInputStream(List<String> outputList, InputStream iStream) throws IOException
	{
		InputStreamReader isReader = new InputStreamReader(iStream);
		BufferedReader bReader = new BufferedReader(isReader);

		String line = null;
		while (null != (line = bReader.readLine()))
		{
			outputList.add(line);
		}

		bReader.close();
	}

	private Thread runInputStreamProcessorToFile(final Writer writer, final InputStream iStream, final List<String> outputList)
	{
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				try
				{
					processInputStreamToFile(writer, iStream);
				}
				catch (IOException e)
				{
					// Record the error and keep reading the stream so the process cannot block on a full pipe.
					outputList.add("Error processing output stream: " + e);
					try
					{
						processInputStream(outputList, iStream);
					}
					catch (IOException e2)
					{
						outputList.add("Error processing output stream: " + e2);
					}
				}
			}
		};

		Thread t = new Thread(runnable, this.getClass().getName() + " stream processor");
		t.start();
		return t;
	}

	private void processInputStreamToFile(Writer writer, InputStream iStream) throws IOException
	{
		InputStreamReader isReader = new InputStreamReader(iStream);
		BufferedReader bReader = new BufferedReader(isReader);

		String line = null;
		while (null != (line = bReader.readLine()))
		{
			writer.write(line + "\n");
			writer.flush();
		}
		// The handler is closed when its stream ends, so it cannot be reused for another run.
		writer.close();

		bReader.close();
	}
}
