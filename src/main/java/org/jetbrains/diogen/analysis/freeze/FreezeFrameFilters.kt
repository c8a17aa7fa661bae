/*
 * Classifies single lines of stack-frame text by checking them against fixed lists of class,
 * method and package fragments. Every list is exposed as a plain public or private property. A few
 * lists are also compiled through buildTrie into lazily created tries, and the is*Frame predicates
 * query those tries with hasMatches. COMMON_FRAMES joins BAD_SLOW_PLACES, EDT_FRAMES,
 * SERVICE_FRAMES and some extra fragments, and FILTERED_FRAMES is COMMON_FRAMES with VFS_FRAMES
 * appended. The read-lock entry and wait checks do not use a trie: hasMethodName compares the
 * exact method name it cuts out of the frame text.
 */
package org.jetbrains.diogen.analysis.freeze

import org.jetbrains.diogen.analysis.util.StringTrie
import org.jetbrains.diogen.analysis.util.buildTrie
import org.jetbrains.diogen.analysis.util.hasMatches

/**
 * Holds only immutable lists, lazily built tries and stateless predicates, so callers may use it
 * from any thread. Every lazy property uses Kotlin's default synchronized lazy mode, so each trie
 * is built once, on first use, even if several threads ask for it at the same moment.
 */
object FreezeFrameFilters {

    /**
     * Shared between EDT_RW_LOCK_WAIT_INDICATORS and nothing else in this object, so renaming the
     * value changes what that list reports.
     */
    const val SUVOROV_PROGRESS = "SuvorovProgress"
    /**
     * Appears in both EDT_RW_LOCK_WAIT_INDICATORS and SERVICE_FRAMES. Through SERVICE_FRAMES it
     * also reaches COMMON_FRAMES, FILTERED_FRAMES and both of the large tries.
     */
    const val RUN_SUSPEND = "RunSuspend"
    /**
     * Reused as the first entry of EDT_SWING_LOCK_FRAMES, and also exposed on its own for callers
     * that need only the read-lock frame.
     */
    const val SWING_TEXT_READ_LOCK_FRAME = "javax.swing.text.AbstractDocument.readLock"
    /**
     * Exposed as a single fragment; no list or trie in this object includes it.
     */
    const val SERVICE_INSTANTIATION_FRAME = "LazyInstanceHolder.initialize"

    /**
     * Every entry starts with '.', so it names only a method, or a nested class plus method, and
     * never a full class. Only callbackEntryTrie, and so isCallbackEntryFrame, reads this list
     * inside the object.
     */
    val CALLBACK_ENTRY_FRAMES = listOf(
        ".mouseReleased",
        ".onMouseClicked",
        ".mouseClicked",
        ".DoubleClickListener.onClick",
        ".customizeCellRenderer",
        ".projectClosing",
        ".getListCellRendererComponent",
        ".getTreeCellRendererComponent",
    )

    /**
     * Fully qualified read-action entry points. Exposed as a list only, with no trie built from it
     * here. Read-lock holding is decided instead by isReadLockHolderFrame, which checks method
     * names and READ_LOCK_MARKER_FRAMES.
     */
    val READ_ACTION_ENTRY_FRAMES = listOf(
        "com.intellij.openapi.application.impl.ApplicationImpl.runReadAction",
        "com.intellij.openapi.application.ActionsKt.runReadAction",
        "com.intellij.openapi.application.ActionsKt.runReadActionBlocking",
        "com.intellij.openapi.application.ReadAction.compute",
        "com.intellij.openapi.application.ReadAction.computeBlocking",
        "com.intellij.openapi.application.ReadAction.run",
        "com.intellij.openapi.application.ReadAction.runBlocking",
    )

    /**
     * A single fully qualified frame, exposed as a list so callers can treat it like the other
     * frame groups.
     */
    val READ_ACTION_DELEGATE_FRAMES = listOf(
        "com.intellij.openapi.application.rw.InternalReadAction.insideReadAction",
    )

    /**
     * Entries are class-plus-method fragments without a package, so they stay short. This list is
     * the only source for writeLockHolderTrie and isWriteLockHolderFrame.
     */
    val WRITE_ACTION_ENTRY_FRAMES = listOf(
        "CoroutinesKt.backgroundWriteAction",
        "ApplicationImpl.runWriteAction",
        "AnyThreadWriteThreadingSupport.runWriteAction",
        "AnyThreadWriteThreadingSupport.runWriteIntentReadAction",
        "NestedLocksThreadingSupport.runWriteAction",
        "NestedLocksThreadingSupport.runWriteIntentReadAction",
    )

    /**
     * Exposed as a one-element list; nothing in this object reads it.
     */
    val SMART_MODE_READ_ACTION_ENTRY_FRAMES = listOf(
        "com.intellij.openapi.project.DumbService.runReadActionInSmartMode",
    )

    /**
     * Bare method names compared in full by hasMethodName, not as fragments. For example,
     * "runReadAction" matches a frame whose method is exactly runReadAction. It does not match
     * runReadActionBlocking or runReadActionInSmartMode, because the lengths differ.
     */
    val READ_LOCK_HOLDER_METHOD_NAMES = listOf(
        "runReadAction",
        "tryRunReadAction",
        "insideReadAction",
    )

    /**
     * Bare method names, used by isReadLockWaitFrame through the same exact comparison in
     * hasMethodName as READ_LOCK_HOLDER_METHOD_NAMES.
     */
    val READ_LOCK_WAIT_METHOD_NAMES = listOf(
        "getReadPermit",
        "waitABit",
    )

    /**
     * Mixes a bare class fragment with a fully qualified method. The second entry is also in
     * READ_ACTION_ENTRY_FRAMES, so a frame for that method is treated as a read-lock holder
     * through readLockMarkerTrie.
     */
    val READ_LOCK_MARKER_FRAMES = listOf(
        "ReadActionProcessor",
        "com.intellij.openapi.application.ReadAction.compute",
    )

    /**
     * Fully qualified lock-wait frames, exposed as a plain list with no trie built here.
     */
    val RW_LOCK_WAIT_FRAMES = listOf(
        "com.intellij.openapi.application.impl.ReadMostlyRWLock.waitABit",
        "com.intellij.openapi.application.impl.AnyThreadWriteThreadingSupport.getReadPermit",
        "com.intellij.openapi.application.impl.AnyThreadWriteThreadingSupport.getWritePermit",
        "com.intellij.openapi.application.impl.ComputationState.acquireReadPermit",
        "com.intellij.openapi.application.impl.ComputationState.upgradeWritePermit",
        "com.intellij.platform.locking.impl.RunSuspend.await",
    )

    /**
     * Two entries come from the constants above and two are literals. Changing RUN_SUSPEND or
     * SUVOROV_PROGRESS therefore changes this list as well.
     */
    val EDT_RW_LOCK_WAIT_INDICATORS = listOf(
        RUN_SUSPEND,
        "ReadMostlyRWLock",
        SUVOROV_PROGRESS,
        "EternalEventStealer",
    )

    /**
     * Fragments of different lengths, from a fully qualified kotlinx method down to a
     * class-plus-method pair, exposed without a trie.
     */
    val EDT_BLOCKING_COROUTINE_INDICATORS = listOf(
        "kotlinx.coroutines.BlockingCoroutine.joinBlocking",
        "Utils.runWithInputEventEdtDispatcher",
        "IntelliJCoroutinesFacade.runBlockingWithParallelismCompensation",
        "IntellijCoroutines.runBlockingWithParallelismCompensation",
    )

    /**
     * The third entry uses "\$" so that the string holds a literal dollar sign, as JVM class names
     * for lambdas and nested classes do; an unescaped $ would start a Kotlin string template.
     */
    val EDT_SERVICE_INSTANTIATION_WAIT_FRAMES = listOf(
        "com.intellij.serviceContainer.ComponentManagerImplKt.runBlockingInitialization",
        "com.intellij.serviceContainer.ComponentManagerImplKt.doGetOrCreateInstanceBlocking",
        "com.intellij.serviceContainer.ComponentManagerImplKt\$doGetOrCreateInstanceBlocking",
    )

    /**
     * Fully qualified service-lookup frames, exposed as a plain list.
     */
    val SERVICE_LOOKUP_FRAMES = listOf(
        "com.intellij.serviceContainer.ComponentManagerImpl.getService",
        "com.intellij.serviceContainer.ComponentManagerImpl.doGetService",
        "com.intellij.serviceContainer.ComponentManagerImplKt.getOrCreateInstanceBlocking",
    )

    /**
     * Four entries escape '$' for the same reason as in EDT_SERVICE_INSTANTIATION_WAIT_FRAMES.
     * That way both the plain method and its generated dollar-suffixed class can be listed.
     */
    val COMPONENT_STATE_LOAD_FRAMES = listOf(
        "com.intellij.configurationStore.ComponentStoreImpl.initComponent",
        "com.intellij.configurationStore.ComponentStoreImpl.doInitComponent",
        "com.intellij.configurationStore.ComponentStoreImpl\$doInitComponent",
        "com.intellij.configurationStore.ComponentStoreImpl\$initComponent",
        "com.intellij.configurationStore.ComponentStoreWithExtraComponents.initComponent",
        "com.intellij.openapi.components.impl.stores.IComponentStore.initComponent",
        "com.intellij.configurationStore.StateStorageBase.getStorageData",
        "com.intellij.configurationStore.XmlElementStorage.loadData",
        "com.intellij.configurationStore.XmlElementStorage.loadElement",
        "com.intellij.configurationStore.FileBasedStorage.loadLocalData",
    )

    /**
     * Starts with SWING_TEXT_READ_LOCK_FRAME, so that constant and this list must stay in step.
     */
    val EDT_SWING_LOCK_FRAMES = listOf(
        SWING_TEXT_READ_LOCK_FRAME,
        "javax.swing.text.AbstractDocument.writeLock",
    )

    /**
     * Fully qualified Swing text-document mutators and event firers, exposed as a plain list.
     */
    val SWING_DOCUMENT_LOCK_HOLDER_FRAMES = listOf(
        "javax.swing.text.AbstractDocument.insertString",
        "javax.swing.text.AbstractDocument.remove",
        "javax.swing.text.AbstractDocument.replace",
        "javax.swing.text.AbstractDocument.fireInsertUpdate",
        "javax.swing.text.AbstractDocument.fireRemoveUpdate",
        "javax.swing.text.AbstractDocument.fireChangedUpdate",
        "javax.swing.text.DefaultStyledDocument.insert",
        "javax.swing.text.html.HTMLDocument.insert",
    )

    /**
     * Fully qualified Swing and AWT paint methods, exposed as a plain list.
     */
    val PAINT_DISPATCH_FRAMES = listOf(
        "javax.swing.JComponent.paint",
        "javax.swing.CellRendererPane.paint",
        "javax.swing.RepaintManager.paint",
        "java.awt.Component.paint",
        "java.awt.Container.paint",
        "java.awt.Window.paint",
    )

    /**
     * Package prefixes that end in '.', so a match cannot run on into a longer package name that
     * only starts with the same letters. Both entries also open EDT_FRAMES.
     */
    val UI_TOOLKIT_FRAMES = listOf(
        "java.awt.",
        "javax.swing.",
    )

    /**
     * Mixes JDK, pty4j and platform launch methods. Entries ending in "<init>" name constructors,
     * as JVM frames print them.
     */
    val EXTERNAL_PROCESS_LAUNCH_FRAMES = listOf(
        "java.lang.ProcessBuilder.start",
        "java.lang.ProcessImpl.start",
        "java.lang.ProcessImpl.create",
        "com.intellij.execution.configurations.GeneralCommandLine.startProcess",
        "com.intellij.execution.configurations.GeneralCommandLine.createProcess",
        "com.pty4j.PtyProcessBuilder.start",
        "com.intellij.execution.process.LocalProcessServiceImpl.startPtyProcess",
        "com.jetbrains.rider.shared.run.WindowsProcess.<init>",
        "com.jetbrains.rider.shared.run.SuspendableRawCommandLine.startProcess",
    )

    /**
     * Process wait methods, joined with the launch list in EXTERNAL_PROCESS_CALL_FRAMES.
     */
    val EXTERNAL_PROCESS_WAIT_FRAMES = listOf(
        "com.intellij.execution.process.ProcessHandler.waitFor",
        "java.lang.Process.waitFor",
        "java.lang.ProcessImpl.waitFor",
    )

    /**
     * Must stay below both lists it joins, because object properties are initialized top to
     * bottom. List + builds a new list: launch frames first, then wait frames.
     */
    val EXTERNAL_PROCESS_CALL_FRAMES = EXTERNAL_PROCESS_LAUNCH_FRAMES + EXTERNAL_PROCESS_WAIT_FRAMES

    /**
     * Several entries end in '.', so they stand for any method of that class rather than one named
     * method.
     */
    val NETWORK_CALL_FRAMES = listOf(
        "sun.net.NetworkClient.doConnect",
        "org.apache.http.impl.client.CloseableHttpClient.execute",
        "org.apache.http.impl.io.SessionInputBufferImpl.read",
        "okhttp3.internal.connection.RealCall.execute",
        "java.net.Socket\$SocketInputStream.read",
        "java.net.HttpURLConnection.getResponseCode",
        "java.net.ServerSocket.<init>",
        "java.net.SocketInputStream.read",
        "sun.net.www.http.HttpClient.",
        "sun.net.www.protocol.http.HttpURLConnection.",
        "sun.net.www.protocol.https.HttpsURLConnectionImpl.",
    )

    /**
     * Per-method java.io entries sit beside whole-class entries ending in '.', such as
     * "java.nio.file.Files." and the native dispatcher classes. The whole-class entries cover
     * every method of those classes.
     */
    val FILE_IO_CALL_FRAMES = listOf(
        "java.io.File.exists",
        "java.io.File.isDirectory",
        "java.io.File.isFile",
        "java.io.File.isHidden",
        "java.io.File.canRead",
        "java.io.File.canWrite",
        "java.io.File.canExecute",
        "java.io.File.length",
        "java.io.File.lastModified",
        "java.io.File.list",
        "java.io.File.mkdir",
        "java.io.File.delete",
        "java.io.File.createNewFile",
        "java.io.File.createTempFile",
        "java.io.File.renameTo",
        "java.io.File.setLastModified",
        "java.io.File.setReadable",
        "java.io.File.setWritable",
        "java.io.File.setExecutable",
        "java.io.File.setReadOnly",
        "java.io.File.getCanonicalPath",
        "java.io.File.getCanonicalFile",
        "java.io.File.getFreeSpace",
        "java.io.File.getTotalSpace",
        "java.io.File.getUsableSpace",
        "java.io.FileInputStream.open",
        "java.io.FileInputStream.read",
        "java.io.FileOutputStream.open",
        "java.io.FileOutputStream.write",
        "java.io.RandomAccessFile.open",
        "java.io.RandomAccessFile.read",
        "java.io.RandomAccessFile.write",
        "java.io.RandomAccessFile.seek",
        "java.io.RandomAccessFile.length",
        "java.io.RandomAccessFile.setLength",
        "java.io.FileDescriptor.sync",
        "java.nio.file.Files.",
        "java.nio.file.FileTreeWalker.",
        "sun.nio.ch.FileChannelImpl.read",
        "sun.nio.ch.FileChannelImpl.write",
        "sun.nio.ch.FileChannelImpl.force",
        "sun.nio.ch.FileChannelImpl.size",
        "sun.nio.ch.FileChannelImpl.truncate",
        "sun.nio.ch.FileChannelImpl.transferTo",
        "sun.nio.ch.FileChannelImpl.transferFrom",
        "sun.nio.ch.FileDispatcherImpl.",
        "sun.nio.ch.UnixFileDispatcherImpl.",
        "sun.nio.fs.UnixNativeDispatcher.",
        "sun.nio.fs.WindowsNativeDispatcher.",
    )

    /**
     * Private. It reaches callers only through COMMON_FRAMES, FILTERED_FRAMES and the two tries
     * built from them. It mixes package prefixes, class fragments and class-plus-method fragments,
     * some of which have no package at all, such as "TransactionGuardImpl".
     */
    private val EDT_FRAMES = listOf(
        "java.awt.",
        "javax.swing.",
        "sun.font.",
        "sun.swing.",
        "sun.awt.",
        "sun.print.",
        "com.apple.eio.",
        "com.sun.java.swing.",
        "javax.accessibility.",
        "net.miginfocom.",
        "org.jdesktop.swingx.",
        "application.impl.LaterInvocator",
        "application.impl.FlushQueue",
        "com.intellij.util.ui.",
        "com.intellij.openapi.graph.util.Futures\$inEdt",
        "ActionsKt.invokeLater",
        "ActionsKt.runInEdt",
        "TransactionGuardImpl",
        "IdeKeyEventDispatcher.",
        "FocusManagerImpl.doWhenFocusSettlesDown",
        "ApplicationImpl.runIntendedWriteActionOnCurrentThread",
        "ApplicationImpl.runWithImplicitRead",
        "com.intellij.openapi.options.SettingsEditor",
        "com.intellij.openapi.options.newEditor.ConfigurableEditor",
        "com.intellij.openapi.ui.DialogWrapper.",
        "editor.impl.view.EditorView.paint",
        "editor.impl.EditorComponentImpl.paintComponent",
        "com.intellij.openapi.editor.EditorCustomElementRenderer.paint",
        "com.intellij.ui.tree.ui.DefaultTreeUI.getRenderer",
        "com.intellij.ui.popup.list.SelectablePanel.",
        "com.intellij.ide.util.PsiElementListCellRenderer.",
        "com.intellij.ide.util.PsiElementListCellRendererComponent.",
        "com.intellij.ide.util.PsiElementBackgroundListCellRenderer.",
        "com.intellij.ide.ui.text.StyledTextPane.",
        "com.intellij.ui.CardLayoutPanel",
        "com.intellij.ui.ColoredTreeCellRenderer.",
        "com.intellij.ui.SimpleColoredComponent.",
        "com.intellij.ui.ColoredListCellRenderer.",
        "com.intellij.ui.ComponentUtil.",
        "com.intellij.ui.ColorUtil.",
        "com.intellij.openapi.options.ex.ConfigurableCardPanel.",
        "PsiDocumentManagerBase.mayRunActionsWhenAllCommitted",
        "com.intellij.openapi.vfs.newvfs.RefreshSessionImpl.fireEvents",
        "SdkListModelBuilder.executeAction",
        "com.intellij.openapi.fileTypes.impl.FileTypeDetectionService",
        "com.intellij.openapi.fileTypes.impl.FileTypeManagerImpl",
        "com.intellij.util.IJSwingUtilities.",
        "com.intellij.ui.table.",
    )

    /**
     * Private, and added only to FILTERED_FRAMES. A frame matching one of these entries therefore
     * counts for isFilteredFrame but not for isCommonFrame. "com.intellij.psi.impl." is also in
     * SERVICE_FRAMES, so PSI implementation frames reach COMMON_FRAMES too.
     */
    private val VFS_FRAMES = listOf(
        "com.intellij.execution.ijent.nio.",
        "com.intellij.execution.wsl.ijent.nio.",
        "com.intellij.openapi.util.io.",
        "com.intellij.openapi.vfs.impl.",
        "com.intellij.openapi.vfs.newvfs.",
        "com.intellij.openapi.vfs.VfsUtilCore.",
        "com.intellij.openapi.vfs.VfsUtil.",
        "com.intellij.openapi.vfs.VirtualFile.",
        "com.intellij.openapi.vfs.VirtualFileUtil.",
        "com.intellij.openapi.vfs.DiskQueryRelay",
        "com.intellij.openapi.vfs.LocalFileSystem.",
        "com.intellij.openapi.vfs.CharsetToolkit.",
        "com.intellij.platform.core.nio",
        "com.intellij.platform.eel.",
        "com.intellij.platform.ide.impl.wsl.ijent.nio.",
        "com.intellij.platform.ijent.",
        "com.intellij.platform.util.io.storages.",
        "com.intellij.psi.impl.",
        "com.intellij.psi.impl.search.",
        "com.intellij.psi.impl.source.",
        "com.intellij.psi.search.",
        "com.intellij.psi.stubs.",
        "com.intellij.psi.util.PsiUtilCore.",
        "com.intellij.psi.PsiElementVisitor.",
        "com.intellij.psi.PsiElement.",
        "com.intellij.psi.PsiWalkingState",
        "com.intellij.extapi.psi.",
        "com.intellij.lang.ASTFactory",
        "com.intellij.lang.impl.PsiBuilderImpl.",
        "com.intellij.lang.impl.PsiBuilderFactoryImpl.",
        "com.intellij.util.io.",
        "com.intellij.util.FileContentUtilCore",
        "com.intellij.util.FileContentUtil",
        "com.intellij.lang.documentation.psi.",
        "com.intellij.lang.documentation.ide.",
        "com.intellij.lang.documentation.DocumentationProvider.",
        "com.intellij.lang.documentation.CompositeDocumentationProvider.",
        "com.intellij.pom.core.impl.",
    )

    /**
     * Public, and also folded into COMMON_FRAMES, so any change here affects both isCommonFrame
     * and isFilteredFrame. It includes short method fragments such as ".indexOf" and very broad
     * prefixes such as "java.lang." and "kotlin.collections.". It also holds some entries without
     * a trailing '.', like "kotlin.io" and "java.base", which can prefix longer names.
     */
    val SERVICE_FRAMES = listOf(
        ".computeIfAbsent",
        ".indexOf",
        "AnyThreadWriteThreadingSupport",
        "ApplicationImpl.executeByImpatientReader",
        "ApplicationUtilsKt.runWithCancellationCheck",
        "ClientIdPropagation.captureClientIdInRunnable",
        "Disposer.dispose",
        "DocumentCommitThread",
        "FactoryMap",
        "List.equals",
        "NestedLocksThreadingSupport",
        "InternalThreading",
        RUN_SUSPEND,
        "ProgressIndicatorUtils",
        "PsiDocumentManagerBase",
        "ReadAction",
        "SlowOperations.allowSlowOperations",
        "Spliterator",
        "TransferredWriteActionServiceImpl",
        "com.intellij.openapi.application.impl.AppImplKt\$runnableUnitFunction",
        "com.intellij.openapi.application.impl.AppImplKt\$rethrowCheckedExceptions",
        "com.intellij.util.lang.ClassLoadingLocks",
        "com.intellij.util.lang.ClassPath",
        "com.intellij.util.lang.ClasspathCache",
        "com.intellij.util.lang.DirectByteBufferBackedInputStream",
        "com.intellij.util.lang.DirectByteBufferPool",
        "com.intellij.util.lang.FileLoader",
        "com.intellij.util.lang.HashMapZipFile",
        "com.intellij.util.lang.Ikv",
        "com.intellij.util.lang.ImmutableZipEntry",
        "com.intellij.util.lang.JarLoader",
        "com.intellij.util.lang.JdkZipResourceFile",
        "com.intellij.util.lang.PathClassLoader",
        "com.intellij.util.lang.StrippedLongToLongMap",
        "com.intellij.util.lang.StrippedLongToObjectMap",
        "com.intellij.util.lang.UrlClassLoader",
        "com.intellij.util.lang.Xxh3",
        "com.intellij.util.lang.ZipFile.load",
        "com.intellij.util.lang.ZipResourceFile",
        "com.intellij.util.lang.MultiParentClassLoaderHelper",
        "com.intellij.util.indexing.FileBasedIndexImpl",
        "com.intellij.util.indexing.FileBasedIndexEx.",
        "com.intellij.util.indexing.DumbModeAccessType.",
        "com.intellij.util.ReflectionUtil.",
        "com.intellij.util.CachedValueBase",
        "com.intellij.vcsUtil.VcsUtil.",
        "java.lang.ClassLoader.",
        "java.base/java.lang.ClassLoader.",
        "com.intellij.ide.plugins.cl.PluginClassLoader",
        "com.intellij.platform.ide.bootstrap.ZipFilePoolImpl.",
        "com.intellij.lang.LanguageExtension.",
        "com.intellij.lang.LanguageExtensionWithAny.",
        "application.impl.DispatchedRunnable",
        "com.fasterxml.aalto",
        "com.fasterxml.jackson.",
        "tools.jackson.core.",
        "tools.jackson.module.kotlin.",
        "tools.jackson.databind.",
        "com.google.gson.",
        "com.intellij.analysis.AnalysisScope.getDisplayName",
        "com.intellij.concurrency.JobLauncherImpl",
        "com.intellij.concurrency.ThreadContext.",
        "com.intellij.ide.impl.DataManagerImpl.",
        "com.intellij.lang.impl.MarkerOptionalData",
        "com.intellij.lang.impl.MarkerPool",
        "com.intellij.lang.impl.MarkerProduction",
        "com.intellij.lang.impl.PsiBuilderImpl",
        "com.intellij.lang.impl.PsiBuilderImpl\$StartMarker",
        "com.intellij.lang.parser.GeneratedParserUtilBase",
        "com.intellij.openapi.application.impl.LockingProgressSupportImpl.",
        "com.intellij.openapi.application.impl.NonBlockingFlushQueue",
        "com.intellij.openapi.application.rw.PlatformReadWriteActionSupport",
        "com.intellij.openapi.wm.impl.CloseProjectWindowHelper.",
        "com.intellij.openapi.application.RunnableToLambda.",
        "com.intellij.openapi.application.ThrowableComputableToLambda.",
        "com.intellij.openapi.actionSystem.ex.ActionUtil",
        "com.intellij.openapi.actionSystem.DefaultActionGroup.",
        "com.intellij.openapi.actionSystem.impl.",
        "com.intellij.openapi.application.ex.ApplicationUtil",
        "com.intellij.openapi.command.impl.",
        "com.intellij.openapi.diagnostic.Logger.error",
        "com.intellij.openapi.editor.impl.",
        "com.intellij.openapi.extensions.",
        "com.intellij.openapi.fileEditor.impl.LoadTextUtil",
        "com.intellij.openapi.progress.impl.CancellationCheck",
        "com.intellij.openapi.progress.impl.CoreProgressManager",
        "com.intellij.openapi.progress.impl.ProgressManagerImpl",
        "com.intellij.openapi.project.DumbService",
        "com.intellij.openapi.project.SmartModeScheduler",
        "com.intellij.openapi.project.ProjectLocatorImpl.",
        "com.intellij.openapi.util.ClearableLazyValue.",
        "com.intellij.openapi.util.Comparing.",
        "com.intellij.openapi.util.Computable",
        "com.intellij.openapi.util.FieldCache.",
        "com.intellij.openapi.util.Recursion",
        "com.intellij.openapi.util.SafeStAXStreamBuilderKt",
        "com.intellij.openapi.util.UserDataHolderBase",
        "com.intellij.openapi.util.coroutines.",
        "com.intellij.openapi.util.process.InterruptibleActivity.",
        "com.intellij.openapi.util.text",
        "com.intellij.openapi.util.TextRange.",
        "com.intellij.openapi.util.NotNullLazyValue",
        "com.intellij.openapi.util.registry.Registry",
        "com.intellij.openapi.util.ObjectTree.",
        "com.intellij.ide.dnd.FileCopyPasteUtil.",
        "com.intellij.ui.AppUIUtil.",
        "com.intellij.openapi.vcs.impl.ProcessWaiter.",
        "com.intellij.openapi.wm.impl.status.",
        "com.intellij.openapi.keymap.impl.",
        "com.intellij.platform.diagnostic.telemetry.",
        "com.intellij.platform.ide.bootstrap.OutputStreamLogger",
        "com.intellij.platform.instanceContainer.",
        "com.intellij.platform.lvcs.",
        "com.intellij.platform.lang.lsWidget.",
        "com.intellij.platform.backend.documentation.impl.ImplKt",
        "com.intellij.psi.codeStyle.CodeStyleSettingsManager",
        "com.intellij.psi.util.CachedValuesManager",
        "com.intellij.psi.util.PsiTreeUtil.",
        "com.intellij.psi.NonClasspathClassFinder.",
        "com.intellij.openapi.util.KeyedExtensionCollector",
        "com.intellij.serviceContainer.ComponentManagerImpl",
        "com.intellij.serviceContainer.ComponentManagerImplKt",
        "com.intellij.serviceContainer.LazyExtensionInstance",
        "com.intellij.serviceContainer.BaseKeyedLazyInstance",
        "com.intellij.serviceContainer.ServiceDescriptorInstanceInitializer",
        "com.intellij.serviceContainer.ServiceInstanceInitializer",
        "com.intellij.platform.instanceContainer.internal.LazyInstanceHolder",
        "com.intellij.ui.tabs.FileColorsModel",
        "com.intellij.credentialStore.",
        "com.intellij.ide.passwordSafe.",
        "com.intellij.ide.plugins.PluginUtils.",
        "com.intellij.configurationStore.schemeManager.SchemeManagerImpl.",
        "com.intellij.psi.AbstractFileViewProvider.",
        "com.intellij.psi.SingleRootFileViewProvider.",
        "com.intellij.openapi.module.ModuleUtilCore.",
        "com.intellij.openapi.roots.impl.FileIndexBase.",
        "com.intellij.openapi.components.StoredPropertyBase",
        "com.intellij.openapi.options.advanced.AdvancedSetting",
        "com.intellij.platform.workspace.",
        "com.intellij.workspaceModel.ide.",
        "com.intellij.workspaceModel.core.",
        "com.intellij.platform.backend.workspace.",
        "com.intellij.AbstractBundle",
        "com.intellij.DynamicBundle",
        "com.intellij.util.Alarm",
        "com.intellij.util.ConcurrencyUtil",
        "com.intellij.util.DisposeAwareRunnable.",
        "com.intellij.util.DocumentUtil",
        "com.intellij.util.EventDispatcher",
        "com.intellij.util.IntelliJCoroutinesFacade",
        "com.intellij.openapi.application.CoroutinesKt.",
        "com.intellij.util.ObjectUtils",
        "com.intellij.util.RecursionPreventingSafePublicationLazy",
        "com.intellij.util.WalkingState",
        "com.intellij.util.concurrency.",
        "com.intellij.util.containers.",
        "com.intellij.util.lang.ImmutableZipFile",
        "com.intellij.util.messages.",
        "com.intellij.util.net.NetUtils",
        "com.intellij.util.net.IdeProxySelector.",
        "com.intellij.util.net.CustomizedPlatformJdkProxyProvider",
        "com.intellij.util.text.",
        "com.intellij.util.xml.impl.DomManagerImpl.runChange",
        "com.intellij.util.xml.dom.StaxFactory.",
        "com.intellij.openapi.util.JDOMUtil.",
        "com.intellij.util.EnvironmentUtil.",
        "com.intellij.util.ShellEnvironmentReader.",
        "com.intellij.util.AstLoadingFilter.",
        "com.intellij.util.ExceptionUtil.",
        "com.intellij.util.JavaCoroutines.",
        "com.intellij.util.TimeoutUtil.",
        "com.intellij.util.SingleAlarm",
        "com.intellij.util.CompressionUtil.",
        "com.intellij.util.AbstractQuery.",
        "com.intellij.util.MergeQuery.",
        "com.intellij.util.UniqueResultsQuery.",
        "com.intellij.util.Query.",
        "com.intellij.openapi.roots.libraries.JarVersionDetectionUtil.",
        "com.intellij.ide.fileTemplates.FileTemplateUtil.",
        "com.intellij.psi.scope.util.PsiScopesUtil.",
        "com.intellij.codeInsight.daemon.",
        "com.intellij.codeInsight.hints.",
        "com.intellij.reference.SoftReference.",
        "com.jetbrains.rd.framework.MessageBroker",
        "com.jetbrains.rd.platform.protocol.",
        "com.jetbrains.rd.util.lifetime.",
        "com.jetbrains.rd.util.reactive.",
        "com.jetbrains.rd.util.reactive.Signal.",
        "com.jetbrains.rdserver.permissions.",
        "com.sun.jna.",
        "com.sun.tools.javac.",
        "com.sun.org.apache.xerces.",
        "com.sun.imageio.",
        "it.unimi.dsi.fastutil.",
        "java.base",
        "java.io.",
        "java.lang.",
        "java.net.",
        "java.nio.",
        "java.security.",
        "java.text.",
        "java.time.",
        "java.util.",
        "javax.crypto.",
        "javax.net.",
        "javax.security.",
        "jdk.internal.",
        "jdk.nio.",
        "sun.misc.",
        "sun.net.",
        "sun.nio.",
        "sun.reflect.",
        "sun.security.",
        "sun.util.",
        "java.beans.",
        "java.management",
        "java.rmi",
        "javax.imageio.",
        "javax.script.",
        "jdk.proxy",
        "jdk.proxy2/",
        "jdk.remoteref",
        "java.lang.invoke.",
        "jdk.jfr.",
        "sun.management.",
        "sun.datatransfer.",
        "com.sun.beans.",
        "com.sun.tools.jdi.",
        "kotlin.SafePublicationLazyImpl",
        "kotlin.SynchronizedLazyImpl",
        "kotlin.UnsafeLazyImpl",
        "kotlin.LazyKt",
        "kotlin.collections.",
        "kotlin.coroutines.",
        "kotlin.internal.",
        "kotlin.io",
        "kotlin.jvm.",
        "kotlin.math.",
        "kotlin.ranges.",
        "kotlin.reflect.",
        "kotlin.sequences.",
        "kotlin.streams.",
        "kotlin.text.",
        "kotlin.time.",
        "kotlin.jvm.internal.",
        "kotlinx.collections.",
        "kotlinx.coroutines.",
        "kotlinx.serialization.",
        "net.jpountz.lz4.",
        "one.util.streamex.",
        "openapi.progress.CoroutinesKt",
        "org.jetbrains.kotlin.idea.base.util.",
        "org.jetbrains.kotlin.util.PerformanceCounter",
        "psi.presentation.java.ClassPresentationProvider",
        "scala.Option.",
        "scala.collection.",
        "scala.concurrent.",
        "scala.util.UIFreezingGuard",
        "com.intellij.execution.process.",
        "com.intellij.execution.configurations.GeneralCommandLine.",
        "com.intellij.execution.configurations.PtyCommandLine.",
        "com.intellij.execution.configurations.PathEnvironmentVariableUtil.",
        "com.intellij.execution.wsl.",
        "com.intellij.execution.util.ExecUtil.",
        "com.intellij.execution.actions.ExecutorAction.",
        "com.intellij.execution.actions.PreferredProducerFind.",
        "com.intellij.execution.actions.ConfigurationContext.",
        "com.intellij.execution.actions.RunConfigurationProducer.",
        "com.intellij.ide.gdpr.ConsentOptions",
        "com.intellij.ide.gdpr.localConsents.",
        "io.ktor.",
        "okio.",
        "okhttp3.",
        "org.apache.http.",
        "org.apache.hc.core5.",
        "com.google.common.cache.",
        "com.google.common.collect.",
        "com.google.common.hash.",
        "com.google.common.io.",
        "com.google.common.util.",
        "org.apache.commons.compress.",
        "org.apache.commons.exec.",
        "org.apache.commons.io.",
        "org.apache.commons.lang3.",
        "org.apache.commons.net.",
        "org.apache.commons.vfs2.",
        "org.apache.commons.pool2.",
        "org.apache.commons.httpclient.",
        "com.ibm.icu.",
        "com.pty4j.",
        "com.openai.",
        "org.eclipse.aether.",
        "org.apache.maven.",
        "org.jsoup.",
        "io.grpc.",
        "io.sentry.",
        "org.antlr.v4.",
        "io.getunleash.",
        "org.jetbrains.org.objectweb.asm.",
        "org.elasticsearch.client.",
        "com.thoughtworks.xstream.",
        "com.github.benmanes.caffeine.",
        "com.github.markusbernhardt.proxy.",
        "com.intellij.util.fastutil.",
        "io.opentelemetry.",
        "org.eclipse.lsp4j.",
        "org.snakeyaml.",
        "com.github.dockerjava.",
        "org.freedesktop.dbus.",
        "org.dizitart.no2.",
        "com.github.weisj.jsvg.",
        "org.yaml.snakeyaml.",
        "org.jdom.",
        "org.HdrHistogram.",
        "org.h2.mvstore.",
        "org.objectweb.asm.",
        "com.amazon.ion.",
        "software.amazon.awssdk.",
        "io.netty.",
        "reactor.core.",
        "oshi.",
        "com.databricks.sdk.",
        "org.newsclub.net.",
        "net.loomchild.",
        "org.sqlite.core.",
        "org.joni.",
        "com.networknt.",
        "org.apache.xerces.",
        "org.apache.velocity.",
        "org.sqlite.jdbc3.",
        "org.kohsuke.rngom.",
        "fleet.kernel.",
        "dk.brics.automaton.",
        "org.codehaus.groovy.",
        "groovy.lang.",
        "androidx.collection.",
        "javax.xml.parsers.",
        "com.sun.org.apache.xml.",
        "com.sun.org.apache.xpath.",
        "org.jvnet.winp.",
        "feign.",
        "com.github.kittinunf.",
        "com.mysql.cj.",
        "cn.hutool.http.",
        "org.eclipse.egit.",
        "com.intellij.ui.dsl.builder.",
        "com.intellij.ide.Prefs.",
        "com.intellij.ide.RegionSettings.",
        "com.intellij.ui.tree.AsyncTreeModel",
        "com.intellij.ide.FileIconUtil.",
        "com.intellij.ide.PsiBasedFileIconProvider.",
        "com.intellij.ide.projectView.impl.nodes.",
        "com.intellij.ide.util.treeView.",
        "com.intellij.ide.fileTemplates.impl.",
        "com.intellij.ui.ClientProperty.",
        "com.intellij.ui.DeferredIconImpl",
        "com.intellij.ui.EditorNotificationsImpl",
        "com.intellij.ui.components.JBPanel.",
        "com.intellij.ui.components.JBHtmlPane.",
        "com.intellij.ui.components.JBLabel.",
        "com.intellij.ui.treeStructure.Tree",
        "com.intellij.openapi.ui.Splitter.",
        "com.intellij.ui.JBSplitter.",
        "com.intellij.ui.OnePixelSplitter.",
        "com.intellij.openapi.ui.MasterDetailsComponent.",
        "com.intellij.ui.tree.StructureTreeModel",
        "com.intellij.util.IconUtil.",
        "com.intellij.util.IconUtilKt.",
        "com.intellij.util.PsiIconUtil.",
        "com.intellij.util.ResourceUtil.",
        "com.intellij.execution.JavaExecutionUtil.",
        "com.intellij.codeInsight.navigation.",
        "com.intellij.util.SlowOperations.",
    )

    /**
     * Private, and the first block of COMMON_FRAMES. Several entries escape '$' to name generated
     * lambda or nested classes, for example "performActivity\$lambda\$1".
     */
    private val BAD_SLOW_PLACES = listOf(
        "java.awt.EventQueue.dispatchEvent",
        "com.intellij.ide.IdeEventQueue.dispatchEvent",
        "com.intellij.openapi.application.impl.ApplicationImpl.runIntendedWriteActionOnCurrentThread",
        "java.awt.EventQueue.dispatchEventImpl",
        "com.intellij.ide.IdeEventQueueKt.performActivity",
        "java.awt.EventDispatchThread.pumpEventsForFilter",
        "com.intellij.openapi.application.TransactionGuardImpl.performActivity",
        "com.intellij.ide.IdeEventQueueKt.performActivity\$lambda\$1",
        "sun.awt.SunToolkit.performOnMainThreadIfNeeded",
        "com.intellij.ide.IdeEventQueue._dispatchEvent",
        "com.intellij.util.concurrency.SchedulingWrapper\$MyScheduledFutureTask.run",
        "java.awt.event.InvocationEvent.dispatch",
        "java.security.AccessController.executePrivileged",
        "java.security.AccessController.doPrivileged",
        "java.awt.EventDispatchThread.pumpOneEventForFilters",
    )

    /**
     * Built lazily because it concatenates three large lists plus the extras below. The order is
     * BAD_SLOW_PLACES, EDT_FRAMES, SERVICE_FRAMES, then the literal fragments. Repeated entries
     * across these lists are kept, since + does not remove duplicates.
     */
    val COMMON_FRAMES by lazy {
        // The extra fragments include text that is not a qualified name, such as "(in native)",
        // "StandaloneCoroutine{" and "- JobImpl{", and two names ending in '@'. These match only
        // if the frame text contains that exact punctuation.
        BAD_SLOW_PLACES +
                EDT_FRAMES +
                SERVICE_FRAMES +
                listOf(
                    ".concurrency.",
                    ".ide.IdeEvent",
                    ".ApplicationImpl",
                    "(in native)",
                    "StandaloneCoroutine{",
                    "ChildScope{",
                    "- JobImpl{",
                    ".dispatchEvent",
                    ".dispatchMouseEvent",
                    ".invokeLater",
                    ".processKeyEvent",
                    "FileEditorManagerImpl.getSelectedTextEditor",
                    "com.intellij.openapi.progress.",
                    ".DumbServiceImpl",
                    ".IdeKeyboardFocusManager",
                    ".ConstrainedTaskExecutor",
                    ".MergingUpdateQueue",
                    ".FocusManagerImpl",
                    ".BalloonImpl",
                    ".JBTabsImpl",
                    ".EditorTabs",
                    ".JBColor",
                    ".ActionCallback",
                    ".ProcessBalloon",
                    ".Thread.run",
                    "java.util.concurrent.locks.AbstractQueuedSynchronizer\$ConditionObject@",
                    "com.intellij.util.ui.JBHtmlEditorKit\$JBHtmlDocument@",
                )
    }

    /**
     * Reading this triggers COMMON_FRAMES first, then appends VFS_FRAMES. The result holds every
     * common entry plus the file-system, PSI and I/O entries.
     */
    val FILTERED_FRAMES by lazy {
        COMMON_FRAMES + VFS_FRAMES
    }

    /**
     * Built on the first isCommonFrame call rather than when the object loads, so callers that
     * never use the check pay nothing for the trie.
     */
    private val commonFramesTrie by lazy {
        buildTrie(COMMON_FRAMES)
    }

    /**
     * A separate trie over the longer FILTERED_FRAMES list; it is not layered on commonFramesTrie.
     * Each of the two large tries is therefore built and held on its own.
     */
    private val filteredFramesTrie by lazy {
        buildTrie(FILTERED_FRAMES)
    }

    /**
     * Built only from CALLBACK_ENTRY_FRAMES, so the dot-led method fragments are looked up
     * independently of the common lists.
     */
    private val callbackEntryTrie by lazy {
        buildTrie(CALLBACK_ENTRY_FRAMES)
    }

    /**
     * Shared by isReadLockHolderFrame and isReadLockMarkerFrame, so both give the same answer for
     * marker frames.
     */
    private val readLockMarkerTrie by lazy {
        buildTrie(READ_LOCK_MARKER_FRAMES)
    }

    /**
     * Takes its entries from WRITE_ACTION_ENTRY_FRAMES despite the holder name. Changes to that
     * list alter isWriteLockHolderFrame.
     */
    private val writeLockHolderTrie by lazy {
        buildTrie(WRITE_ACTION_ENTRY_FRAMES)
    }

    /**
     * Returns whatever hasMatches reports for the frame against COMMON_FRAMES; the first call
     * builds the trie.
     */
    fun isCommonFrame(frame: CharSequence): Boolean {
        return commonFramesTrie.hasMatches(frame)
    }

    /**
     * Same kind of lookup as isCommonFrame, but over FILTERED_FRAMES, so VFS_FRAMES entries count
     * here and not there.
     */
    fun isFilteredFrame(frame: CharSequence): Boolean {
        return filteredFramesTrie.hasMatches(frame)
    }

    /**
     * Looks up only the callback fragments; the frame text is passed through unchanged.
     */
    fun isCallbackEntryFrame(frame: CharSequence): Boolean {
        return callbackEntryTrie.hasMatches(frame)
    }

    /**
     * Two independent tests joined with ||, so the cheaper exact method-name check runs first and
     * the trie is skipped when it already succeeds. For "…Foo.tryRunReadAction(Foo.kt:3)" the name
     * test alone returns true. For a ReadActionProcessor frame, the answer depends on
     * readLockMarkerTrie.
     */
    fun isReadLockHolderFrame(frame: CharSequence): Boolean {
        return isReadLockEntryFrame(frame) || readLockMarkerTrie.hasMatches(frame)
    }

    /**
     * Uses only the exact method name, so a frame text without '(' or without a '.' before it is
     * never a wait frame.
     */
    fun isReadLockWaitFrame(frame: CharSequence): Boolean {
        return hasMethodName(frame, READ_LOCK_WAIT_METHOD_NAMES)
    }

    /**
     * Consults only writeLockHolderTrie; method names are not parsed here.
     */
    fun isWriteLockHolderFrame(frame: CharSequence): Boolean {
        return writeLockHolderTrie.hasMatches(frame)
    }

    /**
     * Internal counterpart of the method-name half of isReadLockHolderFrame, for callers in the
     * same module that need to tell entry frames from marker frames.
     */
    internal fun isReadLockEntryFrame(frame: CharSequence): Boolean {
        return hasMethodName(frame, READ_LOCK_HOLDER_METHOD_NAMES)
    }

    /**
     * Internal; exposes the marker half of isReadLockHolderFrame on its own.
     */
    internal fun isReadLockMarkerFrame(frame: CharSequence): Boolean {
        return readLockMarkerTrie.hasMatches(frame)
    }

    // Compares the method name between the last '.' and the last '(' of the frame.
    private fun hasMethodName(frame: CharSequence, methodNames: List<String>): Boolean {
        // The last '(' is taken, so the method name ends where the final argument or
        // source-location group opens.
        val parenIndex = frame.lastIndexOf('(')
        if (parenIndex < 0) {
            return false
        }
        // Searches backward starting at the '(' itself. The dot found is the one just before the
        // method name, not any dot inside the source-location text that follows.
        val dotIndex = frame.lastIndexOf('.', parenIndex)
        if (dotIndex < 0) {
            return false
        }
        // Worked example: for "X.getReadPermit(X.java:5)", parenIndex is 15 and dotIndex is 1, so
        // the length is 15 - 1 - 1 = 13. That equals the length of "getReadPermit". If the '.'
        // sits right before '(', the length is 0 and no listed name can match.
        val methodNameLength = parenIndex - dotIndex - 1
        // The length check comes first, so the names only need to be equal, not one a prefix of
        // the other. regionMatches then compares case-sensitively, character by character, from
        // dotIndex + 1 in the frame. An empty methodNames list makes any return false.
        return methodNames.any { methodName ->
            methodName.length == methodNameLength &&
                methodName.regionMatches(0, frame, dotIndex + 1, methodNameLength)
        }
    }
}
