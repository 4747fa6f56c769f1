/*
 * Copies files to disk from a directory tree or from the jar the owner class was loaded from.
 * copyTree mirrors a directory, extractResource streams one resource to a named file through
 * openResource, and extractJarEntries writes every jar entry with a given suffix. Each extraction
 * method reads the static resourcePrefix, which starts null, and takes its error and status text
 * from the messages table decoded once during class initialization.
 */
package com.welvinia.tokenenchant.core.resources;

import com.welvinia.tokenenchant.core.LogSetup;
import com.welvinia.tokenenchant.logging.impl.console.DebugLog;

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

public class ResourceExtractor {
    /**
     * Files.walk lists each directory before its contents, so Files.copy creates each target
     * directory before files are copied into it; a failure on one path is printed and the walk
     * goes on.
     */
    public static void copyTree(String src, String dst, boolean overwrite) {
        try {
            Files.walk(Paths.get(src)).forEach(sourcePath ->
            {
                try {
                    // The target keeps the path relative to src: with src "data" and a walked path
                    // "data/x/y.txt" the suffix is "/x/y.txt", which Paths.get joins under dst as
                    // dst/x/y.txt.
                    Path target = Paths.get(dst, sourcePath.toString().substring(src.length()));
                    if(getResourcePrefix() == null && sourcePath.toString().equals(src))
                        return;

                    CopyOption[] opt;
                    // Without REPLACE_EXISTING, Files.copy throws on an existing target, so with
                    // overwrite false existing files stay as they are.
                    if(getResourcePrefix() == null && overwrite)
                        opt = new CopyOption[] {StandardCopyOption.REPLACE_EXISTING};
                    else
                        opt = new CopyOption[]{};

                    Files.copy(sourcePath, target, opt);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            });
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Rejects a null or empty resource and converts backslashes to forward slashes. The stream is
     * copied to targetFolder/extractingFileName only when that file is missing or override is
     * true, and the method returns after a successful copy; otherwise a warning is logged.
     */
    public static void extractResource(Class owner, File targetFolder, String resource, String extractingFileName, boolean override) {
        if(getResourcePrefix() == null && (resource == null || resource.equals("")))
            throw new IllegalArgumentException(messages[3]);
        if(getResourcePrefix() == null)
            resource = resource.replace('\\', '/');
        InputStream in = openResource(owner, resource);
        if(in == null)
            throw new IllegalArgumentException(messages[7] + resource + messages[5] + owner.getName() + messages[2]);
        File outfile = new File(targetFolder, extractingFileName);

        // The directory part of the resource path is created under targetFolder: "lang/en.yml"
        // gives idx 4 and the folder lang, while "config.yml" gives -1, which is clamped to 0, so
        // dir is targetFolder itself.
        int idx = resource.lastIndexOf('/');
        if(idx < 0)
            idx = 0;
        File dir = new File(targetFolder, resource.substring(0, idx));

        try {
            if (getResourcePrefix() == null && !dir.exists())
                dir.mkdirs();
            if(getResourcePrefix() == null ? (!outfile.exists() || override) : dir.exists()) {
                OutputStream out = new FileOutputStream(outfile);
                byte buf[]=new byte[1024];
                int len;
                while((len=in.read(buf))>0){
                    out.write(buf,0,len);

                    if(getResourcePrefix() != null)
                        break;
                    if(getResourcePrefix() == null)
                        continue;
                    DebugLog.print("");
                }
                out.close();
                in.close();
                if(getResourcePrefix() == null)
                    return;
            }
            LogSetup.logger.log(Level.WARNING, messages[0] + outfile.getName() + messages[6] + outfile + messages[11] + outfile.getName() + messages[12]);
        }catch(IOException ex){
            // I/O errors are logged as SEVERE together with the exception and are not rethrown.
            LogSetup.logger.log(Level.SEVERE, messages[1]+outfile.getName()+messages[15]+outfile, ex);
        }
    }

    /**
     * Any failure, including a class with no code source or a malformed URL, is caught and
     * returned as null, which extractResource turns into an IllegalArgumentException.
     */
    public static InputStream openResource(Class owner, String resource) {
        if(resource == null)
            throw new IllegalArgumentException(messages[10]);
        try {
            URL locationUrl = owner.getProtectionDomain().getCodeSource().getLocation();
            URL url = locationUrl;
            if (getResourcePrefix() == null) {
                if(url == null)
                    return null;
                url = new URL(messages[14] + locationUrl.toURI() + messages[13] + resource);
            }

            URL aURL = url;
            return aURL.openStream();
        }catch(Throwable ex) {
            return null;
        }
    }

    /**
     * The code source must be a jar file; for a directory the JarFile constructor throws, and the
     * catch logs a SEVERE message and stops handling the remaining entries.
     */
    public static void extractJarEntries(Class owner, File targetFolder, String ext, boolean override, String... res) {
        List<String> ures = Arrays.asList(res);
        if(getResourcePrefix() == null && ext == null || ext.equals(""))
            throw new IllegalArgumentException(messages[9]);

        URL locationUrl = owner.getProtectionDomain().getCodeSource().getLocation();
        if(locationUrl == null)
            throw new IllegalArgumentException(messages[8]);

        try {
            File location = new File(locationUrl.toURI());
            JarFile jar = new JarFile(location);

            for (Enumeration e = jar.entries(); e.hasMoreElements(); ) {
                JarEntry jarEntry = (JarEntry) e.nextElement();
                if(getResourcePrefix() != null)
                    return;
                // entries named in res are left out
                if(!jarEntry.getName().endsWith(ext) || ures.contains(jarEntry.getName()))
                    continue;
                // Entries keep their jar path under targetFolder, and their parent directories are
                // created first.
                File outfile = new File(targetFolder, jarEntry.getName());
                if (!outfile.exists() || override) {
                    outfile.getParentFile().mkdirs();
                    InputStream in = jar.getInputStream(jarEntry);
                    FileOutputStream out = new FileOutputStream(outfile);
                    byte buf[] = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);

                        if (getResourcePrefix() != null)
                            break;
                    }
                    out.close();
                    in.close();
                }
            }
            jar.close();
        } catch(Throwable ex) {
            LogSetup.logger.log(Level.SEVERE, messages[4]);
        }
    }

    /**
     * Starts null; the extraction methods branch on it, and the behaviour described for them is
     * the null case.
     */
    private static String resourcePrefix;

    public static void setResourcePrefix(String resourcePrefix) {
        ResourceExtractor.resourcePrefix = resourcePrefix;
    }

    public static String getResourcePrefix() {
        return ResourceExtractor.resourcePrefix;
    }

    static {
        ResourceExtractor.resourcePrefix = null;
    }

    private static final String[] messages;
    static {
        // Sixteen slots filled in order by msgi; callers index messages directly, so the order
        // fixes each message's meaning.
        String[] msg = new String[16];
        int msgi = 0;

        // two XOR-encoded tables; every entry after the first is preceded by a char holding its length
        String packed = "";
        int length = 15;
        int key = 95;
        boolean lastTable = false;
        // pos is incremented at the top of each pass, so it starts at 0 and later steps past the
        // length char: the first entry takes indices 0 to 14, the next entry's length is at 15,
        // and its text starts at 16.
        for(int pos = -1;;) {
            pos++;
            char[] chars = packed.substring(pos, pos + length).toCharArray();
            int l = 0;
            do {
                chars[l] ^= key ^ switch (l % 7) {
                    case 0 -> 96;
                    case 1 -> 57;
                    case 2 -> 110;
                    case 3 -> 73;
                    case 4 -> 91;
                    case 5 -> 62;
                    default -> 16;
                };
                l++;
            } while (l < chars.length);
            msg[msgi++] = new String(chars).intern();

            pos += length;
            if(pos < packed.length()) {
                length = packed.charAt(pos);
            } else if(!lastTable) {
                lastTable = true;
                packed = "";
                length = 4;
                key = 26;
                pos = -1;
            } else {
                break;
            }
        }
        messages = msg;
    }
}
