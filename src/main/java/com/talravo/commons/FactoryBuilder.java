package com.talravo.commons;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.LogFactory;

/**
 * Settings files of the conf/ folder. The agent and the tests run from the
 * project root, so the folder is found from the working directory.
 */
public class FactoryBuilder {
	/**
	 * Loaded files by name. Each file is read at most once until setLocation clears the map.
	 */
	private static final Map<String, Properties> params = new ConcurrentHashMap<String, Properties>();

	/** Called once at the start of an application: settings are read afresh. */
	public static void setLocation(Class<?> application) {
		// Later getParam calls read each file from disk again.
		params.clear();
	}

	public static String getconfpath() {
		return System.getProperty("user.dir") + File.separator + "conf" + File.separator;
	}

	/** The value of key in the properties file conf/fileName (null if absent). */
	public static String getParam(String fileName, String key) {
		// A file that cannot be read is cached as empty properties, so each of its keys returns
		// null until the next setLocation; the error is logged once.
		return params.computeIfAbsent(fileName, FactoryBuilder::load).getProperty(key);
	}

	private static Properties load(String fileName) {
		Properties p = new Properties();
		// Read as UTF-8, unlike Properties.load(InputStream), which assumes ISO-8859-1.
		try (Reader r = Files.newBufferedReader(Paths.get(getconfpath(), fileName), StandardCharsets.UTF_8)) {
			p.load(r);
		} catch (IOException e) {
			LogFactory.getLog(FactoryBuilder.class).error("cannot read " + getconfpath() + fileName + ": " + e);
		}
		return p;
	}
}
