/*
 * Rewrites compiled classes at build time with ASM so that lifecycle methods of Application and
 * Activity descendants call static trace hooks at their start and end. trace walks directory
 * input/output pairs first, then jar pairs. Each selected class goes through TraceClassAdapter,
 * which classifies the class in visit() by following superclass links in the shared
 * collectedClassExtendMap and checking the white and black lists. For a matching class it wraps
 * every method in TraceMethodAdapter, which injects the calls, and in visitEnd it generates
 * lifecycle overrides the class lacks. Unselected files and entries are copied unchanged, and on
 * an exception the input is copied to the output instead.
 */
package com.efs.sdk.plugin;

import com.efs.sdk.plugin.util.Log;
import com.efs.sdk.plugin.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * @description: 入侵页面的生命周期
 */
public class EfsTracer {

    private static final String TAG = "EfsPluginTracer";

    /**
     * Maps a class name to its superclass name; isActivityOrSubClass and isApplicationOrSubClass
     * follow it one link per step. Keys are looked up in slash form. The map is shared with the
     * caller by reference and is only read here.
     */
    private ConcurrentHashMap<String, String> collectedClassExtendMap;

    /**
     * Passed unchanged to EfsCollector.isNeedTraceJarFile for jar entries and to
     * EfsCollector.isNeedTraceClass for every class read; nothing else here reads them.
     */
    private List<String> whiteList;
    private List<String> blackList;

    /**
     * Stores the caller's map and lists by reference, so later changes the caller makes are seen
     * by each class visited afterwards.
     */
    public EfsTracer(ConcurrentHashMap<String, String> collectedClassExtendMap, List<String> whiteList, List<String> blackList) {
        this.collectedClassExtendMap = collectedClassExtendMap;

        this.whiteList = whiteList;
        this.blackList = blackList;
    }

    /**
     * Keys are inputs and values are outputs in both maps; a null map is skipped. Directories are
     * always handled before jars.
     */
    public void trace(Map<File, File> dirFileMap, Map<File, File> collectorJarFileMap) throws IOException {
        // 处理当前module中的class目录。
        if (null != dirFileMap) {
            Iterator<Map.Entry<File, File>> dirIt = dirFileMap.entrySet().iterator();
            while (dirIt.hasNext()) {
                Map.Entry<File, File> entry = dirIt.next();
                // Each class file's failures are caught inside innerTraceMethodFromSrc, so one bad
                // file does not stop the remaining pairs.
                innerTraceMethodFromSrc(entry.getKey(), entry.getValue());
            }
        }

        if (null != collectorJarFileMap) {
            Iterator<Map.Entry<File, File>> jarIt = collectorJarFileMap.entrySet().iterator();
            while (jarIt.hasNext()) {
                Map.Entry<File, File> jarEntry = jarIt.next();
                // innerTraceMethodFromJar catches its own exceptions, so a failing jar falls back
                // to a plain copy and the loop continues with the next pair.
                innerTraceMethodFromJar(jarEntry.getKey(), jarEntry.getValue());
            }
        }
    }

    /**
     * The input may be a directory, whose files are collected recursively, or a single file. Each
     * file's output path mirrors its input path under the output root.
     */
    private void innerTraceMethodFromSrc(File input, File output) throws IOException {
        List<File> collectorDirClassFileList = new ArrayList<File>();

        // 当前module中的文件树结构。
        if (input.isDirectory()) {
            listClassFiles(collectorDirClassFileList, input);
        } else {
            collectorDirClassFileList.add(input);
        }

        for (File classFile : collectorDirClassFileList) {
            InputStream is = null;
            FileOutputStream os = null;
            String changedFileInputFullPath = classFile.getAbsolutePath();
            // The output path is built by swapping the input root prefix for the output root, e.g.
            // input /b/classes, output /b/out and file /b/classes/a/B.class give /b/out/a/B.class.
            File changedFileOutput = new File(changedFileInputFullPath.replace(input.getAbsolutePath(), output.getAbsolutePath()));
            try {
                // Parent directories are created only when the target does not exist yet;
                // createNewFile then does nothing if the file is already present.
                if (!changedFileOutput.exists()) {
                    changedFileOutput.getParentFile().mkdirs();
                }
                changedFileOutput.createNewFile();

                // The decision here uses only the file name; the white and black lists are applied
                // later, per class, inside TraceClassAdapter.visit.
                if (EfsCollector.isNeedTraceFile(classFile.getName())) {
                    Log.i(TAG, "dir need trace file is " + classFile.getName());
                    is = new FileInputStream(classFile);
                    ClassReader classReader = new ClassReader(is);
                    // COMPUTE_MAXS makes ASM recompute max stack and locals, which covers the
                    // three extra stack slots the injected calls need. The values passed to
                    // visitMaxs by the insert* methods are ignored because of this flag.
                    ClassWriter classWriter = new ClassWriter(ClassWriter.COMPUTE_MAXS);

                    ClassVisitor classVisitor = new TraceClassAdapter(Opcodes.ASM5, classWriter);

                    // EXPAND_FRAMES is required because AdviceAdapter builds on
                    // LocalVariablesSorter, which rejects compressed stack map frames.
                    classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES);
                    // The input stream is closed before writing, so a single-file case whose
                    // output is the same path is not read and written at once.
                    is.close();

                    // A directory output receives the mirrored path; otherwise the output itself
                    // is the target file, which is the single-file case.
                    if (output.isDirectory()) {
                        os = new FileOutputStream(changedFileOutput);
                    } else {
                        os = new FileOutputStream(output);
                    }
                    os.write(classWriter.toByteArray());
                    os.close();
                } else {
                    // Files not selected for tracing, including non-class files collected by
                    // listClassFiles, are copied byte for byte.
                    Utils.copyFileUsingStream(classFile, changedFileOutput);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "[innerTraceMethodFromSrc] input:%s e:%s", input.getName(), e);
                try {
                    // On any failure the failing file itself is copied over its mirrored output
                    // with REPLACE_EXISTING, so the build gets the unmodified bytes instead of a
                    // half-written result.
                    Files.copy(classFile.toPath(), changedFileOutput.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } finally {
                // On the success path both streams are already closed. For copied files both stay
                // null, and the empty catch absorbs the resulting exception.
                try {
                    is.close();
                    os.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Builds a fresh zip at the output that has the same entry names in the same order. Selected
     * class entries are replaced by their rewritten bytes. Only each entry's name is carried over
     * to the new ZipEntry.
     */
    private void innerTraceMethodFromJar(File input, File output) {
        ZipFile zipFile = null;
        ZipOutputStream zipOutputStream = null;
        try {
            // The output stream is opened before the input zip, so the output file exists even if
            // opening the input fails.
            zipOutputStream = new ZipOutputStream(new FileOutputStream(output));
            zipFile = new ZipFile(input);

            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry zipEntry = enumeration.nextElement();
                String zipEntryName = zipEntry.getName();

                // Selection combines the entry name with the white and black lists; rejected
                // entries, including resources and directories, are copied as they are.
                if (EfsCollector.isNeedTraceJarFile(zipEntryName, whiteList, blackList)) {
                    Log.i(TAG, "jar need trace file is " + zipEntryName);
                    InputStream inputStream = zipFile.getInputStream(zipEntry);
                    ClassReader classReader = new ClassReader(inputStream);
                    ClassWriter classWriter = new ClassWriter(ClassWriter.COMPUTE_MAXS);
                    ClassVisitor classVisitor = new TraceClassAdapter(Opcodes.ASM5, classWriter);
                    classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES);
                    // The rewritten class bytes are wrapped in a stream because Utils.addZipEntry
                    // takes its data as an InputStream.
                    byte[] data = classWriter.toByteArray();
                    InputStream byteArrayInputStream = new ByteArrayInputStream(data);
                    ZipEntry newZipEntry = new ZipEntry(zipEntryName);
                    Utils.addZipEntry(zipOutputStream, newZipEntry, byteArrayInputStream);
                } else {
                    InputStream inputStream = zipFile.getInputStream(zipEntry);
                    ZipEntry newZipEntry = new ZipEntry(zipEntryName);
                    Utils.addZipEntry(zipOutputStream, newZipEntry, inputStream);
                }
            }
        } catch (Exception e) {
            // Any failure discards the partly built zip: the whole input jar is copied over the
            // output with REPLACE_EXISTING, so the jar ships with no class rewritten.
            Log.e(TAG, "[innerTraceMethodFromJar] input:%s output:%s e:%s", input.getName(), output, e);
            try {
                Files.copy(input.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            // finish writes the remaining entry data and the zip central directory; without it the
            // output jar could not be read.
            try {
                if (zipOutputStream != null) {
                    zipOutputStream.finish();
                    zipOutputStream.flush();
                    zipOutputStream.close();
                }

                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "close stream err!");
            }
        }
    }

    /**
     * 识别 Application / Activity 及其子类中的生命周期方法，
     * 对已有方法插桩，对缺失的方法在 visitEnd 时补充生成。
     */
    private class TraceClassAdapter extends ClassVisitor {
        private String className;
        private String superName;

        private boolean isAppOnAttachMethod = false;// 是否是Application的onAttach方法
        private boolean isAppOnCreateMethod = false;// 是否是Application的onCreate方法
        private boolean isOnCreateMethod = false;
        private boolean isOnRestartMethod = false;
        private boolean isOnStartMethod = false;
        private boolean isOnResumeMethod = false;
        private boolean isOnPauseMethod = false;
        private boolean isOnStopMethod = false;
        private boolean isWindowFocusMethod = false;

        private boolean hasAppOnAttachMethod = false;// 判断当前Class是否含有Application的onAttach方法
        private boolean hasAppOnCreateMethod = false;// 判断当前Class是否含有Application的onCreate方法
        private boolean hasOnCreateMethod = false;
        private boolean hasOnRestartMethod = false;
        private boolean hasOnStartMethod = false;
        private boolean hasOnResumeMethod = false;
        private boolean hasOnPauseMethod = false;
        private boolean hasOnStopMethod = false;
        private boolean hasWindowFocusMethod = false;

        /**
         * These three are computed once in visit and gate both visitMethod and visitEnd for the
         * whole class.
         */
        private boolean isActivityOrSubClass;
        private boolean isApplicationOrSubClass;
        private boolean isNeedTrace;

        TraceClassAdapter(int api, ClassVisitor classVisitor) {
            super(api, classVisitor);
        }

        /**
         * super.visit runs first so the writer receives the class header before any methods. The
         * classification uses the class's own name, so for com/x/Main to qualify, the map must
         * hold a chain such as com/x/Main to com/x/Base to android/app/Activity.
         */
        @Override
        public void visit(
                int version, int access, String name, String signature, String superName, String[] interfaces) {
            super.visit(version, access, name, signature, superName, interfaces);
            this.className = name;
            this.superName = superName;
            this.isActivityOrSubClass = isActivityOrSubClass(this.className, collectedClassExtendMap);
            this.isApplicationOrSubClass = isApplicationOrSubClass(this.className, collectedClassExtendMap);
            this.isNeedTrace = EfsCollector.isNeedTraceClass(className, whiteList, blackList);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            // Only classes that pass the lists and descend from Application or Activity are
            // instrumented; all other classes are passed straight through.
            if (isNeedTrace && (isActivityOrSubClass || isApplicationOrSubClass)) {
                Log.i(TAG, "trace class is " + className);

                if (isApplicationOrSubClass) {
                    // attachBaseContext
                    this.isAppOnAttachMethod = isMatchingMethod(name, "attachBaseContext", desc, "(Landroid/content/Context;)V");
                    // Latch pattern: the has flag is assigned only while false, so a later
                    // non-matching method cannot reset it.
                    if (!this.hasAppOnAttachMethod) {
                        this.hasAppOnAttachMethod = this.isAppOnAttachMethod;
                    }
                }

                // app onCreate
                this.isAppOnCreateMethod = isMatchingMethod(name, "onCreate", desc, "()V");
                // The no-argument onCreate is matched for both class kinds, while the Bundle form
                // on the next lines is matched separately by its descriptor.
                if (!this.hasAppOnCreateMethod) {
                    this.hasAppOnCreateMethod = this.isAppOnCreateMethod;
                }

                this.isOnCreateMethod = isMatchingMethod(name, "onCreate", desc, "(Landroid/os/Bundle;)V");
                if (!this.hasOnCreateMethod) {
                    this.hasOnCreateMethod = this.isOnCreateMethod;
                }

                this.isOnRestartMethod = isMatchingMethod(name, "onRestart", desc, "()V");
                if (!this.hasOnRestartMethod) {
                    this.hasOnRestartMethod = this.isOnRestartMethod;
                }

                this.isOnStartMethod = isMatchingMethod(name, "onStart", desc, "()V");
                if (!this.hasOnStartMethod) {
                    this.hasOnStartMethod = this.isOnStartMethod;
                }

                this.isOnResumeMethod = isMatchingMethod(name, "onResume", desc, "()V");
                if (!this.hasOnResumeMethod) {
                    this.hasOnResumeMethod = this.isOnResumeMethod;
                }

                this.isOnPauseMethod = isMatchingMethod(name, "onPause", desc, "()V");
                if (!this.hasOnPauseMethod) {
                    this.hasOnPauseMethod = this.isOnPauseMethod;
                }

                this.isOnStopMethod = isMatchingMethod(name, "onStop", desc, "()V");
                if (!this.hasOnStopMethod) {
                    this.hasOnStopMethod = this.isOnStopMethod;
                }

                this.isWindowFocusMethod = isMatchingMethod(name, "onWindowFocusChanged", desc, "(Z)V");
                if (!this.hasWindowFocusMethod) {
                    this.hasWindowFocusMethod = this.isWindowFocusMethod;
                }

                // The writer's visitor keeps the original method, and the adapter wraps it. Every
                // method of a qualifying class is wrapped; methods with all flags false get
                // nothing injected. The arguments follow the constructor's parameter order, which
                // differs from the field order, e.g. isAppOnCreateMethod comes before
                // isAppOnAttachMethod and isOnStopMethod before isOnPauseMethod.
                MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
                return new TraceMethodAdapter(
                        api,
                        methodVisitor,
                        access,
                        name,
                        desc,
                        className,
                        isAppOnCreateMethod,
                        isAppOnAttachMethod,
                        isOnCreateMethod,
                        isOnRestartMethod,
                        isOnStartMethod,
                        isOnResumeMethod,
                        isOnStopMethod,
                        isOnPauseMethod);
            } else {
                return super.visitMethod(access, name, desc, signature, exceptions);
            }
        }

        @Override
        public void visitEnd() {
            // Missing overrides must be emitted before super.visitEnd, because the writer accepts
            // no more methods once the class is ended. The else-if gives Application priority if
            // both checks hold. Activity classes get up to six generated methods, and no
            // onWindowFocusChanged is generated.
            if (isNeedTrace && (isActivityOrSubClass || isApplicationOrSubClass)) {
                if (isApplicationOrSubClass) {
                    if (!hasAppOnAttachMethod) {
                        insertAppOnAttachMethod(cv, superName);
                    }
                    if (!hasAppOnCreateMethod) {
                        insertAppOnCreateMethod(cv, superName);
                    }
                } else if (isActivityOrSubClass) {
                    if (!hasOnCreateMethod) {
                        insertOnCreateMethod(cv, superName);
                    }
                    if (!hasOnRestartMethod) {
                        insertOnRestartMethod(cv, superName);
                    }
                    if (!hasOnStartMethod) {
                        insertOnStartMethod(cv, superName);
                    }
                    if (!hasOnResumeMethod) {
                        insertOnResumeMethod(cv, superName);
                    }
                    if (!hasOnPauseMethod) {
                        insertOnPauseMethod(cv, superName);
                    }
                    if (!hasOnStopMethod) {
                        insertOnStopMethod(cv, superName);
                    }
                }
            }

            super.visitEnd();
        }
    }

    /**
     * <p>
     * 在对应生命周期方法的两端插入指定的字节码
     */
    private class TraceMethodAdapter extends AdviceAdapter {
        private final String name;
        private final String className;
        private final boolean isAppOnAttachMethod;
        private final boolean isAppOnCreateMethod;
        private final boolean isOnCreateMethod;
        private final boolean isOnRestartMethod;
        private final boolean isOnStartMethod;
        private final boolean isOnResumeMethod;
        private final boolean isOnPauseMethod;
        private final boolean isOnStopMethod;

        protected TraceMethodAdapter(int api, MethodVisitor mv, int access,
                                     String name, String desc, String className,
                                     boolean isAppOnCreateMethod, boolean isAppOnAttachMethod,
                                     boolean isOnCreateMethod, boolean isOnRestartMethod, boolean isOnStartMethod,
                                     boolean isOnResumeMethod, boolean isOnStopMethod, boolean isOnPauseMethod) {
            // The name and desc given to AdviceAdapter let it locate the body start and the exit
            // points of this method.
            super(api, mv, access, name, desc);
            this.name = name;
            this.className = className;
            this.isAppOnAttachMethod = isAppOnAttachMethod;
            this.isAppOnCreateMethod = isAppOnCreateMethod;
            this.isOnCreateMethod = isOnCreateMethod;
            this.isOnRestartMethod = isOnRestartMethod;
            this.isOnStartMethod = isOnStartMethod;
            this.isOnResumeMethod = isOnResumeMethod;
            this.isOnPauseMethod = isOnPauseMethod;
            this.isOnStopMethod = isOnStopMethod;
        }

        @Override
        protected void onMethodEnter() {
            if (isAppOnAttachMethod) {
                Log.i(TAG, "method enter is app_attachBaseContext.");
                // this is pushed as the first argument of a static call whose descriptor expects
                // an Application, so the hook receives the instance itself.
                mv.visitVarInsn(ALOAD, 0);
                mv.visitLdcInsn("app_attachBaseContext");
                mv.visitInsn(ICONST_1);// 方法开始，传 true
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/efs/sdk/launch/LaunchManager", "onTraceApp", "(Landroid/app/Application;Ljava/lang/String;Z)V", false);
            } else if (isOnCreateMethod) {
                // Activity onCreate reports twice: LaunchManager.onTracePage with true, then
                // PageManger.onTracePageBegin, each taking this, a label and a boolean.
                Log.i(TAG, "method enter is page_onCreate.");
                mv.visitVarInsn(ALOAD, 0);
                mv.visitLdcInsn("page_onCreate");
                mv.visitInsn(ICONST_1);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/efs/sdk/launch/LaunchManager", "onTracePage", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);

                mv.visitVarInsn(ALOAD, 0);
                mv.visitLdcInsn("onCreate");
                mv.visitInsn(ICONST_1);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/umeng/pagesdk/PageManger", "onTracePageBegin", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);

            } else if (isOnRestartMethod) {
                Log.i(TAG, "method enter is page_onReStart.");
                mv.visitVarInsn(ALOAD, 0);
                mv.visitLdcInsn("page_onReStart");
                mv.visitInsn(ICONST_1);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/efs/sdk/launch/LaunchManager", "onTracePage", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);
            } else if (isOnStartMethod) {

                Log.i(TAG, "method enter is page_onStart.");
                mv.visitVarInsn(ALOAD, 0);
                mv.visitLdcInsn("page_onStart");
                mv.visitInsn(ICONST_1);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/efs/sdk/launch/LaunchManager", "onTracePage", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);

                mv.visitVarInsn(ALOAD, 0);
                mv.visitLdcInsn("onStart");
                mv.visitInsn(ICONST_1);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/umeng/pagesdk/PageManger", "onTracePageBegin", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);
            } else if (isOnStopMethod) {
                Log.i(TAG, "method enter is page_onStop.");
                mv.visitVarInsn(ALOAD, 0);
                mv.visitLdcInsn("page_onStop");
                mv.visitInsn(ICONST_1);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/efs/sdk/launch/LaunchManager", "onTracePage", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);
            } else if (isOnResumeMethod) {
                mv.visitVarInsn(ALOAD, 0);
                mv.visitLdcInsn("onResume");
                mv.visitInsn(ICONST_1);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/umeng/pagesdk/PageManger", "onTracePageBegin", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);
            } else if (isOnPauseMethod) {

                mv.visitVarInsn(ALOAD, 0);
                mv.visitLdcInsn("onPause");
                mv.visitInsn(ICONST_1);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/umeng/pagesdk/PageManger", "onTracePageBegin", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);
            }
        }

        @Override
        protected void onMethodExit(int opcode) {
            // Both Application hooks push this first and then choose the label, so the shared
            // ICONST_0 and onTraceApp call complete either case.
            if (isAppOnAttachMethod || isAppOnCreateMethod) {
                mv.visitVarInsn(ALOAD, 0);
                if (isAppOnAttachMethod) {
                    Log.i(TAG, "method exit is app_attachBaseContext.");
                    mv.visitLdcInsn("app_attachBaseContext");
                } else if (isAppOnCreateMethod) {
                    Log.i(TAG, "method exit is app_onCreate.");
                    mv.visitLdcInsn("app_onCreate");
                }
                mv.visitInsn(ICONST_0);// 方法结束，传 false
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/efs/sdk/launch/LaunchManager", "onTraceApp", "(Landroid/app/Application;Ljava/lang/String;Z)V", false);
            } else if (isOnResumeMethod) {
                Log.i(TAG, "method exit is page_onResume.");
                mv.visitVarInsn(ALOAD, 0);
                mv.visitLdcInsn("page_onResume");
                mv.visitInsn(ICONST_0);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/efs/sdk/launch/LaunchManager", "onTracePage", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);


                mv.visitVarInsn(ALOAD, 0);
                mv.visitLdcInsn("onResume");
                // PageManger calls in this file always pass true, for both the begin and end
                // hooks; only LaunchManager calls switch between true and false.
                mv.visitInsn(ICONST_1);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/umeng/pagesdk/PageManger", "onTracePageEnd", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);
            } else if (isOnCreateMethod) {

                mv.visitVarInsn(ALOAD, 0);
                mv.visitLdcInsn("onCreate");
                mv.visitInsn(ICONST_1);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/umeng/pagesdk/PageManger", "onTracePageEnd", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);
            } else if (isOnStartMethod) {
                mv.visitVarInsn(ALOAD, 0);
                mv.visitLdcInsn("onStart");
                mv.visitInsn(ICONST_1);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/umeng/pagesdk/PageManger", "onTracePageEnd", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);
            } else if (isOnPauseMethod) {
                mv.visitVarInsn(ALOAD, 0);
                mv.visitLdcInsn("onPause");
                mv.visitInsn(ICONST_1);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/umeng/pagesdk/PageManger", "onTracePageEnd", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);
            }
        }

    }

    /**
     * Generates protected attachBaseContext(Context): it reports the start, calls the superclass
     * version with the same context and reports the end, mirroring what the method adapter
     * injects. visitMaxs(3, 2) covers this, label and boolean on the stack and this plus context
     * as locals, though COMPUTE_MAXS recomputes both.
     */
    private void insertAppOnAttachMethod(ClassVisitor cv, String supername) {
        Log.i(TAG, "insert app onAttach Method");
        MethodVisitor methodVisitor = cv.visitMethod(Opcodes.ACC_PROTECTED, "attachBaseContext", "(Landroid/content/Context;)V", null, null);

        methodVisitor.visitCode();

        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitLdcInsn("app_attachBaseContext");
        methodVisitor.visitInsn(Opcodes.ICONST_1);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/efs/sdk/launch/LaunchManager", "onTraceApp", "(Landroid/app/Application;Ljava/lang/String;Z)V", false);

        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
        // INVOKESPECIAL on the direct superclass name; at run time resolution climbs further up
        // the hierarchy if that class does not declare the method itself.
        methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, supername, "attachBaseContext", "(Landroid/content/Context;)V", false);// 调用父类方法


        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitLdcInsn("app_attachBaseContext");
        methodVisitor.visitInsn(Opcodes.ICONST_0);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/efs/sdk/launch/LaunchManager", "onTraceApp", "(Landroid/app/Application;Ljava/lang/String;Z)V", false);

        methodVisitor.visitInsn(Opcodes.RETURN);
        methodVisitor.visitMaxs(3, 2);
        methodVisitor.visitEnd();
    }

    /**
     * Generates public onCreate(): it calls super first and then reports only the end with false,
     * matching the instrumented case, which has no entry hook for Application onCreate.
     */
    private void insertAppOnCreateMethod(ClassVisitor cv, String supername) {
        Log.i(TAG, "insert app onCreate Method");
        MethodVisitor methodVisitor = cv.visitMethod(Opcodes.ACC_PUBLIC, "onCreate", "()V", null, null);

        methodVisitor.visitCode();

        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, supername, "onCreate", "()V", false);// 调用父类方法

        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitLdcInsn("app_onCreate");
        methodVisitor.visitInsn(Opcodes.ICONST_0);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/efs/sdk/launch/LaunchManager", "onTraceApp", "(Landroid/app/Application;Ljava/lang/String;Z)V", false);

        methodVisitor.visitInsn(Opcodes.RETURN);
        methodVisitor.visitMaxs(3, 1);
        methodVisitor.visitEnd();
    }

    /**
     * Generated Activity onCreate(Bundle): onTracePage start, PageManger begin, super.onCreate
     * with the same Bundle from local 1, then PageManger end. The Bundle makes two locals.
     */
    private void insertOnCreateMethod(ClassVisitor cv, String supername) {
        MethodVisitor methodVisitor = cv.visitMethod(Opcodes.ACC_PROTECTED, "onCreate", "(Landroid/os/Bundle;)V", null, null);

        methodVisitor.visitCode();

        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitLdcInsn("page_onCreate");
        methodVisitor.visitInsn(Opcodes.ICONST_1);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/efs/sdk/launch/LaunchManager", "onTracePage", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);

        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitLdcInsn("onCreate");
        methodVisitor.visitInsn(Opcodes.ICONST_1);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/umeng/pagesdk/PageManger", "onTracePageBegin", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);

        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, supername, "onCreate", "(Landroid/os/Bundle;)V", false);// 调用父类方法

        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitLdcInsn("onCreate");
        methodVisitor.visitInsn(Opcodes.ICONST_1);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/umeng/pagesdk/PageManger", "onTracePageEnd", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);

        methodVisitor.visitInsn(Opcodes.RETURN);
        methodVisitor.visitMaxs(3, 2);
        methodVisitor.visitEnd();
    }

    /**
     * Generated onRestart reports only its start to LaunchManager and then calls super; there is
     * no end report.
     */
    private void insertOnRestartMethod(ClassVisitor cv, String supername) {
        MethodVisitor methodVisitor = cv.visitMethod(Opcodes.ACC_PROTECTED, "onRestart", "()V", null, null);

        methodVisitor.visitCode();

        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitLdcInsn("page_onReStart");
        methodVisitor.visitInsn(Opcodes.ICONST_1);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/efs/sdk/launch/LaunchManager", "onTracePage", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);

        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, supername, "onRestart", "()V", false);// 调用父类方法


        methodVisitor.visitInsn(Opcodes.RETURN);
        methodVisitor.visitMaxs(3, 1);
        methodVisitor.visitEnd();
    }

    /**
     * Generated onStart: LaunchManager start report, PageManger begin, super.onStart, PageManger
     * end.
     */
    private void insertOnStartMethod(ClassVisitor cv, String supername) {
        MethodVisitor methodVisitor = cv.visitMethod(Opcodes.ACC_PROTECTED, "onStart", "()V", null, null);

        methodVisitor.visitCode();

        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitLdcInsn("page_onStart");
        methodVisitor.visitInsn(Opcodes.ICONST_1);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/efs/sdk/launch/LaunchManager", "onTracePage", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);

        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitLdcInsn("onStart");
        methodVisitor.visitInsn(Opcodes.ICONST_1);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/umeng/pagesdk/PageManger", "onTracePageBegin", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);

        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, supername, "onStart", "()V", false);// 调用父类方法

        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitLdcInsn("onStart");
        methodVisitor.visitInsn(Opcodes.ICONST_1);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/umeng/pagesdk/PageManger", "onTracePageEnd", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);

        methodVisitor.visitInsn(Opcodes.RETURN);
        methodVisitor.visitMaxs(3, 1);
        methodVisitor.visitEnd();
    }

    /**
     * Generated onResume has no LaunchManager start. The order is PageManger begin,
     * super.onResume, PageManger end, then onTracePage with page_onResume and false.
     */
    private void insertOnResumeMethod(ClassVisitor cv, String supername) {
        MethodVisitor methodVisitor = cv.visitMethod(Opcodes.ACC_PROTECTED, "onResume", "()V", null, null);

        methodVisitor.visitCode();

        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitLdcInsn("onResume");
        methodVisitor.visitInsn(Opcodes.ICONST_1);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/umeng/pagesdk/PageManger", "onTracePageBegin", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);

        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, supername, "onResume", "()V", false);// 调用父类方法

        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitLdcInsn("onResume");
        methodVisitor.visitInsn(Opcodes.ICONST_1);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/umeng/pagesdk/PageManger", "onTracePageEnd", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);

        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitLdcInsn("page_onResume");
        methodVisitor.visitInsn(Opcodes.ICONST_0);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/efs/sdk/launch/LaunchManager", "onTracePage", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);

        methodVisitor.visitInsn(Opcodes.RETURN);
        methodVisitor.visitMaxs(3, 1);
        methodVisitor.visitEnd();
    }

    /**
     * Generated onPause calls only PageManger, around super.onPause; LaunchManager is not
     * involved.
     */
    private void insertOnPauseMethod(ClassVisitor cv, String supername) {
        MethodVisitor methodVisitor = cv.visitMethod(Opcodes.ACC_PROTECTED, "onPause", "()V", null, null);

        methodVisitor.visitCode();

        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitLdcInsn("onPause");
        methodVisitor.visitInsn(Opcodes.ICONST_1);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/umeng/pagesdk/PageManger", "onTracePageBegin", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);

        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, supername, "onPause", "()V", false);// 调用父类方法

        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitLdcInsn("onPause");
        methodVisitor.visitInsn(Opcodes.ICONST_1);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/umeng/pagesdk/PageManger", "onTracePageEnd", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);

        methodVisitor.visitInsn(Opcodes.RETURN);
        methodVisitor.visitMaxs(3, 1);
        methodVisitor.visitEnd();
    }

    /**
     * Generated onStop reports its start to LaunchManager and then calls super, with no end
     * report.
     */
    private void insertOnStopMethod(ClassVisitor cv, String supername) {
        MethodVisitor methodVisitor = cv.visitMethod(Opcodes.ACC_PROTECTED, "onStop", "()V", null, null);

        methodVisitor.visitCode();

        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitLdcInsn("page_onStop");
        methodVisitor.visitInsn(Opcodes.ICONST_1);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, "com/efs/sdk/launch/LaunchManager", "onTracePage", "(Landroid/app/Activity;Ljava/lang/String;Z)V", false);

        methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
        methodVisitor.visitMethodInsn(Opcodes.INVOKESPECIAL, supername, "onStop", "()V", false);// 调用父类方法

        methodVisitor.visitInsn(Opcodes.RETURN);
        methodVisitor.visitMaxs(3, 1);
        methodVisitor.visitEnd();

    }

    /**
     * Returns false for a null name or descriptor; otherwise both must match exactly, so onCreate
     * with (Landroid/os/Bundle;)V does not match the ()V form.
     */
    public static boolean isMatchingMethod(String name, String nameMatch, String desc, String descMatch) {
        return null != name
                && null != desc
                && name.equals(nameMatch)
                && desc.equals(descMatch);
    }

    /**
     * Recursively walks superclass links. It normalizes dots to slashes, returns true on any of
     * five framework Activity names, and returns false once a name has no entry in the map. For
     * example, com/x/Main to com/x/Base to androidx/appcompat/app/AppCompatActivity returns true
     * after two lookups. ConcurrentHashMap holds no null values, so each lookup after containsKey
     * yields a name.
     */
    private boolean isActivityOrSubClass(String className, ConcurrentHashMap<String, String> mCollectedClassExtendMap) {
        className = className.replace(".", "/");
        boolean isActivity = className.equals("android/app/Activity") ||
                className.equals("android/support/v4/app/FragmentActivity") ||
                className.equals("android/support/v7/app/AppCompatActivity") ||
                className.equals("androidx/appcompat/app/AppCompatActivity") ||
                className.equals("androidx/fragment/app/FragmentActivity");
        if (isActivity) {
            return true;
        } else if (!mCollectedClassExtendMap.containsKey(className)) {
            return false;
        }

        return isActivityOrSubClass(mCollectedClassExtendMap.get(className), mCollectedClassExtendMap);
    }

    /**
     * Same walk as isActivityOrSubClass, but the only accepted root is android/app/Application.
     */
    private boolean isApplicationOrSubClass(String className, ConcurrentHashMap<String, String> mCollectedClassExtendMap) {
        className = className.replace(".", "/");
        boolean isApplication = className.equals("android/app/Application");
        if (isApplication) {
            return true;
        } else if (!mCollectedClassExtendMap.containsKey(className)) {
            return false;
        }

        return isApplicationOrSubClass(mCollectedClassExtendMap.get(className), mCollectedClassExtendMap);
    }

    /**
     * Depth-first collection of every regular file under the folder, not only .class files;
     * filtering by name happens later in innerTraceMethodFromSrc. listFiles returns null for a
     * non-directory or an I/O error, and that subtree is then skipped after logging.
     */
    private void listClassFiles(List<File> classFiles, File folder) {
        File[] files = folder.listFiles();
        if (null == files) {
            Log.e(TAG, "[listClassFiles] files is null! %s", folder.getAbsolutePath());
            return;
        }

        for (File file : files) {
            if (file == null) {
                continue;
            }

            if (file.isDirectory()) {
                listClassFiles(classFiles, file);
            } else {
                if (null != file && file.isFile()) {
                    classFiles.add(file);
                }
            }
        }
    }
}
