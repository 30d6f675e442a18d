/*
 * Tests for the RTSC project commands, the conversion of files added to projects, the choice of
 * editor for .cfg files and the warning on import, all run on the workbench UI thread. Projects
 * are built through the project modification service, and handlers are either tested for
 * enablement or run with a selection passed in. Builds are driven by hand, because autobuild is
 * turned off once for the whole class and restored after it. A timer-driven tick checks the open
 * shells every 100 ms, records each new JFace dialog's text in dialogs and answers it from the
 * answers queue. settle and spinWhile keep the event loop running, so the build events and those
 * dialogs still arrive while a test waits.
 */
package org.eclipse.rtsc.project.ui.tests;

import static org.junit.jupiter.api.Assertions.*;
import static org.eclipse.rtsc.xdctools.buildDefinitions.XDC.util.XDCManagedBuildCoreUtils.*;
import static com.ti.common.project.core.util.CTIProjectCoreUtils.*;
import static org.eclipse.rtsc.xdctools.buildDefinitions.DSPBIOS.util.DSPBIOSManagedBuildCoreUtils.*;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.services.*;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.services.CommonServiceCallback;

import java.io.ByteArrayInputStream;
import java.util.*;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.cdt.managedbuilder.core.*;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.*;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.*;
import org.eclipse.jface.viewers.*;
import org.eclipse.rtsc.builddefinitions.xdc.services.XDCProjectModificationCommandExtension;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.*;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.*;

/** Project commands (handlers), conversion on added files, the .cfg editor choice, the import check. */
public class ProjectCommandsTest {
    static final String PERIPHERALS = "org.eclipse.rtsc.project.ui.configurePeripherals";
    static final String UPGRADE = "org.eclipse.rtsc.project.ui.upgradeRTSCProductVersions";
    static final String CFG_EDITOR = "org.eclipse.rtsc.xdctools.cfgEditor";
    static final String XDC_NATURE = "org.eclipse.rtsc.xdctools.buildDefinitions.XDC.xdcNature", TEXT_EDITOR = "org.eclipse.ui.DefaultTextEditor";
    /**
     * Products are written as "id:version", which project splits at the colon; GRACE_1, for
     * example, gives id com.ti.sdo.grace and version 1.10.00.17.
     */
    static final String GRACE = "com.ti.sdo.grace", KERNEL = "rtsc.samples.kernel", X25 = "3.25.06.96", X30 = "3.30.01.25", GRACE_1 = GRACE + ":1.10.00.17", S37 = "6.37.00.20";

    final IWorkspace ws = ResourcesPlugin.getWorkspace();
    /**
     * Display.getCurrent is null off the UI thread, so these tests must run on it.
     */
    final Display display = Display.getCurrent();
    /**
     * Every project a test makes is recorded here so tearDown deletes it, even when the test
     * fails.
     */
    final List<IProject> projects = new ArrayList<>();
    /** Texts of the dialogs answered; answers still to give (button labels or actions on the shell). */
    final List<String> dialogs = new ArrayList<>();
    /**
     * tick polls from the head, so answers must be queued in the order their dialogs appear; an
     * entry is either a button label or a Consumer<Shell>, and an empty queue means OK.
     */
    final Deque<Object> answers = new ArrayDeque<>();
    /**
     * A shell is recorded once, so a dialog still open at the next tick is not answered a second
     * time.
     */
    final Set<Shell> handled = new HashSet<>();
    /**
     * answering gates tick: once it is false, tick returns without rescheduling itself and the
     * loop stops.
     */
    boolean answering, automatedMode;
    /**
     * Static and null until the first setUp, so only the workspace's original autobuild state is
     * captured and later restored.
     */
    static Boolean autoBuildBefore;
    static final String YES = IDialogConstants.YES_LABEL, NO = IDialogConstants.NO_LABEL, OK = IDialogConstants.OK_LABEL;

    @BeforeEach
    void setUp() throws CoreException {
        spinWhile(() -> Job.getJobManager().find("earlyStartup").length > 0, 20000); // startup participants ran
        if (autoBuildBefore == null)
            autoBuildBefore = autoBuild(false); // tests build, for the whole class
        spinWhile(() -> Job.getJobManager().find(ResourcesPlugin.FAMILY_AUTO_BUILD).length > 0, 20000); // no build pending
        // The flag is saved and cleared so that error dialogs really open and reach tick; tearDown
        // puts the saved value back.
        automatedMode = ErrorDialog.AUTOMATED_MODE;
        ErrorDialog.AUTOMATED_MODE = false;
        answering = true;
        // Starts the answering loop; from here on tick schedules itself.
        display.timerExec(100, this::tick);
    }

    @AfterEach
    void tearDown() throws CoreException {
        // Editors are closed without saving before their projects are deleted.
        page().closeAllEditors(false);
        for (IProject p : projects)
            p.delete(true, true, null);
        // Events from the deletions are let through while answering is still true, so any dialog
        // they raise is still handled.
        settle();
        answering = false;
        ErrorDialog.AUTOMATED_MODE = automatedMode;
    }

    @AfterAll
    static void restoreAutoBuild() throws CoreException {
        IWorkspaceDescription d = ResourcesPlugin.getWorkspace().getDescription();
        d.setAutoBuilding(autoBuildBefore);
        ResourcesPlugin.getWorkspace().setDescription(d);
    }

    @Test
    public void handlersEnablement() throws Exception {
        IProject eclipse = ws.getRoot().getProject("eA"), noCfg = ws.getRoot().getProject("eB");
        for (IProject p : List.of(eclipse, noCfg)) {
            projects.add(p);
            p.create(null);
            p.open(null);
        }
        // Build info without any configuration, which gives the "no configuration" case below.
        ManagedBuildManager.createBuildInfo(noCfg);
        IProject a = project("eC", X25), grace = project("eD", X30, GRACE_1);
        IProject plain = project("eE", null), closed = project("eF", X30, GRACE_1);
        closed.close(null);
        for (AbstractHandler c : List.of(handler(UPGRADE), handler(PERIPHERALS))) {
            assertTrue(enabled(c, grace));
            // The lambda implements ISelection through its single isEmpty method, so the selection
            // is not a structured one.
            c.setEnabled(context(() -> false));
            assertFalse(c.isEnabled(), "not structured");
            assertFalse(enabled(c), "empty");
            // A String element cannot adapt to a project, so a selection that mixes it with a
            // valid project still disables the handler.
            assertFalse(enabled(c, "text", grace), "not adaptable");
            assertFalse(enabled(c, closed), "closed");
            assertFalse(enabled(c, noCfg), "no configuration");
        }
        AbstractHandler c = handler(UPGRADE);
        assertTrue(enabled(c, a, grace));
        // Upgrading needs every selected project to have XDCtools: a single plain project disables
        // it.
        assertFalse(enabled(c, a, plain), "one without XDCtools");
        c = handler(PERIPHERALS);
        assertFalse(enabled(c, eclipse), "not a project of the IDE");
        assertTrue(enabled(c, a), "the Grace template applies");
        // Discovery is narrowed to one XDCtools installation, in which the Grace template is not
        // found.
        RTSCProductDiscoveryManager.INSTANCE.setDiscoveryPath(List.of(new Path(System.getProperty("rtsc.discoveryPath")).append("xdctools_3_30_01_25")));
        try {
            assertFalse(enabled(c, a), "no Grace template");
        } finally {
            // Clears the discoveryPath preference and rediscovers, so later tests see the full set
            // of products again.
            InstanceScope.INSTANCE.getNode("org.eclipse.rtsc.project.core").remove("discoveryPath");
            RTSCProductDiscoveryManager.INSTANCE.rediscover();
        }
    }

    @Test
    public void configurePeripheralsOpensScriptOrEnablesGrace() throws Exception {
        IProject grace = project("cpGrace", X30, GRACE_1);
        file(grace, "src/app.cfg");
        dialogs.clear(); // the conversion monitor's question about the added script is not the subject here
        execute(PERIPHERALS, grace);
        assertEquals(grace.getFile("src/app.cfg"), editorFile());
        // The project already has Grace, so the handler opens the script without asking anything.
        assertTrue(dialogs.isEmpty(), "Grace is enabled");
        page().closeAllEditors(false);

        IProject p = project("cpPlain", X25, KERNEL + ":6.35.04.50");
        answers.add(NO);
        execute(PERIPHERALS, p);
        assertFalse(p.getFile("main.cfg").exists(), "declined");
        assertNull(getProduct(GRACE, active(p)));
        assertNull(page().getActiveEditor());

        answers.add(YES);
        answers.add(NO); // the conversion monitor then asks about the added main.cfg
        execute(PERIPHERALS, p);
        settle();
        // dialogs[0] is the first run's declined question, [1] the accepted question naming the
        // project, and [2] the conversion monitor asking about main.cfg.
        assertEquals(3, dialogs.size(), dialogs::toString);
        assertTrue(dialogs.get(1).contains("cpPlain"), dialogs.get(1));
        assertTrue(dialogs.get(2).contains("main.cfg"), dialogs.get(2));
        assertTrue(p.getFile("main.cfg").exists());
        assertEquals(v("1.10.00.17"), getProduct(GRACE, active(p)).version);
        assertEquals(v(X30), getXDCToolVersion(active(p)));
        assertEquals(p.getFile("main.cfg"), editorFile());
        assertEquals(CFG_EDITOR, page().getActiveEditor().getEditorSite().getId(), "by the template's setting");
    }

    @Test
    public void upgradeMigratesConfigurations() throws Exception {
        IProject p = project("upgrade", X25, KERNEL + ":6.35.04.50");
        // The Release clone becomes the default, so the first upgrade changes only Release.
        getBuildInfo(p).setDefaultConfiguration(addConfiguration(p, "Release"));
        ManagedBuildManager.saveBuildInfo(p, true);

        upgrade(p, X30, false, false); // active configuration only
        // The upgrade dialog's text as tick collected it, including the items of its combo, lists
        // and tables.
        String offered = dialogs.get(0);
        assertTrue(offered.contains("Grace") && offered.contains("RTSC Kernel") && !offered.contains("DSP/BIOS"), offered);
        assertTrue(offered.contains(v(X25).toString()), offered);
        reopen(p);
        assertEquals("Release", active(p).getName(), "stays active");
        assertSettings(active(p), X30, S37);
        assertNull(getProduct(GRACE, active(p)), "no type it lacks");
        // Debug is not active, so the first upgrade leaves it untouched.
        assertSettings(configuration(p, "Debug"), X25, "6.35.04.50");

        // Without downgrades, Release keeps X30 while both configurations get kernel S37.
        upgrade(p, X25, false, true); // all, no downgrade
        assertSettings(configuration(p, "Release"), X30, S37);
        assertSettings(configuration(p, "Debug"), X25, S37);

        // With downgrades allowed, Release goes back to X25.
        upgrade(p, X25, true, true); // all, downgrade allowed
        reopen(p);
        assertSettings(configuration(p, "Release"), X25, S37);
        assertEquals(2, configurations(p).length, "clones gone");
        // One dialog for each of the three upgrade calls and no others.
        assertEquals(3, dialogs.size());
    }

    @Test
    public void conversionInXDCProject() throws Exception {
        IProject p = project("xdcProject", X30);
        addConfiguration(p, "Release");
        IProjectDescription d = p.getDescription();
        // The project is left with the XDC nature only.
        d.setNatureIds(new String[] { XDC_NATURE });
        p.setDescription(d, null);
        file(p, "a.cfg", "sub/c.cfg");
        // a.cfg and sub/c.cfg reach the conversion in one build, and b.cfg, x.tcf and config.bld
        // in the next.
        build();
        file(p, "b.cfg", "x.tcf", "src/config.bld");
        build();
        reopen(p);
        for (IConfiguration c : configurations(p)) {
            // a.cfg, at the project root, ends excluded in every configuration, while b.cfg, added
            // later, and c.cfg, in a sub-folder, stay included.
            assertTrue(isExcludedFromBuild(p.getFile("a.cfg"), c), c.getName());
            assertFalse(isExcludedFromBuild(p.getFile("b.cfg"), c));
            assertFalse(isExcludedFromBuild(p.getFile("sub/c.cfg"), c), "in a sub-folder");
            assertTrue(option(c, OPTION__READ_TCF).getBooleanValue());
            // Adding config.bld sets the build-configuration option to its path relative to
            // ${PROJECT_ROOT}.
            assertEquals("${PROJECT_ROOT}/src/config.bld", option(c, OPTION__BUILD_CONFIGURATION_FILE).getStringValue());
        }

        // generated and excluded files are ignored
        for (IConfiguration c : configurations(p))
            excludeFromBuild(p.getFile("a.cfg"), c, false);
        // ex.cfg is excluded in the active configuration before the file exists; it is created on
        // the next line.
        excludeFromBuild(p.getFile("ex.cfg"), active(p), true);
        file(p, "Debug/gen.cfg", "ex.cfg");
        build();
        for (IConfiguration c : configurations(p))
            assertFalse(isExcludedFromBuild(p.getFile("a.cfg"), c), c.getName());
        // In a project with the XDC nature, the conversion runs without asking anything.
        assertTrue(dialogs.isEmpty());
    }

    @Test
    public void conversionToRTSCAndDSPBIOS() throws Exception {
        IProject p = project("plain", null);
        IConfiguration debug = active(p), release = addConfiguration(p, "Release");
        // Release gets XDCtools X25 by hand, so the later conversion is expected to leave it as it
        // is.
        ManagedBuildManager.setOption(release, getXDCTool(release), option(release, OPTION__XDCTOOLS_VERSION), X25);
        build();
        // The question about app.cfg is declined, so Debug gets no XDCtools.
        answers.add(NO);
        file(p, "app.cfg");
        build();
        assertEquals(1, dialogs.size(), dialogs::toString);
        assertTrue(dialogs.get(0).contains("app.cfg"), dialogs.get(0));
        assertNull(getXDCToolVersion(debug), "declined");

        // Accepting for app2.cfg gives Debug XDCtools X30, kernel S37, Grace and the "debug"
        // profile, but not DSP/BIOS.
        answers.add(YES);
        file(p, "app2.cfg");
        build();
        reopen(p);
        debug = configuration(p, "Debug");
        assertEquals(v(X30), getXDCToolVersion(debug));
        assertEquals(v(S37), getProduct(KERNEL, debug).version);
        assertEquals(v("1.10.00.17"), getProduct(GRACE, debug).version);
        assertEquals("debug", getRTSCBuildProfile(debug));
        assertNull(getDSPBIOSVersion(debug), "no DSP/BIOS");
        release = configuration(p, "Release");
        assertEquals(v(X25), getXDCToolVersion(release), "left as it is");
        assertNull(getProduct(KERNEL, release));

        answers.add(YES);
        file(p, "hello.tcf");
        build();
        for (IConfiguration c : configurations(p))
            assertEquals(v("5.42.01.09"), getDSPBIOSVersion(c), () -> c.getName() + " " + dialogs);
        // Three questions in all: app.cfg, app2.cfg and hello.tcf.
        assertEquals(3, dialogs.size(), dialogs::toString);
    }

    @Test
    public void cfgEditorChoice() throws Exception {
        IProject p = project("editor", X30);
        IFile cfg = file(p, "app.cfg");
        assertNotEquals(CFG_EDITOR, editorId(cfg));
        // Referencing this product is enough to choose the configuration editor.
        setProducts(active(p), List.of(new ProductReference("com.devkits", v("1.00.00"))));
        assertEquals(CFG_EDITOR, editorId(cfg), "by the product");
        // The project's useXGCONFEditor setting overrides the product.
        setUseXGCONFEditor(p, "false");
        assertNotEquals(CFG_EDITOR, editorId(cfg), "the project setting wins");
        setUseXGCONFEditor(p, "true");
        setProducts(active(p), List.of());
        assertEquals(CFG_EDITOR, editorId(cfg));
        // A default editor stored for the file itself takes precedence over both.
        IDE.setDefaultEditor(cfg, TEXT_EDITOR);
        assertEquals(TEXT_EDITOR, editorId(cfg), "a stored choice stands");
    }

    @Test
    public void importWarnsAboutUnknownProducts() throws Exception {
        for (IProject p : List.of(project("importKnown", X30, KERNEL + ":" + S37),
                project("importUnknown", X30, KERNEL + ":" + S37, "com.acme.a:1.0", "com.acme.b:2.0"))) {
            // The project is removed from the workspace but its contents are kept on disk, so
            // create and open bring it back as an import does.
            p.delete(false, true, null);
            p.create(null);
            p.open(IResource.BACKGROUND_REFRESH, null); // as File > Import does: the build info arrives later
        }
        spinWhile(dialogs::isEmpty, 10000); // the build info comes with the background refresh, some time later
        // Keeps spinning for 1.5 s whatever happens, so that a second, unexpected dialog would
        // still be counted.
        spinWhile(() -> true, 1500);
        // One warning covers both projects and names only the unknown products of importUnknown.
        assertEquals(1, dialogs.size(), dialogs::toString);
        String text = dialogs.get(0);
        assertTrue(text.contains("\"com.acme.a\" used by project \"importUnknown\"") && text.contains("com.acme.b") && !text.contains(KERNEL), text);
    }

    IProject project(String name, String xdcVersion, String... products) throws CoreException {
        IProject p = ws.getRoot().getProject(name);
        projects.add(p);
        AProjectModificationService service = ProjectServiceFactory.INSTANCE.getProjectModificationService();
        IProjectModificationCommand cmd = service.createCommand(p);
        // Each entry must contain a colon, otherwise the index [1] throws; "com.acme.a:1.0" gives
        // id com.acme.a and version 1.0.
        cmd.setProducts(Arrays.stream(products).map(s -> new ProductReference(s.split(":")[0], v(s.split(":")[1]))).toList());
        // A null version leaves out the XDC extension, which makes a plain project without
        // XDCtools.
        if (xdcVersion != null) {
            XDCProjectModificationCommandExtension ext = new XDCProjectModificationCommandExtension(cmd);
            ext.xdcVersion = v(xdcVersion);
            cmd.addExtension(ext);
        }
        service.run(cmd, new CommonServiceCallback(), null);
        settle(); // the project's addition reaches the build events apart from later changes, as for a user
        return p;
    }

    static IConfiguration addConfiguration(IProject p, String name) {
        // A clone of the active configuration whose id is "test." followed by the name, saved
        // right away so a later reopen still finds it.
        IConfiguration c = getManagedProject(p).createConfigurationClone(active(p), "test." + name);
        c.setName(name);
        ManagedBuildManager.saveBuildInfo(p, true);
        return c;
    }

    static IConfiguration active(IProject p) {
        return getActiveBuildConfiguration(p);
    }

    static Version v(String version) {
        return Version.parse(version);
    }

    static IConfiguration[] configurations(IProject p) {
        return getManagedProject(p).getConfigurations();
    }

    static IConfiguration configuration(IProject p, String name) {
        // Throws NoSuchElementException when no configuration has that name.
        return Arrays.stream(configurations(p)).filter(c -> c.getName().equals(name)).findFirst().get();
    }

    static IOption option(IConfiguration c, String id) {
        return getXDCTool(c).getOptionBySuperClassId(id);
    }

    static void assertSettings(IConfiguration c, String xdc, String kernel) {
        assertEquals(v(xdc), getXDCToolVersion(c, false), c.getName());
        assertEquals(v(kernel), getProduct(KERNEL, c).version, c.getName());
    }

    /**
     * Closing and reopening makes the project read its settings from disk again, which checks what
     * was saved.
     */
    static void reopen(IProject p) throws CoreException {
        p.close(null);
        p.open(null);
    }

    IFile file(IProject p, String... paths) throws CoreException {
        IFile f = null;
        for (String path : paths) {
            f = p.getFile(path);
            // Only the immediate parent folder is created, so a path two folders deep under
            // missing folders fails; a root-level file's parent is the project, which exists.
            if (!f.getParent().exists())
                ((IFolder) f.getParent()).create(true, true, null);
            // Empty content, forced; the last file created is returned.
            f.create(new ByteArrayInputStream(new byte[0]), true, null);
        }
        // A single settle after all the files, so they reach the build events together.
        settle();
        return f;
    }

    /**
     * Returns the previous setting so the caller can restore it.
     */
    boolean autoBuild(boolean on) throws CoreException {
        IWorkspaceDescription d = ws.getDescription();
        boolean old = d.isAutoBuilding();
        d.setAutoBuilding(on);
        ws.setDescription(d);
        return old;
    }

    void build() throws CoreException {
        // An explicit incremental build, since autobuild is off for these tests.
        ws.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
        settle();
    }

    /** With autobuild off the workspace still sends build events after a change, from a job: let them come now. */
    void settle() {
        spinWhile(() -> Job.getJobManager().find(ResourcesPlugin.FAMILY_AUTO_BUILD).length > 0, 10000);
    }

    static void setUseXGCONFEditor(IProject p, String value) {
        getProjectSettingsManager().setTemplateProperties(p, Map.of("rtsc.useXGCONFEditor", value));
    }

    static String editorId(IFile f) throws Exception {
        // The descriptor is found with content-type detection on and without asking the user.
        return IDE.getEditorDescriptor(f, true, false).getId();
    }

    static IFile editorFile() {
        return page().getActiveEditor().getEditorInput().getAdapter(IFile.class);
    }

    static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    /** A new instance of the handler registered for the command. */
    static AbstractHandler handler(String commandId) throws CoreException {
        // createExecutableExtension makes a new instance, so enablement set here never touches the
        // workbench's own handler; the first entry for the command wins.
        for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.handlers"))
            if (commandId.equals(e.getAttribute("commandId")))
                return (AbstractHandler) e.createExecutableExtension("class");
        throw new AssertionError(commandId);
    }

    static EvaluationContext context(ISelection selection) {
        // The selection is the default variable and is also bound as "selection", so a handler can
        // read it either way.
        EvaluationContext context = new EvaluationContext(null, selection);
        context.addVariable("selection", selection);
        return context;
    }

    static boolean enabled(AbstractHandler h, Object... selection) {
        // With no objects this gives an empty structured selection.
        h.setEnabled(context(new StructuredSelection(selection)));
        return h.isEnabled();
    }

    static void execute(String id, IProject p) throws Exception {
        IWorkbench w = PlatformUI.getWorkbench();
        // The handler runs in the given context, so the project counts as the selection whatever
        // the workbench has selected; modal dialogs keep the event loop running, so tick still
        // answers them.
        w.getService(IHandlerService.class).executeCommandInContext(w.getService(ICommandService.class).deserialize(id), null, context(new StructuredSelection(p)));
    }

    /** Upgrade RTSC Product Versions: chooses the XDCtools version and presses OK. */
    void upgrade(IProject p, String xdc, boolean allowDowngrade, boolean all) throws Exception {
        // Queued before execute so that tick hands the upgrade dialog to this action.
        answers.add((Consumer<Shell>) s -> {
            Combo combo = find(s, Combo.class, null);
            // Selects the combo entry whose text matches the version's string form.
            combo.select(combo.indexOf(v(xdc).toString()));
            find(s, Button.class, "Allow versions").setSelection(allowDowngrade);
            find(s, Button.class, "Apply to the active").setSelection(!all);
            find(s, Button.class, "Apply to all").setSelection(all);
            press(s, OK);
        });
        execute(UPGRADE, p);
    }

    /** Records and answers each new dialog but progress dialogs (unexpected: OK or closed). */
    @SuppressWarnings("unchecked")
    void tick() {
        if (!answering)
            return;
        for (Shell s : display.getShells()) {
            // Skips shells that are hidden, already handled, not a JFace dialog (Window keeps
            // itself as the shell's data) or a progress dialog.
            if (!s.isVisible() || !handled.add(s) || !(s.getData() instanceof org.eclipse.jface.dialogs.Dialog) || s.getData() instanceof ProgressMonitorDialog)
                continue;
            // Opens the details section where there is one, so its text is collected as well.
            press(s, IDialogConstants.SHOW_DETAILS_LABEL);
            StringBuilder text = new StringBuilder(s.getText());
            collect(s, text);
            dialogs.add(text.toString());
            Object answer = answers.poll();
            if (answer instanceof Consumer c)
                c.accept(s);
            else if (!press(s, answer != null ? (String) answer : OK))
                s.close();
            // Only one dialog per tick: another one is handled 100 ms later, in its turn in the
            // queue.
            break;
        }
        display.timerExec(100, this::tick);
    }

    static boolean press(Shell s, String label) {
        Button b = find(s, Button.class, label);
        if (b != null)
            b.notifyListeners(SWT.Selection, new Event());
        return b != null;
    }

    /**
     * Collects text depth-first from labels, lists, combos and the first column of tables; Combo
     * and Table are composites too, but they are tested first, so they are never walked into.
     */
    static void collect(Composite c, StringBuilder text) {
        for (Control child : c.getChildren()) {
            if (child instanceof Label l)
                text.append('\n').append(l.getText());
            else if (child instanceof org.eclipse.swt.widgets.List l)
                text.append('\n').append(String.join("\n", l.getItems()));
            else if (child instanceof Combo l)
                text.append('\n').append(String.join("\n", l.getItems()));
            else if (child instanceof Table t)
                for (TableItem item : t.getItems())
                    text.append('\n').append(item.getText(0));
            else if (child instanceof Composite k)
                collect(k, text);
        }
    }

    static <T extends Control> T find(Composite c, Class<T> type, String textStart) {
        for (Control child : c.getChildren()) {
            // A non-null textStart casts to Button, so a prefix may only be given when searching
            // for buttons.
            if (type.isInstance(child) && (textStart == null || ((Button) child).getText().startsWith(textStart)))
                return type.cast(child);
            // Depth-first: the first match in child order is returned, and null if there is none.
            T found = child instanceof Composite k ? find(k, type, textStart) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    void spinWhile(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Stops once the condition is false or the time has run out, whichever comes first.
        while (condition.getAsBoolean() && System.currentTimeMillis() < end)
            if (!display.readAndDispatch()) {
                // When no event is waiting, a 20 ms timer wakes sleep so the condition and the
                // time are checked again.
                display.timerExec(20, () -> { });
                display.sleep();
            }
    }
}
