package com.ibm.spe.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtractJarFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes a jar whose entries are given as name, content pairs; a null content makes a folder entry. */
	private File jar(String fileName, String... entries) throws Exception {
		File jar = new File(tmp.getRoot(), fileName);
		try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar))) {
			for (int i = 0; i < entries.length; i += 2) {
				jos.putNextEntry(new JarEntry(entries[i]));
				if (entries[i + 1] != null) {
					jos.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		return jar;
	}

	/** Runs the call and returns what it printed. */
	private String printed(Runnable call) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			call.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	private void assertContent(File file, String content) throws Exception {
		assertArrayEquals(file.toString(), content.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void extractsNestedFilesFromTheCommandLine() throws Exception {
		File jar = jar("nested.jar", "top.txt", "top", "a/", null, "a/b.txt", "in a", "x/y/z.txt", "no folder entry");
		File out = new File(tmp.getRoot(), "out/new");

		String printed = printed(() -> ExtractJarFile.main(new String[] { "-name=" + jar, "-output=" + out }));

		assertContent(new File(out, "top.txt"), "top");
		assertContent(new File(out, "a/b.txt"), "in a");
		assertContent(new File(out, "x/y/z.txt"), "no folder entry");
		assertTrue(printed, printed.contains(" created: a/") && printed.contains("inflated: x/y/z.txt"));
	}

	@Test
	public void refusesBadCommandLines() throws Exception {
		String good = jar("good.jar", "f.txt", "f").toString();
		String upper = jar("upper.JAR", "f.txt", "f").toString();
		File out = new File(tmp.getRoot(), "out");
		String[][] cases = {
				{ "ERROR: Invalid command line option -verbose", "-name=" + good, "-output=" + out, "-verbose" },
				{ "ERROR: Missing 'name' command line option.", "-output=" + out },
				{ "ERROR: Missing 'name' command line option.", "-name=", "-output=" + out },
				{ "ERROR: invalid jar name.", "-name=" + upper, "-output=" + out },
				{ "ERROR: The specified jar file does not exist.", "-name=" + new File(tmp.getRoot(), "none.jar"),
						"-output=" + out } };
		for (String[] c : cases) {
			String[] args = Arrays.copyOfRange(c, 1, c.length);
			String printed = printed(() -> ExtractJarFile.main(args));
			// The usage follows every refusal but the missing jar's, which extractFiles prints.
			assertTrue(printed, printed.contains(c[0]) && printed.contains("Usage:") == (c != cases[4]));
			assertFalse(out.toString(), out.exists());
		}
	}

	@Test
	public void skipsEntriesOutsideTheOutputFolder() throws Exception {
		File jar = jar("evil.jar", "../x.txt", "x", "../out2/y.txt", "y", "good.txt", "good");
		File out = new File(tmp.getRoot(), "out");

		String printed = printed(() -> ExtractJarFile.extractFiles(jar.toString(), out.toString()));

		assertTrue(printed, printed.contains(" skipped: ../x.txt") && printed.contains(" skipped: ../out2/y.txt"));
		assertFalse(new File(tmp.getRoot(), "x.txt").exists());
		assertFalse(new File(tmp.getRoot(), "out2").exists());
		assertContent(new File(out, "good.txt"), "good");
	}
}
