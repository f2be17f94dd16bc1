/*
 * Loads a properties file when it is constructed; the stream is closed even when load fails, and
 * the IOException reaches the caller.
 */
package com.belrorel.util.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings held in a properties file.
 */
public class ContextProperties extends Properties {

	private static final long serialVersionUID = 1L;

	public ContextProperties(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			load(in);
		}
	}
}
