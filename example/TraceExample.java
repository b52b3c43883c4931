/*
 * Runs the tracer from the command line the way the build plugin would. Arguments become
 * white-list prefixes, black-list prefixes and IN OUT path pairs, and each input goes into the jar
 * map or the folder/class-file map by its name. Every .class file in every input is read first, so
 * the class → superclass map is complete before EfsTracer.trace receives it. Both maps are then
 * traced in one call, and the counts are logged.
 */
import com.efs.sdk.plugin.EfsCollector;
import com.efs.sdk.plugin.EfsTracer;
import com.efs.sdk.plugin.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;

/**
 * Plays the build plugin's part: builds the class → superclass map from every input, then traces
 * the class folders (or single class files) and jars named on the command line.
 */
public class TraceExample {

    private static final String TAG = "TraceExample";

    public static void main(String[] args) throws IOException {
        List<String> whiteList = new ArrayList<String>();
        List<String> blackList = new ArrayList<String>();
        List<File> paths = new ArrayList<File>();
        // Flags may appear anywhere, and every other argument is a path, so pairing counts
        // positions among the paths only. Example: --white=com.x,com/y a.jar b.jar gives whiteList
        // [com.x, com/y] and one pair a.jar → b.jar.
        for (String arg : args) {
            if (arg.startsWith("--white=")) {
                whiteList.addAll(Arrays.asList(arg.substring("--white=".length()).split(",")));
            } else if (arg.startsWith("--black=")) {
                blackList.addAll(Arrays.asList(arg.substring("--black=".length()).split(",")));
            } else {
                paths.add(new File(arg));
            }
        }
        // An odd count would leave the last input without an output, and paths.get(i + 1) below
        // would then throw.
        if (paths.isEmpty() || paths.size() % 2 != 0) {
            Log.e(TAG, "usage: TraceExample [--white=com.x,com/y] [--black=com.z] IN OUT [IN OUT ...]");
            System.exit(1);
        }

        ConcurrentHashMap<String, String> extendMap = new ConcurrentHashMap<String, String>();
        Map<File, File> dirFileMap = new LinkedHashMap<File, File>();
        Map<File, File> jarFileMap = new LinkedHashMap<File, File>();
        for (int i = 0; i < paths.size(); i += 2) {
            File input = paths.get(i);
            // Only the .jar suffix decides. Anything else, a folder or a single .class file, goes
            // through Files.walk, which yields a lone file as its only element.
            if (input.getName().endsWith(".jar")) {
                jarFileMap.put(input, paths.get(i + 1));
                try (ZipFile zipFile = new ZipFile(input)) {
                    for (ZipEntry entry : Collections.list(zipFile.entries())) {
                        if (EfsCollector.isNeedTraceFile(entry.getName())) {
                            collect(extendMap, zipFile.getInputStream(entry));
                        }
                    }
                }
            } else {
                dirFileMap.put(input, paths.get(i + 1));
                try (Stream<Path> files = Files.walk(input.toPath())) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        if (EfsCollector.isNeedTraceFile(file.toString())) {
                            collect(extendMap, Files.newInputStream(file));
                        }
                    }
                }
            }
        }

        new EfsTracer(extendMap, whiteList, blackList).trace(dirFileMap, jarFileMap);
        Log.i(TAG, "traced " + dirFileMap.size() + " folder(s) or class file(s) and " + jarFileMap.size()
                + " jar(s); " + extendMap.size() + " classes in the class map");
    }

    /**
     * Records the class's internal name against its superclass's. A null superclass, as
     * java/lang/Object has, is skipped, which also keeps ConcurrentHashMap from throwing on a null
     * value. The stream is closed here in every case, so callers pass a fresh one for each class.
     */
    private static void collect(Map<String, String> extendMap, InputStream is) throws IOException {
        try {
            ClassReader classReader = new ClassReader(is);
            if (null != classReader.getSuperName()) {
                extendMap.put(classReader.getClassName(), classReader.getSuperName());
            }
        } catch (IllegalArgumentException e) {
            // Not a class ASM can read: left out of the map, the tracer copies it unchanged.
        } finally {
            is.close();
        }
    }
}
