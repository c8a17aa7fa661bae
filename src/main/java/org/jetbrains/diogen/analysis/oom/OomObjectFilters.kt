/*
 * Decides whether a class-name string falls in a fixed exclusion list, and exposes two size limits
 * as constants. A name counts as excluded when it equals one entry of the exact-match set or
 * starts with one entry of the prefix set. The exact lookup runs first, and the prefix scan runs
 * only when it misses. Both sets are built once, when the object is first used, and nothing here
 * changes them afterwards, so the answer depends only on the string passed in. Neither limit is
 * read by the code in this file.
 */
package org.jetbrains.diogen.analysis.oom

/**
 * Singleton with no mutable state: its only properties are two compile-time constants and two
 * read-only sets filled during object initialization. The whole object initializer runs before an
 * outside caller can reach isExcluded, so the sets declared below the function are already
 * populated when it runs. Concurrent callers only ever read them.
 */
object OomObjectFilters {
    /**
     * Written in decimal units: 500_000_000 is 500 × 1,000,000. The 500MB in the trailing comment
     * therefore means 500,000,000, not 524,288,000 (500 × 1024 × 1024). It is exactly half of
     * GC_ROOT_SIZE_THRESHOLD.
     */
    const val OBJECT_SIZE_THRESHOLD: Long = 500_000_000 // 500MB
    /**
     * Also decimal: 1_000_000_000 is 1,000 × 1,000,000, twice OBJECT_SIZE_THRESHOLD, rather than
     * 1,073,741,824 (1024 × 1024 × 1024). The value would fit in an Int, but the explicit Long
     * type lets it be compared with Long sizes without conversion.
     */
    const val GC_ROOT_SIZE_THRESHOLD: Long = 1_000_000_000 // 1GB

    /**
     * Returns true when className is on the exclusion list and false otherwise. The check is
     * case-sensitive and does not trim or normalise the string, so "Java.lang.String" or a name
     * with a leading space is not excluded. An empty string returns false: neither set holds an
     * empty entry, and no non-empty prefix is a prefix of "". The function has no side effects and
     * gives the same answer for the same input on every call.
     */
    fun isExcluded(className: String): Boolean {
        // Exact membership is checked first with a hash lookup on the set, and || skips the prefix
        // scan when that succeeds. Otherwise any walks the prefixes and stops at the first one the
        // name starts with. Example: "java.util.HashMap" misses the exact set, then matches the
        // prefix "java." and returns true. "javafx.scene.Node" returns false, since after "java"
        // comes 'f', not '.', and no other prefix fits. "byte[]" hits the exact set, while
        // "byte[][]" neither equals an entry nor starts with a prefix, so it returns false.
        return className in EXCLUDED_CLASSES ||
                EXCLUDED_PACKAGES.any { className.startsWith(it) }
    }

    /**
     * Prefixes tested with startsWith, so each entry matches any name that begins with its exact
     * characters. Entries ending in a dot cover whole package segments: "kotlin." matches
     * "kotlin.collections.List" but not "kotlinx.coroutines.Job", which relies on its own
     * "kotlinx." entry. Entries without a trailing dot, such as "sun.awt" or "io.ktor.server",
     * match any longer text beginning with them, whether or not a dot follows. Entries naming a
     * member match only strings that start with that whole text. So
     * "com.intellij.openapi.ui.DialogWrapper.doShow" does not exclude the bare class name
     * "com.intellij.openapi.ui.DialogWrapper". Entry order never changes the result.
     */
    private val EXCLUDED_PACKAGES = setOf(
        "javax.",
        "java.",
        "jdk.",
        "kotlinx.",
        "kotlin.",
        "sun.awt",

        "org.jdom.",
        "io.netty.",

        "com.intellij.util.",
        "com.intellij.openapi.util.",
        "com.intellij.platform.util.",
        "it.unimi.dsi.fastutil.",
        "com.intellij.util.concurrency.",
        "com.intellij.util.containers.",
        "com.intellij.concurrency.",
        "com.intellij.openapi.actionSystem.impl.ActionManagerImpl.performWithActionCallbacks",
        "com.intellij.openapi.application.",
        "com.intellij.openapi.progress.impl.CoreProgressManager.runProcessWithProgressSynchronously",
        "com.intellij.openapi.ui.impl.DialogWrapperPeerImpl.show",
        "com.intellij.openapi.ui.DialogWrapper.doShow",

        "com.intellij.openapi.editor.impl.EditorComponentImpl.paintComponent",
        "com.intellij.util.indexing.FileBasedIndexImpl",

        "com.maddyhome.idea.vim.ui.VimRcFileState.saveStateListeners",

        "com.intellij.platform.impl.toolkit.IdeMouseInfoPeer.lastWindowUnderMouse",

        "com.intellij.psi.impl.source",
        "com.intellij.openapi.fileEditor",
        "com.intellij.openapi.editor.impl",
        "com.intellij.codeInsight.daemon.impl",

        "androidx.compose.",
        "com.intellij.ui.jcef.",
        "com.intellij.openapi.progress.util.",
        "org.cef.",
        "com.jetbrains.cef.remote",
        "io.ktor.server"
    )
    /**
     * Names compared for exact equality, so an entry excludes only that precise string. Nested and
     * anonymous classes are written with \$ in source, which is the literal character $, giving
     * for example "ProjectFrameHelper$1". Variants not listed are not covered:
     * "com.intellij.openapi.wm.impl.ProjectFrameHelper$3" passes this set, while the $1 and $2
     * forms do not. Array forms carry "[]", some entries end in a field name, and some, like
     * "Global JNI", are not class names at all; all are matched the same way. An entry that also
     * starts with a prefix above, such as "com.intellij.concurrency.ApplierCompleter", is excluded
     * by either test.
     */
    private val EXCLUDED_CLASSES = setOf(
        "Global JNI",
        "Local JNI",
        "Thread object",
        "com.intellij.codeHighlighting.TextEditorHighlightingPass",
        "com.intellij.codeInsight.completion.CompletionLookupArrangerImpl",
        "com.intellij.codeInsight.completion.CompletionParameters",
        "com.intellij.codeInsight.controlflow.Instruction[]",
        "com.intellij.codeInsight.controlflow.impl.ControlFlowImpl",
        "com.intellij.codeInsight.documentation.render.DocRenderSelectionManager",
        "com.intellij.codeInsight.editorActions.ReaderModeFileEditorListener\$fileOpenedSync\$1",
        "com.intellij.codeInsight.intention.impl.CachedIntentions",
        "com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching",
        "com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching\$MyIntentionAction",
        "com.intellij.codeInsight.intention.impl.IntentionHintComponent",
        "com.intellij.codeInsight.intention.impl.IntentionHintComponent\$IntentionPopup",
        "com.intellij.codeInsight.intention.impl.IntentionListStep",
        "com.intellij.codeInsight.intention.impl.preview.IntentionPreviewComponent",
        "com.intellij.codeInsight.intention.impl.preview.IntentionPreviewComponent.LOADING_LABEL",
        "com.intellij.codeInsight.intention.impl.preview.IntentionPreviewComponent\$multiPanel\$1",
        "com.intellij.codeInsight.intention.impl.preview.IntentionPreviewPopupUpdateProcessor",
        "com.intellij.codeInsight.intention.impl.preview.IntentionPreviewPopupUpdateProcessor\$updatePopup\$1",
        "com.intellij.codeInsight.lookup.impl.LookupImpl\$LookupList",
        "com.intellij.codeInspection.InspectionEngine",
        "com.intellij.codeInspection.LocalInspectionToolSession",
        "com.intellij.concurrency.ApplierCompleter",
        "com.intellij.configurationStore.ApplicationStateStorageManager",
        "com.intellij.configurationStore.ApplicationStoreImpl",
        "com.intellij.configurationStore.StateMap",
        "com.intellij.configurationStore.StateStorageManagerImpl\$TrackedFileStorage",
        "com.intellij.database.console.session.DatabaseClientLogView",
        "com.intellij.database.console.session.DatabaseSessionViewServiceImpl",
        "com.intellij.database.datagrid.ConsoleGridDataHookUp",
        "com.intellij.database.datagrid.DataGridSessionClient",
        "com.intellij.database.editor.DatabaseTableFileEditor\$1",
        "com.intellij.execution.impl.ConsoleViewImpl",
        "com.intellij.execution.lineMarker.RunLineMarkerProvider\$RunLineMarkerInfo",
        "com.intellij.execution.lineMarker.RunLineMarkerProvider\$RunLineMarkerInfo\$1",
        "com.intellij.execution.services.ServiceModel\$ServiceNode",
        "com.intellij.execution.ui.RunContentDescriptor",
        "com.intellij.execution.ui.layout.impl.RunnerContentUi",
        "com.intellij.ide.IdeTooltipManager\$LimitedWidthJBHtmlPane",
        "com.intellij.ide.LimitedWidthJBHtmlPane",
        "com.intellij.ide.dnd.SmoothAutoScroller\$DragListener.SHARED",
        "com.intellij.ide.plugins.newui.PluginUpdatesService.ourFilter",
        "com.intellij.ide.projectView.impl.ProjectViewPane",
        "com.intellij.ide.projectView.impl.ProjectViewPane\$1",
        "com.intellij.ide.projectView.impl.ProjectViewRenderer",
        "com.intellij.ide.projectView.impl.nodes.PsiFileNode",
        "com.intellij.ide.structureView.newStructureView.StructureViewComponent\$MyNodeWrapper",
        "com.intellij.ide.structureView.newStructureView.StructureViewComponent\$MyTree",
        "com.intellij.lang.javascript.psi.impl.JSFileImpl",
        "com.intellij.lang.javascript.psi.resolve.JSResolveResult",
        "com.intellij.lang.javascript.psi.types.JSTypeBaseImpl\$JSResolvedTypeIdImpl",
        "com.intellij.lang.javascript.psi.types.JSTypeComparingContextService",
        "com.intellij.lang.javascript.psi.types.primitives.JSStringType",
        "com.intellij.ml.llm.core.chat.context.UserInputContextService",
        "com.intellij.ml.llm.core.chat.ui.chat.context.AIChatContextViewModel",
        "com.intellij.ml.llm.core.chat.ui.chat.context.AIChatContextViewModel\$2\$3",
        "com.intellij.ml.llm.core.chat.ui.chat.context.AIChatContextViewModel\$2\$selectionListener\$1",
        "com.intellij.ml.llm.core.chat.ui.chat.context.attachments.CurrentFileContextAttachment\$2",
        "com.intellij.ml.llm.core.chat.ui.chat.context.attachments.CurrentFileContextAttachment\$itemsChangedListenerJob\$1\$1",
        "com.intellij.model.psi.impl.Psi2Symbol",
        "com.intellij.notification.Notification",
        "com.intellij.notification.NotificationAction\$Simple",
        "com.intellij.notification.Notifications\$Bus",
        "com.intellij.notification.SingletonNotificationManager\$notify\$newNotification\$1",
        "com.intellij.notification.impl.ApplicationNotificationModel",
        "com.intellij.notification.impl.NotificationContent",
        "com.intellij.notification.impl.NotificationsToolWindowFactory.myModel",
        "com.intellij.notification.impl.ProjectNotificationModel",
        "com.intellij.openapi.WeakReferenceDisposableWrapper",
        "com.intellij.openapi.actionSystem.impl.ActionToolbarImpl",
        "com.intellij.openapi.actionSystem.impl.ActionToolbarImpl.ourToolbars",
        "com.intellij.openapi.client.LocalAppSessionImpl",
        "com.intellij.openapi.client.LocalProjectSessionImpl",
        "com.intellij.openapi.editor.FoldRegion[]",
        "com.intellij.openapi.editor.toolbar.floating.EditorFloatingToolbar\$EditorFloatingToolbarComponent",
        "com.intellij.openapi.extensions.Extensions.rootArea",
        "com.intellij.openapi.extensions.impl.ExtensionPointImpl",
        "com.intellij.openapi.extensions.impl.ExtensionPointImpl\$doAddChangeListener\$listenerAdapter\$1",
        "com.intellij.openapi.extensions.impl.InterfaceExtensionPoint",
        "com.intellij.openapi.externalSystem.service.execution.ExternalSystemRunnableState\$3",
        "com.intellij.openapi.progress.impl.BackgroundableProcessIndicator",
        "com.intellij.openapi.project.Project[]",
        "com.intellij.openapi.project.impl.ProjectImpl",
        "com.intellij.openapi.project.impl.ProjectManagerImpl",
        "com.intellij.openapi.projectRoots.impl.ProjectJdkImpl",
        "com.intellij.openapi.rd.LifetimeDisposableExKt",
        "com.intellij.openapi.updateSettings.impl.PluginUpdateDialog",
        "com.intellij.openapi.updateSettings.impl.PluginUpdateDialog\$1",
        "com.intellij.openapi.vcs.changes.ChangesViewManager",
        "com.intellij.openapi.vcs.changes.ChangesViewManager\$ChangesViewToolWindowPanel",
        "com.intellij.openapi.vcs.changes.ChangesViewManager\$ChangesViewToolWindowPanel\$1",
        "com.intellij.openapi.vcs.changes.ChangesViewManager\$ChangesViewToolWindowPanel\$3",
        "com.intellij.openapi.vcs.changes.ChangesViewManager\$ChangesViewToolWindowPanel.isOpenEditorDiffPreviewWithSingleClick",
        "com.intellij.openapi.vcs.changes.ChangesViewManager\$ChangesViewToolWindowPanel.isToolbarHorizontalSetting",
        "com.intellij.openapi.vcs.changes.ChangesViewPanel",
        "com.intellij.openapi.vfs.LocalFileSystem.ourInstance",
        "com.intellij.openapi.vfs.PlatformVirtualFileManager",
        "com.intellij.openapi.vfs.VirtualFileManager.ourInstance",
        "com.intellij.openapi.vfs.impl.VirtualFilePointerManagerImpl",
        "com.intellij.openapi.vfs.impl.local.LocalFileSystemImpl",
        "com.intellij.openapi.vfs.newvfs.ManagingFS.ourInstance",
        "com.intellij.openapi.vfs.newvfs.persistent.FSRecordsImpl",
        "com.intellij.openapi.vfs.newvfs.persistent.PersistentFSImpl",
        "com.intellij.openapi.wm.impl.IdeFrameImpl",
        "com.intellij.openapi.wm.impl.IdeProjectFrameHelper",
        "com.intellij.openapi.wm.impl.ProjectFrameHelper",
        "com.intellij.openapi.wm.impl.ProjectFrameHelper\$1",
        "com.intellij.openapi.wm.impl.ToolWindowImpl",
        "com.intellij.platform.instanceContainer.internal.DynamicInstanceHolder",
        "com.intellij.platform.instanceContainer.internal.InstanceContainerImpl",
        "com.intellij.platform.instanceContainer.internal.InstanceContainerState",
        "com.intellij.platform.instanceContainer.internal.StaticInstanceHolder",
        "com.intellij.platform.lvcs.impl.ui.ActivityView",
        "com.intellij.psi.PsiReference[]",
        "com.intellij.psi.ResolveResult[]",
        "com.intellij.psi.SingleRootFileViewProvider",
        "com.intellij.psi.impl.PsiCachedValueImpl\$Direct",
        "com.intellij.psi.impl.PsiCachedValueImpl\$Soft",
        "com.intellij.psi.impl.PsiParameterizedCachedValue\$Direct",
        "com.intellij.psi.impl.file.impl.ResolveScopeManagerImpl",
        "com.intellij.psi.impl.smartPointers.SelfElementInfo.ourFileDocManager",
        "com.intellij.psi.impl.smartPointers.SmartPsiElementPointerImpl",
        "com.intellij.psi.stubs.MaterialStubList",
        "com.intellij.psi.stubs.StubTree",
        "com.intellij.python.scientific.cells.PlyCellLinesListener",
        "com.intellij.python.scientific.cells.PyEditorCellManager",
        "com.intellij.serviceContainer.PluginServicesStore",
        "com.intellij.terminal.JBTerminalPanel",
        "com.intellij.terminal.TerminalExecutionConsole\$ConsoleTerminalWidget",
        "com.intellij.testFramework.LightVirtualFile",
        "com.intellij.toolWindow.InternalDecoratorImpl",
        "com.intellij.toolWindow.ToolWindowHeader\$1",
        "com.intellij.ui.EditorComboBoxEditor\$1",
        "com.intellij.ui.EditorTextField",
        "com.intellij.ui.content.impl.ContentImpl",
        "com.intellij.ui.content.impl.ContentManagerImpl",
        "com.intellij.ui.content.impl.ContentManagerImpl\$MyNonOpaquePanel",
        "com.intellij.ui.docking.impl.DockWindow",
        "com.intellij.ui.mac.touchbar.CtxDefault.ourConnection",
        "com.intellij.ui.mac.touchbar.CtxToolWindows.ourConnection",
        "com.intellij.ui.mac.touchbar.TouchbarSupport.ourConnection",
        "com.intellij.ui.tabs.TabInfo",
        "com.intellij.ui.tabs.impl.JBTabsImpl",
        "com.intellij.ui.tabs.impl.JBTabsImpl\$7",
        "com.intellij.ui.tabs.impl.JBTabsImpl\$7\$listener\$1",
        "com.intellij.ui.tabs.impl.JBTabsImpl\$addMouseMotionAwtListener\$listener\$1",
        "com.intellij.ui.tabs.impl.singleRow.SingleRowPassInfo",
        "com.intellij.ui.tree.AsyncTreeModel",
        "com.intellij.ui.tree.AsyncTreeModel\$Tree",
        "com.intellij.ui.tree.Reference",
        "com.intellij.ui.tree.StructureTreeModel\$FreshChildrenSet",
        "com.intellij.ui.tree.StructureTreeModel\$Node",
        "com.intellij.ui.treeStructure.CachingTreePath",
        "com.intellij.util.ui.accessibility.ScreenReader.PCS",
        "com.intellij.workspaceModel.core.fileIndex.impl.WorkspaceFileIndexDataImpl",
        "com.intellij.workspaceModel.core.fileIndex.impl.WorkspaceFileIndexImpl",
        "com.intellij.workspaceModel.core.fileIndex.impl.WorkspaceFileSetImpl",
        "com.intellij.workspaceModel.ide.impl.CachedValuesDisposer",
        "com.intellij.workspaceModel.ide.impl.legacyBridge.module.ModuleBridgeImpl",
        "com.intellij.workspaceModel.ide.impl.legacyBridge.module.roots.RootModelBridgeImpl",
        "com.intellij.xdebugger.impl.XDebugSessionImpl",
        "com.jetbrains.python.PythonPluginDisposable",
        "com.jetbrains.python.psi.impl.PyBuiltinCache",
        "com.jetbrains.python.psi.impl.PyCallExpressionImpl",
        "com.jetbrains.python.psi.impl.PyClassImpl",
        "com.jetbrains.python.psi.impl.PyReferenceExpressionImpl",
        "com.jetbrains.python.psi.impl.PyStatementListImpl",
        "com.jetbrains.python.psi.impl.references.PyReferenceImp",
        "com.jetbrains.python.psi.impl.references.PyReferenceImpl",
        "com.jetbrains.python.psi.resolve.PyResolveContext",
        "com.jetbrains.python.psi.resolve.PythonSdkPathCache",
        "com.jetbrains.python.psi.types.PyClassTypeImpl",
        "com.jetbrains.rd.util.AtomicReference",
        "com.jetbrains.rd.util.lifetime.LifetimeDefinition",
        "com.jetbrains.rd.util.reactive.Signal",
        "com.jetbrains.rdclient.client.FrontendAppSessionImpl",
        "com.jetbrains.rdclient.client.FrontendProjectSessionImpl",
        "com.jetbrains.rdserver.completion.BackendLookupManagerImpl\$BackendLookupImpl",
        "com.jetbrains.rdserver.toolWindow.BackendServerToolWindowManager",
        "com.jetbrains.rider.projectView.indexing.RiderModuleRootData",
        "com.jetbrains.rider.projectView.workspace.WorkspaceModelEvents",
        "com.jetbrains.rider.settings.perApp.RiderPerAppSettingsRefresher\$subscribeForFocus\$focusListener\$1",
        "com.mallowigi.idea.projectframe.MTMacTabs",
        "com.mallowigi.idea.projectframe.MTMacTabs.instance\$delegate",
        "com.mallowigi.idea.tabs.MTTabsPainterPatcherComponent\$initComponent\$2\$2",
        "com.markskelton.OneDarkThemeManager.messageBus",
        "com.microsoft.azure.toolkit.intellij.connector.dotazure.AzureModule.modules",
        "de.halirutan.keypromoterx.SnoozeNotifier.messageBus",
        "org.intellij.images.editor.impl.ImageEditorImpl",
        "org.intellij.images.editor.impl.ImageEditorImpl\$1",
        "org.intellij.images.editor.impl.ImageEditorUI",
        "org.jetbrains.idea.maven.execution.MavenRunConfiguration\$MavenCommandLineState\$1",
        "org.jetbrains.plugins.terminal.ShellTerminalWidget",
        "org.rust.openapiext.RsPluginDisposable",
        "sun.java2d.Disposer.records",

        "org.jetbrains.kotlin.idea.project.ModulePlatformCache",
        "com.intellij.openapi.extensions.impl.ExtensionsAreaImpl",
        "com.intellij.psi.impl.PsiParameterizedCachedValue\$Soft",

        "com.jetbrains.rdserver.daemon.RdServerEditorTracker",
        "com.intellij.psi.util.CachedValuesManager\$NonPhysicalPsiHandlerProvider",
        "com.intellij.openapi.wm.impl.ProjectFrameHelper\$2",
        "com.intellij.notification.impl.ApplicationNotificationsModel.projectToModel",
        "com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager",
        "com.intellij.openapi.actionSystem.impl.ActionToolbarImplKt.ourToolbars",
        "com.intellij.platform.impl.toolkit.IdeMouseInfoPeer.lastComponentUnderCursor",
        "org.intellij.images.ui.ImageComponent",
        "org.intellij.images.ui.ImageComponent\$ImageDocumentImpl",
        "org.intellij.images.vfs.IfsUtil",
        "com.intellij.ide.IdeEventQueue._dispatchEvent",

        "fleet.multiplatform.shims.MultiplatformConcurrentHashMap",
        "com.intellij.xdebugger.impl.rpc.models.SessionDataModel",

        "org.jetbrains.jewel.bridge.JewelComposePanelWrapperKt",
        "org.jetbrains.concurrency.AsyncPromise",

        // Vim
        "com.maddyhome.idea.vim.ui.ReloadFloatingToolbar",
        "com.intellij.ide.IdeKeyboardFocusManager",
        "com.intellij.openapi.extensions.Extensions.staticRootArea",
        "byte[]",
        "com.intellij.execution.runners.ExecutionEnvironment",
        "com.intellij.workspaceModel.ide.impl.legacyBridge.project.ProjectRootManagerBridge",
        "com.intellij.openapi.client.ClientSessionsManager",

        "com.intellij.openapi.wm.impl.WindowedDecorator",
        "com.intellij.openapi.ui.FrameWrapper"
    )
}
