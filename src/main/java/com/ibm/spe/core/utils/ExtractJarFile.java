/*
 * Extracts every entry of a jar file into a directory, driven from the command line. extractJAR
 * reads the -name= and -output= options, and prints usage and stops on an unknown option, a
 * missing name, or a name not ending in ".jar". Otherwise it hands both values to extractFiles.
 * extractFiles creates the output directory (default ".") and walks the jar's entries: it creates
 * directory entries, copies file entries in 4096-byte chunks, and skips entries that resolve
 * outside that directory. Exceptions are printed rather than thrown, and the jar is closed at the
 * end.
 */
package com.ibm.spe.core.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Utility to extract the content of a jar file.
 * 
 */
public class ExtractJarFile {

	private static final int BUFFER_SIZE = 4096;

	public static void main(String[] args) {
		new ExtractJarFile().extractJAR(args);
	}

	public void extractJAR(String[] args) {
		String name = null;
		String output = null;

		if (args != null && args.length > 0) {
			for (String arg : args) {
				if (arg.startsWith("-name=")) {
					// "-name=" is six characters, so "-name=a.jar" yields "a.jar"; a repeated
					// option overwrites the earlier value.
					name = arg.substring(6);
				} else if (arg.startsWith("-output=")) {
					output = arg.substring(8);
				} else {
					System.out.println("\nERROR: Invalid command line option " + arg);
					syntax();
					return;
				}
			}
		}

		if (name == null || name.length() == 0) {
			System.out.println("\nERROR: Missing 'name' command line option.");
			syntax();
			return;
		}
		// The suffix test is case-sensitive, so "A.JAR" is rejected.
		if (!name.endsWith(".jar")) {
			System.out.println("\nERROR: invalid jar name.");
			syntax();
			return;
		}

		extractFiles(name, output);

		return;
	}

	public static void extractFiles(String theJarName, String theOutputName) {
		JarFile jarFile = null;
		try {
			File theJarFile = new File(theJarName);
			if (!theJarFile.exists()) {
				System.out.println("\nERROR: The specified jar file does not exist.");
				return;
			}

			if (theOutputName == null || theOutputName.trim().length() == 0) {
				theOutputName = ".";
			}
			String destFilenamePrefix = "";
			File theExtractDir = new File(theOutputName);
			if (!theExtractDir.exists()) {
				theExtractDir.mkdirs();
			}
			// Entry paths are built from the output name as given; the canonical form is used only
			// for the containment check below.
			destFilenamePrefix = theOutputName + File.separator;
			String extractDirPath = theExtractDir.getCanonicalPath();

			jarFile = new JarFile(theJarName);
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry jarEntry = entries.nextElement();

				String fileName = jarEntry.getName();
				String filePath = destFilenamePrefix + fileName;
				File jarEntryFile = new File(filePath);

				// skip entries that would be written outside of the extract directory
				String entryPath = jarEntryFile.getCanonicalPath();
				// With output "out", an entry "../x.txt" canonicalizes to a sibling of out and is
				// skipped. An entry that resolves to the directory itself passes.
				if (!entryPath.equals(extractDirPath)
						&& !entryPath.startsWith(extractDirPath + File.separator)) {
					System.out.println(" skipped: " + fileName);
					continue;
				}

				if (jarEntry.isDirectory()) {
					jarEntryFile.mkdirs();
					System.out.println(" created: " + fileName);
				} else {
					InputStream is = jarFile.getInputStream(jarEntry);
					OutputStream os = null;
					try {
						os = new FileOutputStream(jarEntryFile);
					} catch (FileNotFoundException fnfe) {
						// Opening fails when the parent directory does not exist yet, for example
						// when a file entry has no preceding directory entry. Parents are created
						// and the open is retried once.
						jarEntryFile.getParentFile().mkdirs();
						System.out.println(" created: " + jarEntryFile.getParentFile());
						os = new FileOutputStream(jarEntryFile);
					}
					byte[] bytes = new byte[BUFFER_SIZE];

					int read = 0;
					try {
						while ((read = is.read(bytes)) != -1) {
							os.write(bytes, 0, read);
						}
					} finally {
						// Both are closed also when the copy fails; a failed retried open above leaves
						// "is" to be closed with the jar file below.
						os.close();
						is.close();
					}

					System.out.println("inflated: " + fileName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (jarFile != null) {
					jarFile.close();
				}
			} catch (Throwable th) {
				// A failure while closing the jar is ignored.
				jarFile = null;
			}
		}
	}

	private void syntax() {
		System.out.println("\nUsage:");
		System.out.println("ExtractJarFile -name=the.jar  [ -output=theOutputDir ]");
		System.out.println("\nWhere the value of:");
		System.out.println("-name   : is the absolute or relative path to the jar file to be extracted.");
		System.out.println("-output : is the directory where to extract to. Missing or \".\" are valid.");
		System.out.println("\n");
	}
}
