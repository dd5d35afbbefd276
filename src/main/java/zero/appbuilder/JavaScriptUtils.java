package zero.appbuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zero.core.context.GlobalContext;
import zero.core.utils.VDirectory;

/**
 * JavaScript utilities for assisting with Dojo package management. This class
 * makes assumptions particular to the app builder project. It is not a
 * general-purpose class.
 *
 */
public class JavaScriptUtils
{
	private static final String PROFILE_FILE = "ab.profile.js";
	private static final String COMPRESSED_FILE = "public/dojo/abdojo.js";

	/**
	 * The dots are unescaped and nothing checks for JavaScript comments, so require calls inside
	 * comments or strings are collected too.
	 */
	private static Pattern gDojoRequirePattern = Pattern
			.compile("dojo.require\\(\\s*[\"\']([\\w\\.\\_]*)[\"\']\\s*\\)");

	/**
	 * Determine whether the compressed dojo package file exists.
	 *
	 * @return True if the compressed file exists. False otherwise.
	 */
	public static boolean compressedFileExists()
	{
		return (VDirectory.getVFile(COMPRESSED_FILE) != null);
	}

	/**
	 * Iterate the dependency list in the profile file.
	 *
	 * @return List of dependencies. Format is Dojo param format (e.g.
	 *         'zero.widget.drawer').
	 */
	public static List<String> readProfileDependencies()
	{
		List<String> result = new ArrayList<String>();
		File profile = VDirectory.getVFile(PROFILE_FILE);
		String contents = JavaScriptUtils.readFile(profile);
		// 'dependencies: [ "a.b.c", "d.e.f"]' -> get these guys
		Pattern p = Pattern.compile("dependencies:\\s*\\[([\\s\\w\\.\\_\"',]*)");
		Matcher m = p.matcher(contents);
		int offset = 0;
		while (m.find(offset))
		{
			// find(int) resets the matcher, so passing the previous end walks the matches in
			// order.
			offset = m.end();
			Pattern p2 = Pattern.compile("[\"\']([\\s\\w\\.\\_]*)[\"\']");
			Matcher m2 = p2.matcher(m.group(1));
			int offset2 = 0;
			while (m2.find(offset2))
			{
				offset2 = m2.end();
				result.add(m2.group(1));
			}
		}
		return result;
	}

	/**
	 * Determine which JavaScript files are referenced using dojo require
	 * statements in the profile's dependencies. Return the result as a list of
	 * file paths, relative to the public directory.
	 *
	 * @param ignore
	 *            (required) List of file paths that should not be included in
	 *            the result.
	 * @return List of file paths (relative to the public directory). The paths
	 *         have file separators. e.g. "zero/widget/drawer.js"
	 */
	public static List<String> computeRequiredFilePaths(List<String> ignore)
	{
		final String IGNORED = "__ignored__";

		Map<String, String> requires = new HashMap<String, String>();
		for (String path : ignore)
		{
			String key = JavaScriptUtils.convertPathToDotted(path);
			if (!requires.containsKey(key))
			{
				requires.put(key, IGNORED);
			}
		}

		List<String> deps = JavaScriptUtils.readProfileDependencies();
		for (String dep : deps)
		{
			if (!requires.containsKey(dep))
			{
				requires.put(dep, dep);
			}
			// This runs even when dep is in the ignore list, so an ignored profile dependency is
			// left out of the result but its own requires are still collected.
			JavaScriptUtils.recAddRequires(dep, requires);
		}

		List<String> list = new ArrayList<String>();
		// Order follows HashMap iteration, not dependency or profile order, so callers get the
		// paths in no defined order.
		Iterator<Map.Entry<String, String>> entries = requires.entrySet().iterator();
		while (entries.hasNext())
		{
			Map.Entry<String, String> entry = entries.next();
			if (entry.getValue().equals(IGNORED)) continue;
			String path = convertDottedToPath(entry.getKey());
			list.add(path);
		}
		return list;
	}

	/**
	 * Return a dojoLocale parameter value (e.g. en-us) based on the global
	 * context. Returns an empty string if there is no locale specified.
	 *
	 * @return Empty string if no locale was found. Otherwise a dojoLocale
	 *         value.
	 */
	public static String getDojoLocale()
	{
		String result = "";
		@SuppressWarnings("unchecked")
		List<Map<String, String>> locales = (List<Map<String, String>>) GlobalContext.zget(
				"/request/locales", Collections.EMPTY_LIST);
		if (locales != null && locales.size() > 0)
		{
			// Only the first locale is used
			for (Map<String, String> locale : locales)
			{
				String language = locale.get("language");
				String country = locale.get("country");
				if (language != null)
				{
					StringBuilder buf = new StringBuilder();
					buf.append(language);
					// Language and country are joined as stored, for example "en" and "US" give
					// "en-US".
					if (country != null && country.trim().length() > 0)
					{
						buf.append("-");
						buf.append(country);
					}
					result = buf.toString();
				}
				// Only the first locale is examined. If it has no language, the result is "" even
				// when later entries have one.
				break;
			}
		}
		return result;
	}

	/**
	 * Determine required dependencies for the dojo dependency, and add these to
	 * the requires list.
	 *
	 * @param dep
	 *            (required) Dotted dojo name of a JavaScript file to scan. The
	 *            file is looked up relative to the public directory.
	 * @param requires
	 *            (required) Output via this param. Will be modified to contain
	 *            the dependencies of the input dependency.
	 */
	private static void recAddRequires(String dep, Map<String, String> requires)
	{
		String path = "public/" + convertDottedToPath(dep);
		File file = VDirectory.getVFile(path);
		// A missing file is only reported and skipped. Its name is already in requires, so its
		// path still appears in the result.
		if (file == null)
		{
			System.out.println("Failed to find file for: " + dep + " at " + path);
			return;
		}
		String contents = JavaScriptUtils.readFile(file);
		Matcher m = gDojoRequirePattern.matcher(contents);
		int offset = 0;
		while (m.find(offset))
		{
			offset = m.end();
			String value = m.group(1);
			// The entry is stored before recursing, so each module is scanned at most once and
			// circular requires end instead of looping. An ignored name is never scanned.
			if (!requires.containsKey(value))
			{
				requires.put(value, value);
				recAddRequires(value, requires);
			}
		}
	}

	/**
	 * Convert a dotted dojo path to a file path (e.g. "zero.widget.toolbar" to
	 * "zero/widget/toolbar.js").
	 *
	 * @param dotted
	 *            (required) Dotted path to convert.
	 * @return Path with file separators (using "/"). Will also end with the .js
	 *         extension.
	 */
	private static String convertDottedToPath(String dotted)
	{
		return dotted.replace(".", "/") + ".js";
	}

	/**
	 * Convert a file path to a dotted dojo path (e.g.
	 * "zero/widget/toolbar.js" to "zero.widget.toolbar").
	 *
	 * @param path
	 *            (required) Path to convert (e.g. "my/toolbar.js").
	 * @return Dotted dojo path (e.g. "my.toolbar"). This path can be passed
	 *         to dojo.require().
	 */
	private static String convertPathToDotted(String path)
	{
		path = path.replace("/", ".");
		// The cut is at the last ".js" anywhere, so "a/b.json" becomes "a.b".
		int index = path.lastIndexOf(".js");
		if (index != -1)
		{
			path = path.substring(0, index);
		}
		// "/zero/widget/drawer.js" becomes ".zero.widget.drawer" and then "zero.widget.drawer".
		// Only one leading dot is removed.
		if (path.startsWith(".")) path = path.substring(1);
		return path;
	}

	/**
	 * Copy the file's contents to a string.
	 *
	 * @param file
	 *            (required) File to read.
	 * @return Contents. Null if an error occurs.
	 */
	private static String readFile(File file)
	{
		if (file == null || !file.isFile()) return null;
		String result = null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(file);
			byte[] buf = new byte[4096];
			for (int read = fis.read(buf); read != -1; read = fis.read(buf))
			{
				baos.write(buf, 0, read);
			}
			// Bytes are decoded with the platform default charset.
			result = new String(baos.toByteArray());
			baos.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return result;
	}
}
