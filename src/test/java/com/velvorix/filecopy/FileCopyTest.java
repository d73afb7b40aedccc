/*
 * Runs FileCopy as a separate java process in a temporary install directory and checks the files
 * it leaves behind, its output and its exit code. Each test builds an update zip, serves it from a
 * local HttpServer through serve, and then either runs FileCopy to the end with run or starts it
 * and answers its dialogs with press. The processes list and the server field collect what stop
 * must shut down after each test, and out and err hold the streams of the last finished run.
 */
package com.velvorix.filecopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs FileCopy as its application does: a separate java process in an install directory holding lib/,
 * the update archive served over HTTP on 127.0.0.1. The dialog tests need an X display (xvfb-run) and xdotool.
 */
public class FileCopyTest {

	/** The confirm dialog, not the "Updating..." progress window. */
	private static final String CONFIRM_TITLE = "^Updating [^.]";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds both FileCopy and xdotool processes so that stop can kill any still running when an
	 * assertion fails.
	 */
	private final List<Process> processes = new ArrayList<Process>();
	private HttpServer server;
	private File dir;
	private String out, err;

	@Before
	public void createInstallDir() throws IOException {
		// The install directory is tmp/install/app, two levels deep, so an entry "../../evil.txt"
		// resolves to tmp/evil.txt, which the traversal test can check.
		dir = tmp.newFolder("install", "app");
		write("app.jar", "old app");
		write("lib/a-1.0.jar", "old a");
		write("lib/b-1.0.jar", "old b");
		// lib/old is a folder, which the directory-collision test depends on.
		write("lib/old/x.txt", "x");
	}

	@After
	public void stop() {
		for (Process p : processes)
			p.destroyForcibly();
		if (server != null)
			server.stop(0);
	}

	@Test
	public void quietUpdateReplacesFilesAndDropsOldLibraries() throws Exception {
		// With the sixth argument "true" no dialog is expected, so run needs no xdotool.
		assertEquals(0, run(serve(update(), null), "null", "0", "", "", "true"));
		assertTrue(out, out.contains("EXIT") && out.contains("Update finished successfully."));
		assertUpdated();
	}

	@Test
	public void updatesThroughProxyWithUserAndPassword() throws Exception {
		serve(update(), "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes()));
		String port = "" + server.getAddress().getPort();
		assertEquals(0, run("http://updates.invalid/update.zip", "127.0.0.1", port, "user", "secret", "true"));
		assertUpdated();
	}

	@Test
	public void interactiveUpdateAsksThenReportsInDialogs() throws Exception {
		// Only the URL and proxy arguments are given, so FileCopy shows its confirm dialog and
		// then a "Message" dialog, and both must be answered before finish can return.
		Process p = start(serve(update(), null), "null", "0");
		press(CONFIRM_TITLE, "Return");
		press("^Message$", "Return");
		assertEquals(0, finish(p));
		assertUpdated();
	}

	@Test
	public void escapeOnConfirmDialogCancels() throws Exception {
		Process p = start(serve(update(), null), "null", "0");
		press(CONFIRM_TITLE, "Escape");
		assertEquals(255, finish(p));
		assertTrue(err, err.contains("update cancelled by user"));
		assertUnchanged();
	}

	@Test
	public void entryClimbingOutOfInstallDirFails() throws Exception {
		assertEquals(255, run(serve(zip("../../evil.txt", "evil"), null), "null", "0", "", "", "true"));
		assertTrue(err, err.contains("Archive entry outside of the target directory"));
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
		assertUnchanged();
	}

	@Test
	public void entryOntoExistingDirectoryIsReportedAndRestIsUpdated() throws Exception {
		// The archive puts a file at lib/old, which is an existing folder, yet the run is still
		// expected to exit 0, name the entry in its output and update app.jar.
		assertEquals(0, run(serve(zip("lib/old", "file", "app.jar", "new app"), null), "null", "0", "", "", "true"));
		assertTrue(out, out.contains("Update finished with errors") && out.contains("lib/old - "));
		assertEquals("new app", read(new File(dir, "app.jar")));
	}

	private static byte[] update() throws IOException {
		return zip("app.jar", "new app", "lib/a-2.0.jar", "new a", "lib/b-1.0.jar", "new b",
				"docs/new/readme.txt", "new folder");
	}

	/** A zip with one top-level folder, as update archives have, holding the given paths and contents
	 * (no entries for their folders). */
	private static byte[] zip(String... pathsAndContents) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
			zos.putNextEntry(new ZipEntry("top/"));
			// Arguments are read in pairs, so an odd count throws. For example, zip("lib/old",
			// "file", "app.jar", "new app") writes the entries top/, top/lib/old and top/app.jar.
			for (int i = 0; i < pathsAndContents.length; i += 2) {
				zos.putNextEntry(new ZipEntry("top/" + pathsAndContents[i]));
				zos.write(pathsAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Serves the zip at any path; with proxyAuthorization it acts as a proxy that asks for exactly those
	 * credentials. Returns the direct URL.
	 */
	private String serve(byte[] zip, String proxyAuthorization) throws IOException {
		// Port 0 lets the system pick a free port, which is then read back from getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			if (proxyAuthorization != null
					&& !proxyAuthorization.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
				exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"updates\"");
				// A length of -1 sends the 407 with no body.
				exchange.sendResponseHeaders(407, -1);
			} else {
				exchange.sendResponseHeaders(200, zip.length);
				try (OutputStream os = exchange.getResponseBody()) {
					os.write(zip);
				}
			}
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/update.zip";
	}

	private Process start(String... args) throws Exception {
		// The classpath is the location FileCopy was loaded from, a class folder or a jar.
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				new File(FileCopy.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
				FileCopy.class.getName()));
		command.addAll(Arrays.asList(args));
		// The working directory is the install directory, and output goes to fixed files under
		// tmp, so a second start in the same test would overwrite them.
		Process p = new ProcessBuilder(command).directory(dir)
				.redirectOutput(new File(tmp.getRoot(), "out")).redirectError(new File(tmp.getRoot(), "err")).start();
		processes.add(p);
		return p;
	}

	private int finish(Process p) throws Exception {
		assertTrue("FileCopy did not end", p.waitFor(60, TimeUnit.SECONDS));
		out = read(new File(tmp.getRoot(), "out"));
		err = read(new File(tmp.getRoot(), "err"));
		return p.exitValue();
	}

	private int run(String... args) throws Exception {
		return finish(start(args));
	}

	/** Waits for the window whose title matches, then presses the key until that window is gone. */
	private void press(String title, String key) throws Exception {
		// The script reads the title as $0 and the key as $1. If the window never appears or never
		// closes, timeout kills the script after 30 s with a nonzero code, so the 40 s wait below
		// fails on the exit value, not on the wait.
		Process x = new ProcessBuilder("timeout", "30", "sh", "-c",
				"until xdotool search --onlyvisible --name \"$0\"; do sleep 0.2; done;"
						+ " while xdotool search --onlyvisible --name \"$0\"; do xdotool key \"$1\"; sleep 0.5; done",
				title, key).start();
		processes.add(x);
		assertTrue(x.waitFor(40, TimeUnit.SECONDS));
		assertEquals("xdotool on " + title, 0, x.exitValue());
	}

	private void assertUpdated() throws IOException {
		assertEquals("new app", read(new File(dir, "app.jar")));
		assertEquals("new a", read(new File(dir, "lib/a-2.0.jar")));
		assertEquals("new b", read(new File(dir, "lib/b-1.0.jar")));
		assertEquals("new folder", read(new File(dir, "docs/new/readme.txt")));
		// lib/a-1.0.jar and lib/old are not in the archive but are still expected to be gone,
		// while lib/b-1.0.jar keeps its name with new content.
		assertFalse(new File(dir, "lib/a-1.0.jar").exists());
		assertFalse(new File(dir, "lib/old").exists());
	}

	private void assertUnchanged() throws IOException {
		assertEquals("old app", read(new File(dir, "app.jar")));
		assertEquals("old a", read(new File(dir, "lib/a-1.0.jar")));
		assertEquals("x", read(new File(dir, "lib/old/x.txt")));
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private void write(String path, String content) throws IOException {
		File f = new File(dir, path);
		// Parent folders are created first, because Files.write does not create them.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}
}
