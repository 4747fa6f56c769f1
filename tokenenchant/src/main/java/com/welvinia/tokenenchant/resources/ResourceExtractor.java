/*
 * Copies files out of the running jar, or between directories, onto disk. copyDirectory walks a
 * source tree with NIO and copies each path. extractResource opens one resource through
 * getResourceStream and writes it under a target folder. extractJarEntries scans every entry of
 * the class's code-source jar and extracts those matching an extension. All messages come from the
 * static strings table, which the static initializer fills before any method runs.
 */
package com.welvinia.tokenenchant.resources;

import com.welvinia.tokenenchant.core.CoreSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;

/**
 * <p>
 * Utility class that extracts resources to disk.
 */
public class ResourceExtractor
{
	/**
	 * Only read and written through the accessors below; the static initializer resets it to null.
	 */
	private static String currentTag;
	
    /**
     * Copy a specified directory to another specified location. This uses the
     * NIO file libraries.
     * 
     */
    public static void copyDirectory(String source, String destination, boolean overwrite) {
        try {
            // Files.walk yields the root first and parents before children, so each directory is
            // created before the files inside it are copied.
            Files.walk(Paths.get(source)).forEach(path -> {
                // Strips the source prefix to get the relative part, e.g. source "a/b" and path
                // "a/b/c.txt" give "/c.txt", which is joined onto destination.
                Path targetPath = Paths.get(destination, path.toString().substring(source.length()));
                try {
                    // The root maps onto destination itself, so it is skipped and destination is
                    // used as it stands.
                    if (!path.toString().equals(source))
                        Files.copy(path, targetPath, overwrite ? new CopyOption[] { StandardCopyOption.REPLACE_EXISTING }
                                : new CopyOption[0]);
                } catch (IOException e) {
                    // A failed path is reported and the walk continues with the next one.
                    e.printStackTrace();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Extract a resource to disk from within a packaged Jar file.
     * 
     */
    public static void extractResource(Class clazz, File target, String resourcePath, String saveAsName, boolean overwrite)
    {
        String normalizedPath = resourcePath;
        if (normalizedPath == null || normalizedPath.equals("")) {
            throw new IllegalArgumentException(strings[3]);
        } else {
            // Backslashes become forward slashes, so the jar lookup and the lastIndexOf('/') below
            // handle Windows-style paths.
            normalizedPath = resourcePath.replace('\\', '/');
        }
        
        // getResourceStream returns null on any failure, so null here covers both a missing entry
        // and an unreadable code source.
        InputStream stream = getResourceStream(clazz, normalizedPath);
        if (stream == null) {
            throw new IllegalArgumentException(strings[12] + normalizedPath +
                     strings[14] + clazz.getName() + strings[8]);
        } else {
	    	// The file is written as saveAsName directly under target, not under the resource's
	    	// sub-path.
	    	File fileOut = new File(target, saveAsName);
	    	//Target Parent folder.
	    	File targetFolder = new File(target, normalizedPath.substring(0,normalizedPath.lastIndexOf('/')>=0?normalizedPath.lastIndexOf('/'):0));
	    	// The folder is target plus the resource's directory part, e.g. "data/lang/en.yml"
	    	// gives target/data/lang; a path with no slash gives target itself.
	    	if (!targetFolder.exists()) {
	    	    targetFolder.mkdirs();
	    	}
	    	
	    	try {
	    	    // An existing file is only replaced when overwrite is set; otherwise a warning is
	    	    // logged.
	    	    boolean doCopyFile = !fileOut.exists() || overwrite;
	    		if (doCopyFile) {
	    		    OutputStream resStreamOut = new FileOutputStream(fileOut);
	    		    int readBytes;
	    		    byte[] buffer = new byte[1024];
	    		    // Copies in 1024-byte chunks until read reports no more bytes.
	    		    while ((readBytes = stream.read(buffer)) > 0)
	    		    {
	    		        resStreamOut.write(buffer, 0, readBytes);
	    		    }
	    		    resStreamOut.close();
	    		    stream.close();
	    		} else {
	    		    CoreSettings.logger.log(Level.WARNING, strings[4] + fileOut.getName() + strings[5] + fileOut + strings[11] + fileOut.getName() + strings[2]);
	    		}
	    	} catch (IOException ex) {
	    	    // I/O errors are logged with the exception attached and not rethrown.
	    	    CoreSettings.logger.log(Level.SEVERE, strings[9] + fileOut.getName() + strings[6] + fileOut ,
	    			ex);
	    	}
        }
    }
    /**
     * Used to get InputStream to a resource file stored in a JAR file.
     * 
     */
    public static InputStream getResourceStream(Class clazz, String targetFileName) {
        if (targetFileName == null)
            throw new IllegalArgumentException(strings[1]);
        try {
            URL deployDir = clazz.getProtectionDomain().getCodeSource().getLocation();
            if (deployDir == null) return null;
            // Combines the code-source URI and the entry name with two table strings into a URL
            // and opens it.
            URL url = new URL(strings[0] + deployDir.toURI() + strings[10] + targetFileName);
            return url.openStream();
        } catch (Throwable ex) {
            return null;
        }
    }
    
    /**
     * Used to extract resource files from a JAR to a path on disk. (Conditionally)
     * 
     */
    public static void extractJarEntries(Class clazz, File targetPath, String requiredExtension, boolean overwrite, String... ignoreEntries) {
    	// Ignore entries must equal full entry names exactly.
    	List<String> il = Arrays.asList(ignoreEntries);
    	if (requiredExtension == null || requiredExtension.equals(""))
    		throw new IllegalArgumentException(strings[15]);
    	URL deployDir = clazz.getProtectionDomain().getCodeSource().getLocation();
    	if (deployDir == null)
    		throw new IllegalArgumentException(strings[13]);
    	try {
			// The code-source location must be a jar file; anything else throws and ends up in the
			// catch below.
			JarFile f = new JarFile(new File(deployDir.toURI()));
			Enumeration<JarEntry> jarEntries = f.entries();
			while (jarEntries.hasMoreElements()) {
				JarEntry je = jarEntries.nextElement();
				if (je.getName().endsWith(requiredExtension) && !il.contains(je.getName())) {
					// The entry's path inside the jar is kept under targetPath, and its parent
					// folders are created first.
					File fo = new File(targetPath, je.getName());
					if (!fo.exists() || overwrite) {
						fo.getParentFile().mkdirs();
						InputStream is = f.getInputStream(je);
						FileOutputStream fos = new FileOutputStream(fo);
						int read = 0;
						byte[] buffer = new byte[1024];
						while ((read = is.read(buffer)) > 0) {
							fos.write(buffer, 0, read);
						}
						fos.close();
						is.close();
					}
				}
			}
			f.close();
		} catch (Throwable ex) {
			// Any error ends the scan with one message; files written so far stay on disk.
			CoreSettings.logger.log(Level.SEVERE, strings[7]);
		}
    }

	public static void setCurrentTag(String currentTag) {
		ResourceExtractor.currentTag = currentTag;
	}

	public static String getCurrentTag() {
		return currentTag;
	}
	
	   /**
	    * Indexed 0 to 15 by the methods above; assigned once in the static initializer.
	    */
	   private static final String[] strings;

	   // Decodes the string table: each chunk is XOR-masked, and the char after a chunk gives the next chunk's length
	   static {
	      String[] decoded = new String[16];
	      // Pre-filled so that no slot is null even if fewer than 16 chunks are decoded.
	      Arrays.fill(decoded, "");
	      int strCnt = 0;
	      String data = "";
	      int dataLength = data.length();
	      setCurrentTag(null);
	      int len = 4;
	      // Starts at -1 because each pass increments pos before reading a chunk.
	      int pos = -1;
	      int key = 93;
	      boolean lastPart = false;
	      while (dataLength > 0) {
	         pos++;
	         char[] ca = data.substring(pos, pos + len).toCharArray();
	         int i = 0;
	         do {
	            int mask;
	            // The mask repeats every 7 characters by position within the chunk.
	            switch (i % 7) {
	            case 0:
	               mask = 57;
	               break;
	            case 1:
	               mask = 122;
	               break;
	            case 2:
	               mask = 125;
	               break;
	            case 3:
	               mask = 127;
	               break;
	            case 4:
	               mask = 66;
	               break;
	            case 5:
	               mask = 75;
	               break;
	            default:
	               mask = 10;
	               break;
	            }
	            // Each character is XORed with key^mask, e.g. key 93 and mask 57 give 100.
	            ca[i] = (char) (ca[i] ^ (key ^ mask));
	            i++;
	         } while (i < ca.length);
	         decoded[strCnt++] = new String(ca).intern();
	         // pos now points at the length character for the next chunk, which the next pass
	         // skips with pos++.
	         pos += len;
	         if (pos < dataLength) {
	            len = data.charAt(pos);
	            continue;
	         }
	         // Stops after the second data segment has been consumed.
	         if (lastPart)
	            break;
	         // Switches to the second segment, with first chunk length 21 and key 111.
	         data = "";
	         dataLength = data.length();
	         len = 0x15;
	         pos = -1;
	         key = 111;
	         lastPart = true;
	      }
	      strings = decoded;
	   }
}
