package org.eclipse.rtsc.project.ui.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.internal.services.AProjectModificationService;
import com.ti.common.project.core.internal.services.IProjectModificationCommand;
import com.ti.common.project.core.internal.services.ProjectServiceFactory;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.ByteArrayInputStream;
import java.util.*;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.*;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.rtsc.builddefinitions.xdc.initializer.XDCInitializerCommand;
import org.eclipse.rtsc.builddefinitions.xdc.services.XDCProjectModificationCommandExtension;
import org.eclipse.rtsc.xdctools.buildDefinitions.DSPBIOS.util.DSPBIOSManagedBuildCoreUtils;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.util.XDCManagedBuildCoreUtils;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.*;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Configure Peripherals, Upgrade RTSC product versions, conversion on added files, the .cfg editor choice, the import check. */
public class ProjectCommandsTest {
    static final String PERIPHERALS = "org.eclipse.rtsc.project.ui.configurePeripherals";
    static final String UPGRADE = "org.eclipse.rtsc.project.ui.upgradeRTSCProductVersions";
    static final String CFG_EDITOR = "org.eclipse.rtsc.xdctools.cfgEditor";
    static final String XDC_NATURE = "org.eclipse.rtsc.xdctools.buildDefinitions.XDC.xdcNature";
    static final String GRACE = "com.ti.sdo.grace", SYSBIOS = "com.ti.rtsc.SYSBIOS";

    final IWorkspace ws = ResourcesPlugin.getWorkspace();
    final Display display = Display.getCurrent();
    final List<IProject> projects = new ArrayList<>();
    /** Texts of the dialogs answered, and the answers still to give (a button label or an action on the shell). */
    final List<String> dialogs = new ArrayList<>();
    final Deque<Object> answers = new ArrayDeque<>();
    final Set<Shell> handled = new HashSet<>();
    boolean answering, autoBuild, automatedMode;
    final List<IStatus> errors = new ArrayList<>();
    final ILogListener logListener = (status, plugin) -> {
        if (status.getSeverity() == IStatus.ERROR)
            errors.add(status);
    };

    @BeforeEach
    void setUp() throws CoreException {
        spinWhile(() -> Job.getJobManager().find("earlyStartup").length > 0); // the startup participants have run
        IWorkspaceDescription d = ws.getDescription();
        autoBuild = d.isAutoBuilding();
        d.setAutoBuilding(false); // builds happen when the test asks
        ws.setDescription(d);
        automatedMode = ErrorDialog.AUTOMATED_MODE;
        ErrorDialog.AUTOMATED_MODE = false; // show error dialogs, to be answered
        Platform.addLogListener(logListener);
        answering = true;
        display.timerExec(100, this::tick);
    }

    @AfterEach
    void tearDown() throws CoreException {
        answering = false;
        ErrorDialog.AUTOMATED_MODE = automatedMode;
        Platform.removeLogListener(logListener);
        page().closeAllEditors(false);
        for (IProject p : projects)
            p.delete(true, true, null);
        IWorkspaceDescription d = ws.getDescription();
        d.setAutoBuilding(autoBuild);
        ws.setDescription(d);
    }

    @Test
    public void upgradeEnablement() throws Exception {
        IProject a = project("upA", "3.25.06.96"), b = project("upB", "3.30.01.25"), plain = project("upC", null);
        IProject closed = project("upD", "3.25.06.96");
        closed.close(null);
        AbstractHandler c = handler(UPGRADE);
        assertTrue(enabled(c, new StructuredSelection(new Object[] { a, b })));
        assertFalse(enabled(c, (ISelection) () -> false), "not a structured selection");
        assertFalse(enabled(c, StructuredSelection.EMPTY), "empty");
        assertFalse(enabled(c, new StructuredSelection(new Object[] { a, "text" })), "not adaptable");
        assertFalse(enabled(c, new StructuredSelection(closed)), "closed");
        assertFalse(enabled(c, new StructuredSelection(new Object[] { a, plain })), "one without XDCtools");
    }

    @Test
    public void configurePeripheralsEnablement() throws Exception {
        IProject eclipseOnly = ws.getRoot().getProject("cpA");
        projects.add(eclipseOnly);
        eclipseOnly.create(null);
        eclipseOnly.open(null);
        IProject noConfiguration = ws.getRoot().getProject("cpB");
        projects.add(noConfiguration);
        noConfiguration.create(null);
        noConfiguration.open(null);
        ManagedBuildManager.createBuildInfo(noConfiguration);
        IProject grace = project("cpC", "3.30.01.25", GRACE + ":1.10.00.17"), other = project("cpD", "3.30.01.25");
        IProject closed = project("cpE", "3.30.01.25", GRACE + ":1.10.00.17");
        closed.close(null);
        AbstractHandler c = handler(PERIPHERALS);
        assertTrue(enabled(c, new StructuredSelection(grace)));
        assertFalse(enabled(c, (ISelection) () -> false), "not a structured selection");
        assertFalse(enabled(c, StructuredSelection.EMPTY), "empty");
        assertFalse(enabled(c, new StructuredSelection(new Object[] { "text", grace })), "not adaptable");
        assertFalse(enabled(c, new StructuredSelection(closed)), "closed");
        assertFalse(enabled(c, new StructuredSelection(eclipseOnly)), "not a project of the IDE");
        assertFalse(enabled(c, new StructuredSelection(noConfiguration)), "no configuration");
        assertTrue(enabled(c, new StructuredSelection(other)), "the Grace template applies");
        RTSCProductDiscoveryManager.INSTANCE.setDiscoveryPath(List.of(new Path(System.getProperty("rtsc.discoveryPath")).append("xdctools_3_30_01_25")));
        try {
            assertFalse(enabled(c, new StructuredSelection(other)), "no Grace template");
        } finally {
            InstanceScope.INSTANCE.getNode("org.eclipse.rtsc.project.core").remove("discoveryPath");
            RTSCProductDiscoveryManager.INSTANCE.rediscover();
        }
    }

    @Test
    public void configurePeripheralsOpensScriptOrEnablesGrace() throws Exception {
        IProject grace = project("cpGrace", "3.30.01.25", GRACE + ":1.10.00.17");
        file(grace, "src/app.cfg");
        execute(PERIPHERALS, grace);
        assertEquals(grace.getFile("src/app.cfg"), page().getActiveEditor().getEditorInput().getAdapter(IFile.class));
        assertEquals(List.of(), dialogs, "no question when Grace is enabled");
        page().closeAllEditors(false);

        IProject p = project("cpPlain", "3.25.06.96", SYSBIOS + ":6.35.04.50");
        answers.add(IDialogConstants.NO_LABEL);
        execute(PERIPHERALS, p);
        assertFalse(p.getFile("main.cfg").exists(), "declined");
        assertNull(XDCManagedBuildCoreUtils.getProduct(GRACE, active(p)));
        assertNull(page().getActiveEditor());

        answers.add(IDialogConstants.YES_LABEL);
        execute(PERIPHERALS, p);
        assertEquals(2, dialogs.size(), () -> "" + dialogs);
        assertTrue(dialogs.get(1).contains("cpPlain"), dialogs.get(1));
        assertTrue(p.getFile("main.cfg").exists());
        assertEquals(Version.parse("1.10.00.17"), XDCManagedBuildCoreUtils.getProduct(GRACE, active(p)).version);
        assertEquals(Version.parse("3.30.01.25"), XDCManagedBuildCoreUtils.getXDCToolVersion(active(p)));
        IEditorPart editor = page().getActiveEditor();
        assertEquals(p.getFile("main.cfg"), editor.getEditorInput().getAdapter(IFile.class));
        assertEquals(CFG_EDITOR, editor.getEditorSite().getId(), "the template's project setting picks the configuration editor");
    }

    @Test
    public void upgradeMigratesConfigurations() throws Exception {
        IProject p = project("upgrade", "3.25.06.96", SYSBIOS + ":6.35.04.50");
        IConfiguration debug = active(p), release = addConfiguration(p, "Release");
        CTIProjectCoreUtils.getBuildInfo(p).setDefaultConfiguration(release);
        ManagedBuildManager.saveBuildInfo(p, true);

        upgrade(p, "3.30.01.25", false, false); // active configuration only
        reopen(p);
        assertEquals("Release", active(p).getName(), "the active configuration stays active");
        assertSettings(active(p), "3.30.01.25", "6.37.00.20");
        assertNull(XDCManagedBuildCoreUtils.getProduct(GRACE, active(p)), "no product type the configuration lacks");
        assertSettings(configuration(p, "Debug"), "3.25.06.96", "6.35.04.50");

        upgrade(p, "3.25.06.96", false, true); // all, no downgrade
        assertSettings(configuration(p, "Release"), "3.30.01.25", "6.37.00.20");
        assertSettings(configuration(p, "Debug"), "3.25.06.96", "6.37.00.20");

        upgrade(p, "3.25.06.96", true, true); // all, downgrade allowed
        reopen(p);
        assertSettings(configuration(p, "Release"), "3.25.06.96", "6.37.00.20");
        assertEquals(2, CTIProjectCoreUtils.getManagedProject(p).getConfigurations().length, "the temporary clones are gone");
        assertEquals(3, dialogs.size());
    }

    @Test
    public void conversionInXDCProject() throws Exception {
        IProject p = project("xdcProject", "3.30.01.25");
        addConfiguration(p, "Release");
        IProjectDescription d = p.getDescription();
        d.setNatureIds(new String[] { XDC_NATURE });
        p.setDescription(d, null);
        file(p, "a.cfg");
        file(p, "sub/c.cfg");
        build();
        file(p, "b.cfg");
        file(p, "x.tcf");
        file(p, "src/config.bld");
        build();
        reopen(p);
        for (IConfiguration c : CTIProjectCoreUtils.getManagedProject(p).getConfigurations()) {
            assertTrue(CTIProjectCoreUtils.isExcludedFromBuild(p.getFile("a.cfg"), c), c.getName());
            assertFalse(CTIProjectCoreUtils.isExcludedFromBuild(p.getFile("b.cfg"), c));
            assertFalse(CTIProjectCoreUtils.isExcludedFromBuild(p.getFile("sub/c.cfg"), c), "files in sub-folders stay");
            assertTrue(option(c, XDCManagedBuildCoreUtils.OPTION__READ_TCF).getBooleanValue());
            assertEquals("${PROJECT_ROOT}/src/config.bld", option(c, XDCManagedBuildCoreUtils.OPTION__BUILD_CONFIGURATION_FILE).getStringValue());
        }

        // generated and excluded files are ignored
        for (IConfiguration c : CTIProjectCoreUtils.getManagedProject(p).getConfigurations())
            CTIProjectCoreUtils.excludeFromBuild(p.getFile("a.cfg"), c, false);
        CTIProjectCoreUtils.excludeFromBuild(p.getFile("ex.cfg"), active(p), true);
        file(p, "Debug/gen.cfg");
        file(p, "ex.cfg");
        build();
        for (IConfiguration c : CTIProjectCoreUtils.getManagedProject(p).getConfigurations())
            assertFalse(CTIProjectCoreUtils.isExcludedFromBuild(p.getFile("a.cfg"), c), c.getName());
        assertEquals(List.of(), dialogs);
        build(); // nothing changed
        assertEquals(List.of(), errors);
    }

    @Test
    public void conversionToRTSCAndDSPBIOS() throws Exception {
        IProject p = project("plain", null);
        IConfiguration debug = active(p), release = addConfiguration(p, "Release");
        CommonProjectCorePlugin.getDefault().getConfigurationInitializer(release).initializeFromExisting(null, false,
                XDCInitializerCommand.createArguments(Version.parse("3.25.06.96"), null, null, null, null, null, null, null, null, false));
        build();
        answers.add(IDialogConstants.NO_LABEL);
        file(p, "app.cfg");
        build();
        assertEquals(1, dialogs.size(), () -> "" + dialogs);
        assertTrue(dialogs.get(0).contains("app.cfg"), dialogs.get(0));
        assertNull(XDCManagedBuildCoreUtils.getXDCToolVersion(debug), "declined");

        answers.add(IDialogConstants.YES_LABEL);
        file(p, "app2.cfg");
        build();
        reopen(p);
        debug = configuration(p, "Debug");
        assertEquals(Version.parse("3.30.01.25"), XDCManagedBuildCoreUtils.getXDCToolVersion(debug));
        assertEquals(Version.parse("6.37.00.20"), XDCManagedBuildCoreUtils.getProduct(SYSBIOS, debug).version);
        assertEquals(Version.parse("1.10.00.17"), XDCManagedBuildCoreUtils.getProduct(GRACE, debug).version);
        assertEquals("debug", XDCManagedBuildCoreUtils.getRTSCBuildProfile(debug));
        release = configuration(p, "Release");
        assertEquals(Version.parse("3.25.06.96"), XDCManagedBuildCoreUtils.getXDCToolVersion(release), "already had XDCtools");
        assertNull(XDCManagedBuildCoreUtils.getProduct(SYSBIOS, release));

        answers.add(IDialogConstants.YES_LABEL);
        file(p, "hello.tcf");
        build();
        for (IConfiguration c : CTIProjectCoreUtils.getManagedProject(p).getConfigurations())
            assertEquals(Version.parse("5.42.01.09"), DSPBIOSManagedBuildCoreUtils.getDSPBIOSVersion(c), c.getName());
        assertEquals(3, dialogs.size(), () -> "" + dialogs);
    }

    @Test
    public void cfgEditorChoice() throws Exception {
        IProject p = project("editor", "3.30.01.25");
        IFile cfg = file(p, "app.cfg"), txt = file(p, "notes.txt");
        assertNotEquals(CFG_EDITOR, editorId(cfg), "neither setting nor product");
        CTIProjectCoreUtils.setProducts(active(p), List.of(new ProductReference("com.devkits", Version.parse("1.00.00"))));
        assertEquals(CFG_EDITOR, editorId(cfg), "the active configuration has the product");
        setUseXGCONFEditor(p, "false");
        assertNotEquals(CFG_EDITOR, editorId(cfg), "the project setting wins");
        setUseXGCONFEditor(p, "true");
        assertNotEquals(CFG_EDITOR, editorId(txt));
        IDE.openEditor(page(), cfg);
        assertEquals(CFG_EDITOR, page().getActiveEditor().getEditorSite().getId());
        page().closeAllEditors(false);
        IDE.setDefaultEditor(cfg, "org.eclipse.ui.DefaultTextEditor");
        assertEquals("org.eclipse.ui.DefaultTextEditor", editorId(cfg), "a stored choice stands");
    }

    @Test
    public void importWarnsAboutUnknownProducts() throws Exception {
        IProject known = project("importKnown", "3.30.01.25", SYSBIOS + ":6.37.00.20");
        IProject unknown = project("importUnknown", "3.30.01.25", SYSBIOS + ":6.37.00.20", "com.acme.a:1.0", "com.acme.b:2.0");
        for (IProject p : List.of(known, unknown)) {
            p.delete(false, true, null);
            p.create(null);
            p.open(null);
        }
        spinWhile(() -> dialogs.isEmpty());
        spinWhile(() -> true, 1000);
        assertEquals(1, dialogs.size(), () -> "" + dialogs);
        String text = dialogs.get(0);
        assertTrue(text.contains("\"com.acme.a\" used by project \"importUnknown\"") && text.contains("com.acme.b"), text);
        assertFalse(text.contains(SYSBIOS), text);
    }

    // ---- helpers

    IProject project(String name, String xdcVersion, String... products) throws CoreException {
        IProject p = ws.getRoot().getProject(name);
        projects.add(p);
        AProjectModificationService service = ProjectServiceFactory.INSTANCE.getProjectModificationService();
        IProjectModificationCommand cmd = service.createCommand(p);
        Set<ProductReference> refs = new LinkedHashSet<>();
        for (String s : products)
            refs.add(new ProductReference(s.split(":")[0], Version.parse(s.split(":")[1])));
        cmd.setProducts(refs);
        if (xdcVersion != null) {
            XDCProjectModificationCommandExtension ext = new XDCProjectModificationCommandExtension(cmd);
            ext.xdcVersion = Version.parse(xdcVersion);
            cmd.addExtension(ext);
        }
        CommonServiceCallback callback = new CommonServiceCallback();
        service.run(cmd, callback, null);
        assertEquals(List.of(), callback.issues);
        return p;
    }

    static IConfiguration addConfiguration(IProject p, String name) {
        IConfiguration c = CTIProjectCoreUtils.getManagedProject(p).createConfigurationClone(active(p), "test." + name);
        c.setName(name);
        ManagedBuildManager.saveBuildInfo(p, true);
        return c;
    }

    static IConfiguration active(IProject p) {
        return CTIProjectCoreUtils.getActiveBuildConfiguration(p);
    }

    static IConfiguration configuration(IProject p, String name) {
        for (IConfiguration c : CTIProjectCoreUtils.getManagedProject(p).getConfigurations())
            if (c.getName().equals(name))
                return c;
        throw new AssertionError(name);
    }

    static IOption option(IConfiguration c, String id) {
        return XDCManagedBuildCoreUtils.getXDCTool(c).getOptionBySuperClassId(id);
    }

    static void assertSettings(IConfiguration c, String xdc, String sysbios) {
        assertEquals(Version.parse(xdc), XDCManagedBuildCoreUtils.getXDCToolVersion(c, false), c.getName());
        assertEquals(Version.parse(sysbios), XDCManagedBuildCoreUtils.getProduct(SYSBIOS, c).version, c.getName());
    }

    static void reopen(IProject p) throws CoreException {
        p.close(null);
        p.open(null);
    }

    static IFile file(IProject p, String path) throws CoreException {
        IFile f = p.getFile(path);
        for (IContainer c = f.getParent(); !c.exists(); c = c.getParent())
            ((IFolder) c).create(true, true, null); // one level is enough here
        f.create(new ByteArrayInputStream(new byte[0]), true, null);
        return f;
    }

    void build() throws CoreException {
        ws.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
    }

    static void setUseXGCONFEditor(IProject p, String value) {
        CTIProjectCoreUtils.getProjectSettingsManager().setTemplateProperties(p, Map.of("rtsc.useXGCONFEditor", value));
    }

    static String editorId(IFile f) throws Exception {
        return IDE.getEditorDescriptor(f, true, false).getId();
    }

    static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    static Command command(String id) {
        return PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(id);
    }

    /** A new instance of the handler registered for the command. */
    static AbstractHandler handler(String commandId) throws CoreException {
        for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.handlers"))
            if (commandId.equals(e.getAttribute("commandId")))
                return (AbstractHandler) e.createExecutableExtension("class");
        throw new AssertionError(commandId);
    }

    static IEvaluationContext context(ISelection selection) {
        IEvaluationContext context = new EvaluationContext(null, selection);
        context.addVariable("selection", selection);
        return context;
    }

    static boolean enabled(AbstractHandler h, ISelection selection) {
        h.setEnabled(context(selection));
        return h.isEnabled();
    }

    static void execute(String id, IProject p) throws Exception {
        PlatformUI.getWorkbench().getService(IHandlerService.class)
                .executeCommandInContext(new ParameterizedCommand(command(id), null), null, context(new StructuredSelection(p)));
    }

    /** Runs Upgrade RTSC Product Versions on the project with the XDCtools version chosen and OK pressed. */
    void upgrade(IProject p, String xdc, boolean allowDowngrade, boolean all) throws Exception {
        answers.add((Consumer<Shell>) s -> {
            Combo combo = find(s, Combo.class, null);
            combo.select(combo.indexOf(Version.parse(xdc).toString()));
            find(s, Button.class, "Allow versions to be downgraded").setSelection(allowDowngrade);
            find(s, Button.class, "Apply to the active").setSelection(!all);
            find(s, Button.class, "Apply to all").setSelection(all);
            press(s, IDialogConstants.OK_LABEL);
        });
        execute(UPGRADE, p);
    }

    /** Answers the next modal dialog that is not a progress dialog. */
    @SuppressWarnings("unchecked")
    void tick() {
        if (!answering)
            return;
        for (Shell s : display.getShells()) {
            if (s.isDisposed() || !s.isVisible() || handled.contains(s) || !(s.getData() instanceof Dialog)
                    || s.getData() instanceof ProgressMonitorDialog)
                continue;
            handled.add(s);
            Button details = find(s, Button.class, IDialogConstants.SHOW_DETAILS_LABEL);
            if (details != null)
                details.notifyListeners(SWT_SELECTION, new Event());
            StringBuilder text = new StringBuilder(s.getText());
            collect(s, text);
            dialogs.add(text.toString());
            Object answer = answers.poll();
            if (answer instanceof Consumer)
                ((Consumer<Shell>) answer).accept(s);
            else
                press(s, answer != null ? (String) answer : IDialogConstants.OK_LABEL);
            break;
        }
        display.timerExec(100, this::tick);
    }

    static final int SWT_SELECTION = org.eclipse.swt.SWT.Selection;

    static void press(Shell s, String label) {
        Button b = find(s, Button.class, label);
        if (b == null) {
            s.close();
            return;
        }
        b.notifyListeners(SWT_SELECTION, new Event());
    }

    static void collect(Composite c, StringBuilder text) {
        for (Control child : c.getChildren()) {
            if (child instanceof Label)
                text.append('\n').append(((Label) child).getText());
            else if (child instanceof org.eclipse.swt.widgets.List)
                text.append('\n').append(String.join("\n", ((org.eclipse.swt.widgets.List) child).getItems()));
            else if (child instanceof Composite)
                collect((Composite) child, text);
        }
    }

    static <T extends Control> T find(Composite c, Class<T> type, String textStart) {
        for (Control child : c.getChildren()) {
            if (type.isInstance(child) && (textStart == null || ((Button) child).getText().startsWith(textStart)))
                return type.cast(child);
            if (child instanceof Composite) {
                T found = find((Composite) child, type, textStart);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    void spinWhile(java.util.function.BooleanSupplier condition) {
        spinWhile(condition, 20000);
    }

    void spinWhile(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (condition.getAsBoolean() && System.currentTimeMillis() < end)
            if (!display.readAndDispatch()) {
                display.timerExec(20, () -> { });
                display.sleep();
            }
    }
}
