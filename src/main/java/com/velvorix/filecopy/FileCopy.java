/*
 * Downloads a zip archive from a URL, optionally through an HTTP proxy with a username and
 * password, and unpacks it into the current directory. The first path component of each entry is
 * dropped. `doCopy` must run first, because `keepOnlyLatestJarVersions` compares the jars in `lib`
 * against the set of file names it returns. That second step then removes every subdirectory of
 * `lib` and schedules any jar not in the archive for deletion. Per-file write failures go into the
 * shared static `couldntReplaceFiles`, and `main` folds them into the final message.
 */
package com.velvorix.filecopy;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * 
 * FileCopy.java
 * 
 * Purpose: Copy files from a URL to the local dir (assumes that the containing
 * dir will always be the current directory). Useful when updating RDFViewer.
 * 
 */
public class FileCopy {

	/**
	 * Newline-separated list of "path - message" for entries that could not be written; empty
	 * means every extracted file was written.
	 */
	private static String couldntReplaceFiles = "";
	
	public static void main(String[] args) {
		
		// Quiet mode needs at least six arguments with the sixth equal to "true", ignoring case;
		// it skips every dialog and reports on standard output.
		boolean bQuietFileCopy = (args.length>=6) && args[5].equalsIgnoreCase("true");
		
		if (!bQuietFileCopy) {

			// First show an alert warning about RDFViewer needing to close and 
			// an option to cancel	
			int reply=JOptionPane.showConfirmDialog(null, "The update process will close the main application.\nPlease wait until the success message appears.",  "Updating RDFViewer", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
			if (reply!=JOptionPane.OK_OPTION) {
				System.err.println("RDFViewer update cancelled by user");
				System.exit(-1);
			}
		}
		try {
			
			JLabel progressLabel = null;
			JFrame frame=null;
			if (!bQuietFileCopy) {
				frame=new JFrame("Updating...");
				frame.setLocationRelativeTo(null);
				// Closing the window does nothing, so the progress frame stays up until the result
				// is shown.
				frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				frame.getContentPane().setLayout(new BorderLayout());
				progressLabel = new JLabel("Starting update...                      ");
				frame.getContentPane().add(progressLabel, BorderLayout.CENTER);
				frame.getContentPane().setMinimumSize(new Dimension(400,200));
				frame.getContentPane().setPreferredSize(new Dimension(400,200));
				frame.pack();
				frame.setVisible(true);
			}
			// Arguments are the URL, proxy host, proxy port (0 if fewer than three), and username
			// and password, which are read only when at least five arguments are given.
			Set<String> newFiles=doCopy(args[0],
					args.length<2?null:args[1],
					args.length<3?0:Integer.parseInt(args[2]),
					args.length<5?"":args[3],
					args.length<5?"":args[4],
					progressLabel);
			
			String logs=keepOnlyLatestJarVersions(newFiles);
			
			// For example, one failed entry gives "Update finished with errors (some files
			// couldn't be updated):" followed by "lib/a.jar - <message>" and then the removal log.
			String resultText="Update finished "+(couldntReplaceFiles.isEmpty()?"successfully.":"with errors (some files couldn't be updated):\n")+"\n"+couldntReplaceFiles+"\n"+logs;
			if (frame==null) {
				System.out.println(resultText);
			}
			else {
				frame.setVisible(false);
				JOptionPane.showMessageDialog(null, resultText);
			}
		}
		catch(IOException e) {
			e.printStackTrace();
			if (!bQuietFileCopy) {
				JOptionPane.showMessageDialog(null, "Error during update: "+e.getMessage()+"\n"+displayStackTrace(e));
			}
			// Any IOException, including an entry that resolves outside the current directory,
			// ends the process with status -1.
			System.exit(-1);
		}
		
		System.exit(0);	
		
	}
	
	
	private static Set<String> doCopy(String zipURL, String httpProxyHost, int httpProxyPort, String httpProxyUsername, String httpProxyPassword, JLabel progressLabel) throws IOException {
		URL url = new URL(zipURL);
		URLConnection urlConn;
		
		// An empty host or the literal string "null" means no proxy.
		if ((httpProxyHost!=null) && (httpProxyHost.length()!=0) && (!httpProxyHost.equals("null"))) {
			if (progressLabel==null)
				System.out.println("Loading "+zipURL+" via HTTP proxy "+httpProxyHost+":"+httpProxyPort+"...");
			else
				progressLabel.setText("Loading "+zipURL+" via HTTP proxy "+httpProxyHost+":"+httpProxyPort+"...");
			SocketAddress sadd = new InetSocketAddress(httpProxyHost, httpProxyPort);
			Proxy proxy = new Proxy(Proxy.Type.HTTP, sadd);
			
			// This enables proxies requiring username/password
			if ((httpProxyUsername!=null) && (!httpProxyUsername.isEmpty()) && (!httpProxyUsername.equals("null"))) {//if Proxy Authentication is required
				Authenticator authenticator = new Authenticator() {
		            public PasswordAuthentication getPasswordAuthentication() {
		                return (new PasswordAuthentication(httpProxyUsername, httpProxyPassword.toCharArray()));
		            }
				};
				// The default authenticator is process-wide, so it answers any authentication
				// challenge with these credentials.
				Authenticator.setDefault(authenticator);
			}
			urlConn = url.openConnection(proxy);
		}
		else {
			if (progressLabel==null)
				System.out.println("Loading "+zipURL+"...");
			else
				progressLabel.setText("Loading "+zipURL+"...");
			urlConn = url.openConnection();
		}
		try (ZipInputStream zis = new ZipInputStream(urlConn.getInputStream())) {
			System.out.println("EXIT\r\n");
			if (progressLabel==null)
				System.out.println("Extracting files...");
			else progressLabel.setText("Extracting files...");
			Set<String> newFiles=new HashSet<String>();
			for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
				// Ignore first level, we assume there is only one dir inside
				String path=ze.getName();
				// Drops everything up to the first slash, so "app/lib/x.jar" becomes "lib/x.jar".
				// The top entry "app/" becomes empty and is skipped, and a name with no slash is
				// kept whole.
				path=path.substring(path.indexOf("/")+1);
				if (path.length()==0)
					continue;
				System.out.println(path);
				File target=resolveInCurrentDir(path);
				if (path.endsWith("/")) {
					target.mkdirs();
				} else {
					if (progressLabel==null) 
						System.out.println("Extracting file "+path+"...");
					else 
						progressLabel.setText("Extracting file "+path+"...");
					// Only the base name is recorded, for example "x.jar", because jars are later
					// matched by file name alone.
					newFiles.add(new File(path).getName());
					target.getParentFile().mkdirs();
					
					try(OutputStream os = new FileOutputStream(target)) {
						byte[] buf = new byte[4096];
						// The read returns -1 at the end of the current entry, which ends the
						// loop.
						for (int n = zis.read(buf); n > 0; n = zis.read(buf)) {
							os.write(buf, 0, n);
						}
					}
					catch(IOException ex) {
						// The error is recorded rather than thrown, so the remaining entries are
						// still extracted.
						couldntReplaceFiles+=(couldntReplaceFiles.isEmpty()?"":"\n")+path+" - "+ex.getMessage();
						ex.printStackTrace();
					}
				}
			}
			return newFiles;
		}
	}
	
	
	private static File resolveInCurrentDir(String path) throws IOException {
		File base=new File(".").getCanonicalFile();
		File target=new File(base, path).getCanonicalFile();
		// `Path.startsWith` compares whole name components, so an entry such as "../x" that
		// resolves outside the base is rejected.
		if (!target.toPath().startsWith(base.toPath()))
			throw new IOException("Archive entry outside of the target directory: "+path);
		return target;
	}
	

	private static String keepOnlyLatestJarVersions(Set<String> newFiles) {
		StringBuffer log=new StringBuffer();
		File[] libDirFiles=new File("lib").listFiles();
		// Every subdirectory of `lib` is removed, whether or not the archive contained it.
		for (File f:libDirFiles)
			if (f.isDirectory())
				// Recursively remove dirs that are no longer used
				removeDir(f, log);
			else {
				String filename=f.getName();
				// The "JAR" suffix is checked without regard to case, but the lookup in `newFiles`
				// is case-sensitive.
				if (	(filename.toUpperCase().endsWith("JAR")) &&
						(!newFiles.contains(filename))) {
					// This is an obsolete file to remove on exit
					log.append("Removing obsolete "+f.getAbsolutePath()+"\n");
					// Deletion happens when this JVM exits, which `main` triggers with
					// `System.exit` after reporting.
					f.deleteOnExit();
				}
			}
		return log.toString();
	}
	
	
	/**
	 * Depth-first: files and subdirectories are deleted before the directory itself, because
	 * `File.delete` fails on a non-empty directory.
	 */
	private static void removeDir(File dir, StringBuffer log) {
		for (File f:dir.listFiles())
			if (f.isDirectory())
				removeDir(f, log);
			else {
				boolean ok=f.delete();
				if (ok)
					log.append("Removed file in old subdirectory "+f.getAbsolutePath()+"\n");
				else
					log.append("Couldn't remove file in old subdirectory "+f.getAbsolutePath()+"\n");
			}
		boolean ok=dir.delete();
		if (ok)
			log.append("Removed old subdirectory "+dir.getAbsolutePath()+"\n");
		else
			log.append("Couldn't remove old subdirectory "+dir.getAbsolutePath()+"\n");
	}
	
	
	private static String displayStackTrace(Throwable e) {

		ByteArrayOutputStream buf=new ByteArrayOutputStream();
		// Closing the writer flushes it, so `buf` holds the full trace before it is read.
		try(PrintWriter pw=new PrintWriter(buf)) {
			e.printStackTrace(pw);
		}
		String s=buf.toString();
		System.out.println(s);
		return s;
	} 

}
