/*
 * Copies files bundled with a class's code source onto disk in three ways: a recursive directory
 * copy, extraction of one named resource, and bulk extraction of every jar entry whose name ends
 * with a given string. A single resource is opened through a URL built from the code-source
 * location plus pieces from the `strings` table. That table also supplies the log and exception
 * messages, and it is filled once by the static initializer. The static `guard` array, set to null
 * by that initializer, selects the ordinary path in each method while it is null. Checked
 * exceptions escape unwrapped through `sneakyThrow`.
 */
package com.welvinia.tokenenchant.fileutil;

import com.welvinia.tokenenchant.a.LogHolder;
import com.welvinia.tokenenchant.remap.CacheHolder;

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
     * While null, each public extraction method takes its ordinary branch; a non-null array sends
     * them into the alternate branches behind the `guard != null` checks.
     */
    private static int[] guard;
    /**
     * Sixteen entries, assigned only at the end of the static initializer and read by index for
     * URL pieces and messages.
     */
    private static final String[] strings;

    /**
     * Files.walk yields src first and parents before children, so a directory target is created
     * before the files inside it. Each target is dest plus the path string with the src prefix cut
     * off. For src "a/b" and path "a/b/c.txt", substring(3) gives "/c.txt", which becomes
     * dest/c.txt.
     */
    public static void copyTree(String src, String dest, boolean override) {
        try {
            Files.walk(Paths.get(src))
                    .forEach(path -> {
                        try {
                            Path target = Paths.get(dest, path.toString()
                                    .substring(src.length()));
                            try {
                                // The walk root maps to dest itself, so it is skipped.
                                if ((guard != null) || !path.toString()
                                        .equals(src)) {
                                    // Without REPLACE_EXISTING, an existing target makes
                                    // Files.copy throw, and the catch below reports it.
                                    Files.copy(path, target, (guard != null) ? new CopyOption[override ? 1 : 0]
                                            : (override ? new CopyOption[]{StandardCopyOption.REPLACE_EXISTING} : new CopyOption[0]));
                                }
                            } catch (IOException e) {
                                // A single failed copy is printed and the walk carries on with the
                                // next path.
                                e.printStackTrace();
                            }
                        } catch (Throwable x) {
                            // The lambda cannot throw checked exceptions, so anything else is
                            // rethrown unchanged through sneakyThrow.
                            throw sneakyThrow(x);
                        }
                    });
        } catch (IOException e) {
            // Reached when the walk cannot start, for example when src is missing; nothing is
            // copied.
            e.printStackTrace();
        }
    }

    /**
     * Writes the resource to dstFile/dstFileName, but the directory it creates comes from the
     * resource path. It copies only when the target is absent or replaceIfExists is set, and
     * otherwise logs a warning. A null or empty name, or a resource that cannot be opened, raises
     * IllegalArgumentException.
     */
    public static void extractResource(Class clazz, File dstFile, String srcResFileName, String dstFileName, boolean replaceIfExists) {

        try {
            if ((guard != null) || ((srcResFileName != null) && (guard != null || !srcResFileName.equals("")))) {
                if (guard == null) {
                    // Turns backslashes into slashes so the resource URL and the lastIndexOf('/')
                    // below see one separator.
                    srcResFileName = srcResFileName.replace('\\', '/');
                }
                InputStream isIn = ResourceExtractor.openResource(clazz, srcResFileName);
                if (isIn != null) {

                    File fileOut = new File(dstFile, dstFileName);
                    // For "lang/en.yml" slidx is 4 and destDir is "lang"; for "config.yml" slidx
                    // is -1 and destDir is "".
                    int slidx = srcResFileName.lastIndexOf('/');
                    String destDir = srcResFileName.substring(0, (slidx >= 0) ? slidx : 0);
                    File loc = new File(dstFile, destDir);

                    try {
                        if (((guard != null) || !loc.exists()) && (guard == null)) {
                            loc.mkdirs();
                        }

                        if ((guard != null) ? loc.exists() : (!fileOut.exists() || replaceIfExists)) {
                            OutputStream o = new FileOutputStream(fileOut);
                            byte[] buffer = new byte[1024];
                            int len;
                            // Each pass reads up to 1024 bytes and writes them, then continues
                            // while guard is null. At end of stream read returns -1, and both
                            // streams are closed.
                            while (true) {
                                if ((len = isIn.read(buffer)) > 0) {
                                    o.write(buffer, 0, len);

                                    if (guard != null) {
                                        break;
                                    }
                                    if (guard == null) {
                                        continue;
                                    }

                                    boolean flag = CacheHolder.getFlag();

                                    CacheHolder.setFlag(flag);
                                }
                                o.close();
                                isIn.close();
                                break;
                            }
                            // A completed copy returns here, so the warning below is logged only
                            // when an existing file was left in place.
                            if (guard == null) {
                                return;
                            }
                        }

                        LogHolder.log.log(Level.WARNING, strings[5] + (fileOut.getName()) + strings[9] + (fileOut) + strings[4] + (fileOut.getName()) + strings[3]);
                        return;
                    } catch (IOException e) {

                        // The exception is logged with the target name and path, and the method
                        // returns normally.
                        LogHolder.log.log(Level.SEVERE, strings[11] + (fileOut).getName() + strings[12] + (fileOut), e);
                        return;
                    }
                } else {
                    throw new IllegalArgumentException(strings[10] + (srcResFileName) + strings[6] + (clazz.getName()) + strings[8]);
                }
            }
            // Reached when the resource name is null or empty.
            throw new IllegalArgumentException(strings[14]);
        } catch (Throwable t) {
            // Also rethrows the IllegalArgumentExceptions above unchanged.
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns null on any failure after the null check, such as a missing code source, a malformed
     * URL or an absent resource. extractResource turns that null into an IllegalArgumentException.
     */
    public static InputStream openResource(Class clazz, String resName) {
        try {
            if (resName != null) {
                try {
                    URL location = clazz.getProtectionDomain().getCodeSource().getLocation();

                    if ((guard != null) || (location != null)) {

                        // Puts the code-source URI and the resource name between entries 0 and 7
                        // of the table.
                        URL resLocation = (guard != null) ? location : new URL(strings[0] + location.toURI() + strings[7] + resName);
                        return resLocation.openStream();
                    }
                } catch (Throwable t) {
                    return null;
                }

                return null;
            }
            throw new IllegalArgumentException(strings[13]);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Copies each entry of the class's own jar whose name ends with prefix and is not listed
     * exactly in ignoreFiles; with prefix ".yml", "lang/en.yml" matches. Files go to dstDir plus
     * the full entry name, and no parent directories are created. Any failure logs one severe
     * message and stops the loop.
     */
    public static void extractJarEntries(Class clazz, File dstDir, String prefix, boolean override, String... ignoreFiles) {
        List<String> ignore = Arrays.asList(ignoreFiles);
        if (((guard != null) || (prefix != null)) && !prefix.equals("")) {
            URL location = clazz.getProtectionDomain().getCodeSource().getLocation();
            if (location != null) {
                try {
                    File tmp = new File(location.toURI());
                    JarFile jf = new JarFile(tmp);
                    Enumeration e = jf.entries();
                    while (e.hasMoreElements()) {
                        JarEntry je = (JarEntry) e.nextElement();
                        // With guard set, the method leaves at the first entry and copies nothing.
                        if (guard != null) {
                            return;
                        }
                        if (je.getName().endsWith(prefix) && !ignore.contains(je.getName())) {
                            File file = new File(dstDir, je.getName());
                            // Existing files are kept unless override is true.
                            if (!file.exists() || override) {
                                InputStream is = jf.getInputStream(je);
                                FileOutputStream fo = new FileOutputStream(file);
                                byte[] buffer = new byte[1024];
                                int len;
                                while ((len = is.read(buffer)) > 0) {
                                    fo.write(buffer, 0, len);
                                }
                                fo.close();
                                is.close();
                            }
                        }
                    }
                    jf.close();
                } catch (Throwable ex) {

                    LogHolder.log.log(Level.SEVERE, strings[2]);
                }
            } else {
                throw new IllegalArgumentException(strings[15]);
            }
        } else {
            throw new IllegalArgumentException(strings[1]);
        }

    }

    /**
     * The static initializer calls this with null before any other method can run.
     */
    public static void setGuard(int[] guard) {
        ResourceExtractor.guard = guard;
    }

    public static int[] getGuard() {
        return guard;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    @SuppressWarnings("unchecked")
    private static Throwable passThrough(Throwable t) {
        return t;
    }

    static {
        // Unpacks the string table: the first piece has a fixed length, every later piece is prefixed by its length
        String[] decoded = new String[16];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char pieceLength = 4;
        int pos = -1;
        setGuard(null);
        // Each char of a piece is XORed with key ^ mask. The mask repeats every 7 chars, and the
        // key is 66 in the first block and 120 in the second.
        int key = 66;
        pos++;
        String piece = data.substring(pos, pos + pieceLength);
        int mode = -1;
        decode:
        while (true) {
            char[] chars = piece.toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 109;
                        break;
                    case 1:
                        mask = 82;
                        break;
                    case 2:
                        mask = 69;
                        break;
                    case 3:
                        mask = 97;
                        break;
                    case 4:
                        mask = 70;
                        break;
                    case 5:
                        mask = 12;
                        break;
                    default:
                        mask = 74;
                        break;
                }
                // For index 9, 9 % 7 is 2, so the mask is 69, and with key 66 the char is XORed
                // with 66 ^ 69 = 7.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            String value = new String(chars).intern();
            // Mode -1 marks the first block. After each piece, the char at the new pos holds the
            // length of the next piece.
            switch (mode) {
                case 0:
                    decoded[count++] = value;
                    if ((pos += pieceLength) < dataLength) {
                        pieceLength = data.charAt(pos);
                        break;
                    }
                    break decode;
                default:
                    decoded[count++] = value;
                    if ((pos += pieceLength) < dataLength) {
                        pieceLength = data.charAt(pos);
                        key = 66;
                        pos++;
                        piece = data.substring(pos, pos + pieceLength);
                        continue decode;
                    }
                    // switch over to the second packed block
                    data = "";
                    dataLength = data.length();
                    pieceLength = '$';
                    pos = -1;
                    break;
            }
            key = 120;
            // Skips the length char, or moves from -1 to 0 at the start of a block.
            pos++;
            piece = data.substring(pos, pos + pieceLength);
            mode = 0;
        }
        strings = decoded;
    }
}
