/*
 * Runs EfsTracer on class folders, single class files and jars built from the compiled fixture
 * classes at the bottom, then reads method bodies back with ASM to check the injected calls in
 * order. Inputs are written into a temporary folder for each test, and output locations are left
 * uncreated, so trace has to produce them. The superclass map is supplied by hand. The calls
 * helper flattens one method into a single line for exact comparison.
 */
package com.efs.sdk.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class EfsTracerTest {

    private static final String PKG = "com/efs/sdk/plugin/";
    /**
     * Lifecycle methods that MainActivity does not declare. The traced class is expected to gain
     * each one, calling through to BaseActivity's.
     */
    private static final String[] GENERATED = {"onRestart", "onStart", "onResume", "onPause", "onStop"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tracesActivityInClassFolder() throws Exception {
        File in = tmp.newFolder("in");
        File out = new File(tmp.getRoot(), "out");
        byte[] plain = bytesOf(EfsCollector.class);
        write(new File(in, PKG + "MainActivity.class"), bytesOf(MainActivity.class));
        write(new File(in, PKG + "EfsCollector.class"), plain);
        // A non-class file, which must reach the output folder as it is.
        write(new File(in, "res/notes.txt"), "notes".getBytes("UTF-8"));

        // No white or black list lets every class through, and the null jar map means only the
        // folder is traced.
        new EfsTracer(extendMap(), null, null).trace(Collections.singletonMap(in, out), null);

        byte[] traced = Files.readAllBytes(new File(out, PKG + "MainActivity.class").toPath());
        // Read it in triples of string, flag and call: page_onCreate/1/LaunchManager.onTracePage,
        // then onCreate/1/PageManger.onTracePageBegin before the original BaseActivity.onCreate
        // super call, and onCreate/1/PageManger.onTracePageEnd after it.
        assertEquals("page_onCreate 1 LaunchManager.onTracePage onCreate 1 PageManger.onTracePageBegin"
                        + " BaseActivity.onCreate onCreate 1 PageManger.onTracePageEnd",
                calls(traced, "onCreate(Landroid/os/Bundle;)V"));
        for (String method : GENERATED) {
            assertTrue(method, calls(traced, method + "()V").contains("BaseActivity." + method));
        }
        // A class outside the Activity/Application chains is rewritten by ASM but keeps its code.
        byte[] plainOut = Files.readAllBytes(new File(out, PKG + "EfsCollector.class").toPath());
        String filter = "isNeedTraceJarFile(Ljava/lang/String;Ljava/util/List;Ljava/util/List;)Z";
        assertEquals(calls(plain, filter), calls(plainOut, filter));
        // null means the method is absent, so no lifecycle methods were generated for this class.
        assertEquals(null, calls(plainOut, "onStart()V"));
        assertEquals("notes", new String(Files.readAllBytes(new File(out, "res/notes.txt").toPath()), "UTF-8"));
    }

    @Test
    public void tracesApplicationClassFile() throws Exception {
        // The input is a lone class file, and the output path names a file inside a folder that
        // does not exist yet.
        File in = write(tmp.newFile("DemoApp.class"), bytesOf(DemoApp.class));
        File out = new File(tmp.getRoot(), "traced/DemoApp.class");

        new EfsTracer(extendMap(), null, null).trace(Collections.singletonMap(in, out), null);

        byte[] traced = Files.readAllBytes(out.toPath());
        // DemoApp declares no attachBaseContext, so this body is wholly generated: flag 1, the
        // Application super call, then flag 0. Its own onCreate keeps the super call and only
        // gains the closing 0 call after it.
        assertEquals("app_attachBaseContext 1 LaunchManager.onTraceApp Application.attachBaseContext"
                        + " app_attachBaseContext 0 LaunchManager.onTraceApp",
                calls(traced, "attachBaseContext(Landroid/content/Context;)V"));
        assertEquals("Application.onCreate app_onCreate 0 LaunchManager.onTraceApp", calls(traced, "onCreate()V"));
    }

    @Test
    public void tracesJar() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        entries.put(PKG + "MainActivity.class", bytesOf(MainActivity.class));
        entries.put(PKG + "BaseActivity.class", bytesOf(BaseActivity.class));
        entries.put("META-INF/notes.txt", "notes".getBytes("UTF-8"));
        File in = jar(tmp.newFile("in.jar"), entries);
        File out = new File(tmp.getRoot(), "out.jar");

        // BaseActivity is black-listed by its dotted name, so it must come out byte-identical,
        // while MainActivity, its subclass, is still traced.
        new EfsTracer(extendMap(), null, Arrays.asList("com.efs.sdk.plugin.BaseActivity"))
                .trace(null, Collections.singletonMap(in, out));

        Map<String, byte[]> traced = entries(out);
        // Both maps are LinkedHashMaps in entry order, so comparing the key lists checks that no
        // entry is lost, added or reordered.
        assertEquals(entries.keySet().toString(), traced.keySet().toString());
        assertTrue(calls(traced.get(PKG + "MainActivity.class"), "onStart()V").contains("PageManger.onTracePageBegin"));
        assertArrayEquals(entries.get(PKG + "BaseActivity.class"), traced.get(PKG + "BaseActivity.class"));
        assertArrayEquals(entries.get("META-INF/notes.txt"), traced.get("META-INF/notes.txt"));
    }

    @Test
    public void brokenClassReachesOutputUnchanged() throws Exception {
        // These bytes are not a class file but carry the .class suffix, so they pass the file
        // filter and reach ASM.
        byte[] broken = "not a class".getBytes("UTF-8");
        File in = tmp.newFolder("in");
        File out = new File(tmp.getRoot(), "out");
        write(new File(in, "demo/Broken.class"), broken);
        write(new File(in, PKG + "MainActivity.class"), bytesOf(MainActivity.class));
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        entries.put(PKG + "MainActivity.class", bytesOf(MainActivity.class));
        entries.put("demo/Broken.class", broken);
        File inJar = jar(tmp.newFile("in.jar"), entries);
        File outJar = new File(tmp.getRoot(), "out.jar");

        new EfsTracer(extendMap(), null, null).trace(Collections.singletonMap(in, out), Collections.singletonMap(inJar, outJar));

        // In a folder, the bad file is copied on its own and the other classes are still traced.
        assertArrayEquals(broken, Files.readAllBytes(new File(out, "demo/Broken.class").toPath()));
        byte[] traced = Files.readAllBytes(new File(out, PKG + "MainActivity.class").toPath());
        assertTrue(calls(traced, "onStart()V").contains("PageManger.onTracePageBegin"));
        // In a jar, the whole output equals the input file byte for byte, so the traceable
        // MainActivity entry is left untraced too.
        assertArrayEquals(Files.readAllBytes(inJar.toPath()), Files.readAllBytes(outJar.toPath()));
    }

    @Test
    public void collectorFilters() {
        List<String> white = Arrays.asList("com.x");
        List<String> black = Arrays.asList("com/x/Hidden");
        assertTrue(EfsCollector.isNeedTraceFile("A.class"));
        assertFalse(EfsCollector.isNeedTraceFile("A.class.txt"));

        assertTrue(EfsCollector.isNeedTraceClass("org/y/A", null, null));
        // An empty white list behaves like null: org/y/A passes because only the black list
        // applies.
        assertTrue(EfsCollector.isNeedTraceClass("org/y/A", Collections.<String>emptyList(), black));
        assertTrue(EfsCollector.isNeedTraceClass("com/x/A", white, black));
        assertFalse(EfsCollector.isNeedTraceClass("org/y/A", white, black));
        assertFalse(EfsCollector.isNeedTraceClass("com/x/Hidden", white, black));
        // The black list wins even with no white list: com.x becomes com/x, a prefix of
        // com/x/Hidden.
        assertFalse(EfsCollector.isNeedTraceClass("com/x/Hidden", null, Arrays.asList("com.x")));

        assertTrue(EfsCollector.isNeedTraceJarFile("com/x/A.class", white, black));
        assertFalse(EfsCollector.isNeedTraceJarFile("com/x/A.txt", white, black));
        assertFalse(EfsCollector.isNeedTraceJarFile("com/x/Hidden.class", white, black));
        assertFalse(EfsCollector.isNeedTraceJarFile("org/y/A.class", white, black));
    }

    /**
     * Superclass chains for the fixtures, in the same shape TraceExample collects from class
     * files. BaseActivity is recorded under androidx/appcompat/app/AppCompatActivity, not the
     * android/app/Activity its compiled class extends.
     */
    private static ConcurrentHashMap<String, String> extendMap() {
        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
        map.put(PKG + "MainActivity", PKG + "BaseActivity");
        map.put(PKG + "BaseActivity", "androidx/appcompat/app/AppCompatActivity");
        map.put(PKG + "DemoApp", "android/app/Application");
        return map;
    }

    /**
     * The strings, 0/1 flags and calls of one method in order, interface calls marked (itf), or
     * null when the class has no such method.
     */
    private static String calls(byte[] classBytes, final String nameAndDesc) {
        final StringBuilder sb = new StringBuilder();
        // A one-element array lets the anonymous visitor set the flag, because captured locals
        // must be effectively final.
        final boolean[] found = {false};
        new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                if (!nameAndDesc.equals(name + desc)) {
                    return null;
                }
                found[0] = true;
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitLdcInsn(Object value) {
                        sb.append(' ').append(value);
                    }

                    @Override
                    public void visitInsn(int opcode) {
                        if (Opcodes.ICONST_0 == opcode || Opcodes.ICONST_1 == opcode) {
                            // Subtracting ICONST_0 turns ICONST_0 and ICONST_1 into 0 and 1, and
                            // other opcodes are ignored.
                            sb.append(' ').append(opcode - Opcodes.ICONST_0);
                        }
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
                        // The owner is cut to its simple name, so android/app/Application becomes
                        // Application.
                        sb.append(' ').append(owner.substring(owner.lastIndexOf('/') + 1)).append('.').append(name);
                        if (itf) {
                            sb.append("(itf)");
                        }
                    }
                };
            }
        }, 0);
        // trim drops the leading space that each append adds. null keeps an absent method apart
        // from a present one with nothing recorded, which gives the empty string.
        return found[0] ? sb.toString().trim() : null;
    }

    static byte[] bytesOf(Class<?> c) throws Exception {
        // getResource resolves the simple name beside the class's own package, and Paths.get needs
        // a file: URI, so the classes must be loaded from a folder.
        return Files.readAllBytes(Paths.get(c.getResource(c.getSimpleName() + ".class").toURI()));
    }

    static File write(File file, byte[] data) throws IOException {
        // Parent folders are created first, so nested package paths can be written directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    static File jar(File file, Map<String, byte[]> entries) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            // Each putNextEntry finishes the previous entry, and close finishes the last one and
            // writes the central directory.
            zos.putNextEntry(new ZipEntry(entry.getKey()));
            zos.write(entry.getValue());
        }
        zos.close();
        return file;
    }

    static Map<String, byte[]> entries(File jar) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        ZipFile zipFile = new ZipFile(jar);
        try {
            Enumeration<? extends ZipEntry> it = zipFile.entries();
            while (it.hasMoreElements()) {
                ZipEntry entry = it.nextElement();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                InputStream is = zipFile.getInputStream(entry);
                byte[] buffer = new byte[8192];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    bos.write(buffer, 0, length);
                }
                is.close();
                entries.put(entry.getName(), bos.toByteArray());
            }
        } finally {
            zipFile.close();
        }
        return entries;
    }
}

/**
 * Sits between MainActivity and Activity and has no methods, so super calls from MainActivity are
 * compiled against it.
 */
class BaseActivity extends Activity {
}

/**
 * Declares only onCreate, so the other lifecycle methods in GENERATED are the ones the tracer has
 * to add.
 */
class MainActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

/**
 * Declares onCreate but not attachBaseContext, so the test sees one method traced in place and one
 * generated.
 */
class DemoApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
