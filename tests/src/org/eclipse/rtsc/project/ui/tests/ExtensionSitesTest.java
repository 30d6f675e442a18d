/*
 * Runs extension-site discovery against copies of two sample products in a temporary folder: the
 * startup job, the install wizard, the manager's install and uninstall, and the shared
 * auto-discovery flag. setUp saves the preferences and discovery path it changes, points discovery
 * at the fresh products folder, vetoes workbench shutdown and starts a 100 ms polling timer.
 * tearDown stops the timer and restores all of these. Each test first registers dialog handlers
 * with when, then starts discovery and spins the UI thread in await until no job from the UI
 * discovery package is left. On each tick, poll hands each visible shell that matches a handler to
 * that handler once, and the handlers append to seen, which the tests compare in order.
 */
package org.eclipse.rtsc.project.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.common.project.ui.internal.CommonProjectUIMessages;
import com.ti.common.ui.IStartupParticipant;
import com.ti.common.ui.internal.CommonUIMessages;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.rtsc.project.core.RTSCProjectCorePreferences;
import org.eclipse.rtsc.project.core.extdiscovery.ExtensionSite;
import org.eclipse.rtsc.project.core.extdiscovery.ExtensionSiteDiscoveryManager;
import org.eclipse.rtsc.project.ui.RTSCProjectUIMessages;
import org.eclipse.rtsc.project.ui.RTSCProjectUIPreferences;
import org.eclipse.rtsc.project.ui.extdiscovery.ExtensionSiteDiscoveryDelegate;
import org.eclipse.rtsc.project.ui.extdiscovery.ExtensionSitesPage;
import org.eclipse.rtsc.project.ui.preferences.RTSCProductsPreferencePage;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Extension-site discovery on copies of the two RTSC Kernel samples (6.37 and 6.35, whose sites share an id): the
 * startup delegate, the wizard, the manager's rules and the one auto-discovery setting. Dialogs are answered by a
 * timer that looks for their shells; a veto keeps the workbench from restarting.
 */
public class ExtensionSitesTest {

    /**
     * Like a Consumer of Shell but allowed to throw, so dialog handlers can call helpers such as
     * delete that throw IOException.
     */
    private interface Act { void run(Shell s) throws Exception; }

    /**
     * Without a product this falls back to "Eclipse". It is bound into the check-box labels so
     * that button() can find them by their exact text.
     */
    private static final String PRODUCT_NAME = Platform.getProduct() != null ? Platform.getProduct().getName() : "Eclipse";
    /**
     * Matches only a wizard dialog whose current page is the extension-sites page, not any other
     * wizard that happens to be open.
     */
    private static final Predicate<Shell> WIZARD = s -> s.getData() instanceof WizardDialog d && d.getCurrentPage() instanceof ExtensionSitesPage;
    /**
     * The restart question is recognised by its dialog title, since any MessageDialog would
     * otherwise match.
     */
    private static final Predicate<Shell> RESTART = s -> s.getData() instanceof MessageDialog && CommonUIMessages.restartDialog_title.equals(s.getText());

    private Path tmp;
    private File products, site35, site37;
    private Set<File> savedRecorded, savedInstalled;
    private List<IPath> savedPath;
    /**
     * savedAutomated is read in the field initializer, before setUp changes the flag; JUnit
     * Jupiter makes a new instance per test by default. Clearing polling ends the timer chain.
     */
    private boolean savedAuto, savedAutomated = ErrorDialog.AUTOMATED_MODE, polling = true;
    /**
     * Each entry pairs a Predicate of Shell with an Act; poll removes an entry when it fires, so
     * each handler runs at most once.
     */
    private final List<Object[]> pending = new ArrayList<>();
    private final List<String> seen = new ArrayList<>();
    private final List<Throwable> failures = new ArrayList<>();
    /**
     * Returning false from preShutdown makes the workbench refuse to close, so a restart triggered
     * during a test cannot end the test run.
     */
    private final IWorkbenchListener veto = new IWorkbenchListener() {
        public boolean preShutdown(IWorkbench workbench, boolean forced) { return false; }
        public void postShutdown(IWorkbench workbench) { }
    };

    @BeforeEach
    public void setUp() throws IOException {
        savedRecorded = RTSCProjectCorePreferences.getPreviouslyDiscoveredSites();
        savedInstalled = RTSCProjectCorePreferences.getInstalledExtensionSites();
        savedAuto = RTSCProjectUIPreferences.isAutodiscoveryEnabled();
        // The discovery path is saved only when the instance scope stores one; otherwise savedPath
        // stays null and tearDown passes null back.
        boolean stored = InstanceScope.INSTANCE.getNode(RTSCProjectCorePreferences.QUALIFIER).get("discoveryPath", null) != null;
        savedPath = stored ? RTSCProductDiscoveryManager.INSTANCE.getDiscoveryPath() : null;
        tmp = Files.createTempDirectory("sites");
        products = Files.createDirectory(tmp.resolve("products")).toFile();
        site35 = copy("kernel_6_35_04_50");
        site37 = copy("kernel_6_37_00_20");
        // Start with no recorded and no installed sites, so every site in the products folder
        // counts as new.
        RTSCProjectCorePreferences.setPreviouslyDiscoveredSites(null);
        RTSCProjectCorePreferences.setInstalledExtensionSites(null);
        RTSCProductDiscoveryManager.INSTANCE.setDiscoveryPath(List.of(IPath.fromFile(products)));
        PlatformUI.getWorkbench().addWorkbenchListener(veto);
        ErrorDialog.AUTOMATED_MODE = false; // the test harness would log the summary dialog instead of opening it
        // The first tick; poll re-arms the timer itself on every call until polling is cleared.
        Display.getCurrent().timerExec(100, this::poll);
    }

    @AfterEach
    public void tearDown() throws IOException {
        // Stopped first, so a tick that is already queued returns without touching shells or
        // re-arming.
        polling = false;
        delete(tmp.toFile());
        PlatformUI.getWorkbench().removeWorkbenchListener(veto);
        ErrorDialog.AUTOMATED_MODE = savedAutomated;
        // An empty saved set is written back as null, the same value setUp uses to clear these
        // preferences.
        RTSCProjectCorePreferences.setPreviouslyDiscoveredSites(savedRecorded.isEmpty() ? null : savedRecorded);
        RTSCProjectCorePreferences.setInstalledExtensionSites(savedInstalled.isEmpty() ? null : savedInstalled);
        RTSCProjectUIPreferences.setAutodiscoveryEnabled(savedAuto);
        RTSCProductDiscoveryManager.INSTANCE.setDiscoveryPath(savedPath);
    }

    /** Job 1: the startup participant made the manager create and initialize the registered delegate; its startup
     *  job (skipped in development mode, as under Tycho, so run here) uninstalls a deleted site with a restart
     *  question, and discovers only while auto-discovery is enabled. */
    @Test
    public void startupDelegateCleansUpDeletedSitesAndDiscoversWhenEnabled() throws Exception {
        ExtensionSiteDiscoveryDelegate delegate = programDelegate();
        RTSCProjectCorePreferences.setInstalledExtensionSites(Set.of(site37));
        // An installed site whose folder is gone is what the startup job cleans up, asking for a
        // restart.
        delete(site37);
        RTSCProjectUIPreferences.setAutodiscoveryEnabled(false);
        // Both handlers are registered up front. The wizard handler stays pending through the
        // first run, where auto-discovery is off, and seen shows that it fires only in the second
        // run.
        when(RESTART, s -> { seen.add("restart"); press(button(s, IDialogConstants.NO_LABEL)); });
        when(WIZARD, s -> { seen.add("wizard " + rows(s)); press(button(s, RTSCProjectUIMessages.installExtensionSitesWizard_btn_cancel)); });
        runStartupJob(delegate);
        assertEquals(List.of("restart"), seen);
        assertEquals(Set.of(), RTSCProjectCorePreferences.getInstalledExtensionSites());

        RTSCProjectUIPreferences.setAutodiscoveryEnabled(true);
        runStartupJob(delegate);
        // Only the 6.35 site is left on disk, so the wizard has a single row, and it is checked.
        assertEquals(List.of("restart", "wizard 6_35_04_50+"), seen);
        assertEquals(Set.of(site35), RTSCProjectCorePreferences.getPreviouslyDiscoveredSites());
    }

    /** Job 2: the wizard lists the sites all checked but the one in conflict, select/deselect all and space on a
     *  multi-selection, and Finish installs the checked site only, asks for a restart and records the sites. */
    @Test
    public void wizardChecksSitesAndInstallsTheCheckedOnes() throws Exception {
        when(WIZARD, s -> {
            Table t = find(s, Table.class).get(0);
            // The two sites share an id, so row 0 (6.35, the older one) is the conflicting one: it
            // starts unchecked with a warning that mentions "older", while 6.37 has no warning
            // (null).
            seen.add(rows(s) + " " + site(t, 0).getWarning().contains("older") + " " + site(t, 1).getWarning());
            press(button(s, CommonUIMessages.btnDeselectAll_label));
            seen.add(rows(s));
            // The expected rows show that Select All leaves the conflicting 6.35 row unchecked.
            press(button(s, CommonUIMessages.btnSelectAll_label));
            seen.add(rows(s));
            press(button(s, CommonUIMessages.btnDeselectAll_label));
            // Space on a multi-selection toggles the selected rows; per the expected rows, it
            // again checks only 6.37.
            t.selectAll();
            Event space = new Event();
            space.character = ' ';
            t.notifyListeners(SWT.KeyDown, space);
            seen.add(rows(s));
            // 6.37 is unchecked before 6.35 is checked, giving "6_35_04_50+ 6_37_00_20-" before
            // Finish.
            check(t, 1, false);
            check(t, 0, true);
            seen.add(rows(s));
            press(button(s, RTSCProjectUIMessages.installExtensionSitesWizard_btn_finish));
        });
        when(RESTART, s -> { seen.add("restart"); press(button(s, IDialogConstants.NO_LABEL)); });
        // With false (intrusive mode), the wizard lists every site; the third test opens it with
        // false even when no site is new.
        programDelegate().scheduleDiscovery(false);
        await(this::idle);
        assertEquals(List.of("6_35_04_50- 6_37_00_20+ true null", "6_35_04_50- 6_37_00_20-", "6_35_04_50- 6_37_00_20+",
                "6_35_04_50- 6_37_00_20+", "6_35_04_50+ 6_37_00_20-", "restart"), seen);
        // Only the checked site is installed, but both listed sites are recorded as discovered.
        assertEquals(Set.of(site35), RTSCProjectCorePreferences.getInstalledExtensionSites());
        assertEquals(Set.of(site35, site37), RTSCProjectCorePreferences.getPreviouslyDiscoveredSites());
    }

    /** The modes: nothing new in non-intrusive mode opens no wizard; a new site opens it showing new sites only,
     *  tagged; intrusive mode opens it anyway with all sites; a failed install shows the summary and stays open. */
    @Test
    public void modesDecideWhetherAndWhatTheWizardShows() throws Exception {
        ExtensionSiteDiscoveryDelegate delegate = programDelegate();
        // Both sites are already recorded, so non-intrusive mode (true) finds nothing new. The
        // handler only guards against a wizard opening anyway.
        RTSCProjectCorePreferences.setPreviouslyDiscoveredSites(Set.of(site35, site37));
        when(WIZARD, s -> { seen.add("unexpected wizard"); s.close(); });
        delegate.scheduleDiscovery(true);
        await(this::idle);
        assertEquals(List.of(), seen);
        // Drops the unused guard handler, which would otherwise answer the next wizard and close
        // it.
        pending.clear();

        // With only 6.37 recorded, 6.35 is new. The wizard opens with "show new only" checked and
        // one row tagged new; unchecking the box reveals 6.37, unchecked and untagged.
        RTSCProjectCorePreferences.setPreviouslyDiscoveredSites(Set.of(site37));
        when(WIZARD, s -> {
            Button newOnly = button(s, RTSCProjectUIMessages.extensionSitesPage_showNewOnly);
            seen.add(newOnly.getSelection() + " " + rows(s));
            press(newOnly);
            seen.add(rows(s));
            press(button(s, RTSCProjectUIMessages.installExtensionSitesWizard_btn_cancel));
        });
        delegate.scheduleDiscovery(true);
        await(this::idle);
        assertEquals(List.of("true 6_35_04_50+new", "6_35_04_50+new 6_37_00_20-"), seen);
        // Cancelling still records the newly shown site, so both sites count as discovered
        // afterwards.
        assertEquals(Set.of(site35, site37), RTSCProjectCorePreferences.getPreviouslyDiscoveredSites());

        seen.clear();
        when(WIZARD, s -> {
            seen.add(button(s, RTSCProjectUIMessages.extensionSitesPage_showNewOnly).getSelection() + " " + rows(s));
            delete(site37);
            // The checked 6.37 folder was deleted just above, so the install fails. The error
            // dialog opens modally inside this press, and the next poll tick, already scheduled,
            // answers it in that nested loop; this is why its title comes before "open true" in
            // seen.
            press(button(s, RTSCProjectUIMessages.installExtensionSitesWizard_btn_finish));
            seen.add("open " + !s.isDisposed());
            press(button(s, RTSCProjectUIMessages.installExtensionSitesWizard_btn_cancel));
        });
        // This handler is registered before discovery starts, because the error dialog appears
        // while the wizard handler is still running.
        when(s -> s.getData() instanceof ErrorDialog, s -> { seen.add(s.getText()); press(button(s, IDialogConstants.OK_LABEL)); });
        delegate.scheduleDiscovery(false);
        await(this::idle);
        assertEquals(List.of("false 6_35_04_50- 6_37_00_20+", RTSCProjectUIMessages.extensionSiteDiscoveryManager_summaryDialog_title,
                "open true"), seen);
        // The failed install leaves no installed site behind.
        assertEquals(Set.of(), RTSCProjectCorePreferences.getInstalledExtensionSites());
    }

    /** One setting: the check box on the RTSC Products page and the one in the wizard show and set the flag that the
     *  startup job reads. */
    @Test
    public void autoDiscoveryCheckBoxesShareOneSetting() throws Exception {
        RTSCProjectUIPreferences.setAutodiscoveryEnabled(true);
        PreferenceDialog d = PreferencesUtil.createPreferenceDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                RTSCProductsPreferencePage.PAGE_ID, null, null);
        // Non-blocking, so the test keeps control and can press the box directly.
        d.setBlockOnOpen(false);
        d.open();
        try {
            Button box = button(d.getShell(), NLS.bind(RTSCProjectUIMessages.extensionSitesPage_autoDiscover, PRODUCT_NAME));
            assertTrue(box.getSelection());
            press(box);
        } finally {
            // The dialog is closed without OK, so the assertion below sees only what pressing the
            // box itself did to the flag.
            d.close();
        }
        assertFalse(RTSCProjectUIPreferences.isAutodiscoveryEnabled());
        when(WIZARD, s -> {
            // The wizard's box uses a different message from the page's box; both read and write
            // the same preference.
            Button box = button(s, NLS.bind(CommonProjectUIMessages.productsPreferencePage_discoverOnStartup, PRODUCT_NAME));
            seen.add("" + box.getSelection());
            press(box);
            press(button(s, RTSCProjectUIMessages.installExtensionSitesWizard_btn_cancel));
        });
        programDelegate().scheduleDiscovery(false);
        await(this::idle);
        assertEquals(List.of("false"), seen);
        // The wizard was cancelled, yet the flag is on: pressing the box set it.
        assertTrue(RTSCProjectUIPreferences.isAutodiscoveryEnabled());
    }

    /** The manager's install and uninstall of products (RTSC Products page): the folder joins the discovery path and
     *  its site is installed, with its bundle's extension in the registry; uninstalling removes all three; a folder
     *  without a product is refused. */
    @Test
    public void managerInstallsAndUninstallsTheSitesOfProductFolders() throws Exception {
        String bundle = "rtsc.samples.sitebundle";
        // Builds a minimal site inside the 6.37 copy: a plugins folder, and a descriptor naming
        // one bundle jar under the site's id.
        Files.createDirectory(site37.toPath().resolve(ExtensionSite.PLUGINS_FOLDER));
        Files.writeString(site37.toPath().resolve(ExtensionSite.DESCRIPTOR_FILE), "id=rtsc.samples.kernel.ide\nbundles=" + bundle + "_1.0.0.jar\n");
        Manifest mf = new Manifest();
        mf.getMainAttributes().putValue("Manifest-Version", "1.0");
        mf.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
        // singleton:=true is needed because the bundle contributes an extension; Equinox registers
        // extensions only from singleton bundles.
        mf.getMainAttributes().putValue("Bundle-SymbolicName", bundle + ";singleton:=true");
        mf.getMainAttributes().putValue("Bundle-Version", "1.0.0");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(site37.toPath().resolve("plugins/" + bundle + "_1.0.0.jar")), mf)) {
            jar.putNextEntry(new JarEntry("plugin.xml"));
            // The page's class x.P need not exist; the test only counts registry extensions and
            // never creates the page.
            jar.write("<plugin><extension id=\"page\" point=\"org.eclipse.ui.preferencePages\"><page id=\"p\" name=\"P\" class=\"x.P\"/></extension></plugin>".getBytes());
        }
        ExtensionSiteDiscoveryManager m = ExtensionSiteDiscoveryManager.INSTANCE;
        // An empty discovery path, so the assertion below sees exactly the one folder added.
        RTSCProductDiscoveryManager.INSTANCE.setDiscoveryPath(new ArrayList<>());
        // The product folder (the parent of the site folder) is what gets added, not the site
        // folder itself.
        IPath folder = IPath.fromFile(site37.getParentFile());
        assertTrue(m.createAndAddExtensionSites(List.of(folder), null, null));
        assertEquals(List.of(folder), RTSCProductDiscoveryManager.INSTANCE.getDiscoveryPath());
        assertEquals(Set.of(site37), RTSCProjectCorePreferences.getInstalledExtensionSites());
        // The bundle's namespace has one extension in the registry, so the jar was installed and
        // its plugin.xml was read.
        assertEquals(1, Platform.getExtensionRegistry().getExtensions(bundle).length);

        var type = RTSCProductDiscoveryManager.INSTANCE.getProductType("rtsc.samples.kernel");
        // Uninstalls every product of the sample's type, which covers the one folder added above.
        assertTrue(m.uninstallProducts(RTSCProductDiscoveryManager.INSTANCE.getProducts(type), null));
        assertEquals(List.of(), RTSCProductDiscoveryManager.INSTANCE.getDiscoveryPath());
        assertEquals(Set.of(), RTSCProjectCorePreferences.getInstalledExtensionSites());
        assertEquals(0, Platform.getExtensionRegistry().getExtensions(bundle).length);

        // A folder holding no product must raise a CoreException and leave the discovery path
        // unchanged.
        IPath empty = IPath.fromFile(Files.createDirectory(tmp.resolve("empty")).toFile());
        try {
            m.createAndAddExtensionSites(List.of(empty), null, null);
            throw new AssertionError("no CoreException");
        } catch (CoreException expected) {
        }
        assertEquals(List.of(), RTSCProductDiscoveryManager.INSTANCE.getDiscoveryPath());
    }

    // ---- helpers

    private File copy(String sample) throws IOException {
        // The samples live under the folder named by the rtsc.discoveryPath system property.
        // Files.walk yields each folder before its contents, so Files.copy creates directories
        // before the files inside them.
        Path from = Path.of(System.getProperty("rtsc.discoveryPath"), sample), to = products.toPath().resolve(sample);
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : files.collect(Collectors.toList()))
                Files.copy(p, to.resolve(from.relativize(p).toString()));
        }
        // Returns the site folder inside the copied sample, which is what the preferences record.
        return new File(to.toFile(), ExtensionSite.SITE_FOLDER);
    }

    private static void delete(File dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            // Reverse order puts every path after its children, so each directory is already empty
            // when it is deleted.
            for (Path p : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
                Files.delete(p);
        }
    }

    /** The delegate that the manager created from the registry at startup, checked to be initialized. */
    private static ExtensionSiteDiscoveryDelegate programDelegate() throws Exception {
        // Reads the manager's private delegates list by reflection. Asserting isInitialized proves
        // the startup participant, not this test, set the delegate up.
        Field f = ExtensionSiteDiscoveryManager.class.getDeclaredField("delegates");
        f.setAccessible(true);
        ExtensionSiteDiscoveryDelegate d = ((List<?>) f.get(ExtensionSiteDiscoveryManager.INSTANCE)).stream()
                .filter(ExtensionSiteDiscoveryDelegate.class::isInstance).map(ExtensionSiteDiscoveryDelegate.class::cast)
                .findFirst().orElseThrow();
        Field initialized = ExtensionSiteDiscoveryDelegate.class.getDeclaredField("isInitialized");
        initialized.setAccessible(true);
        assertTrue(initialized.getBoolean(d));
        return d;
    }

    /** Runs the job that initialize() schedules outside development mode (its first anonymous class). */
    private void runStartupJob(ExtensionSiteDiscoveryDelegate d) throws Exception {
        // initialize() skips the job in development mode, so the test must run it itself, and it
        // first checks that it is in that mode.
        assertTrue(Platform.inDevelopmentMode());
        // "$1" is the delegate's first anonymous class. Its constructor takes the enclosing
        // delegate first, then the Job name passed on to the superclass.
        Class<?> c = Class.forName(ExtensionSiteDiscoveryDelegate.class.getName() + "$1", true, ExtensionSiteDiscoveryDelegate.class.getClassLoader());
        assertEquals(Job.class, c.getSuperclass());
        Constructor<?> k = c.getDeclaredConstructor(ExtensionSiteDiscoveryDelegate.class, String.class);
        k.setAccessible(true);
        Job j = (Job) k.newInstance(d, RTSCProjectUIMessages.extensionSiteDiscoveryJob_name);
        // Gives the job the APP_CENTER startup group as its scheduling rule before scheduling it.
        j.setRule(IStartupParticipant.StartupGroup.APP_CENTER);
        j.schedule();
        await(this::idle);
    }

    private boolean idle() {
        // find(null) returns every job, waiting or running. The run counts as finished only when
        // none of them comes from the UI discovery package.
        return Arrays.stream(Job.getJobManager().find(null))
                .noneMatch(j -> j.getClass().getName().startsWith(ExtensionSitesPage.class.getPackageName()));
    }

    private void await(BooleanSupplier condition) {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + 30000;
        // Pumps UI events for up to 30 s so that the timer, jobs posting to the display, and
        // dialogs all progress on this thread.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch())
                display.sleep();
        }
        assertTrue(condition.getAsBoolean(), "timed out");
        // Any error thrown by a dialog handler fails the test here, after the wait.
        assertEquals(List.of(), failures);
    }

    private void when(Predicate<Shell> match, Act act) {
        pending.add(new Object[] { match, act });
    }

    @SuppressWarnings("unchecked")
    private void poll() {
        if (!polling)
            return;
        // The timer is re-armed before the handlers run. A handler that opens a modal dialog
        // therefore still gets ticks inside that dialog's nested event loop.
        Display.getCurrent().timerExec(100, this::poll);
        for (Shell s : Display.getCurrent().getShells()) {
            // Iterates over a copy because matching entries are removed during the loop.
            for (Object[] r : new ArrayList<>(pending)) {
                if (!s.isDisposed() && s.isVisible() && ((Predicate<Shell>) r[0]).test(s)) {
                    // Removed before running, so a nested tick during a modal action cannot fire
                    // the same handler again.
                    pending.remove(r);
                    try {
                        ((Act) r[1]).run(s);
                    } catch (Throwable t) {
                        failures.add(t);
                        // Closes the shell after a failed handler so that a modal dialog does not
                        // block until the await timeout.
                        if (!s.isDisposed())
                            s.close();
                    }
                }
            }
        }
    }

    /** The rows of the wizard's table: version, + if checked, "new" if tagged. */
    private static String rows(Shell s) {
        return Arrays.stream(find(s, Table.class).get(0).getItems())
                .map(i -> ((ExtensionSite) i.getData()).location.getParentFile().getName().substring(7)
                        + (i.getChecked() ? "+" : "-") + (i.getText().endsWith("[new]") ? "new" : ""))
                .collect(Collectors.joining(" "));
    }

    private static ExtensionSite site(Table t, int row) {
        return (ExtensionSite) t.getItem(row).getData();
    }

    /** Checks or unchecks a row as a click on its check box does. */
    private static void check(Table t, int row, boolean on) {
        TableItem item = t.getItem(row);
        // setChecked alone fires no event, so the Selection event with detail CHECK that a click
        // would send is sent by hand.
        item.setChecked(on);
        Event e = new Event();
        e.item = item;
        e.detail = SWT.CHECK;
        t.notifyListeners(SWT.Selection, e);
    }

    private static void press(Button b) {
        // notifyListeners does not toggle a check box, so the selection is flipped first. Push
        // buttons only get the event.
        if ((b.getStyle() & SWT.CHECK) != 0)
            b.setSelection(!b.getSelection());
        b.notifyListeners(SWT.Selection, new Event());
    }

    private static Button button(Control root, String text) {
        // Takes the first button whose text matches exactly; if none does, it fails with that
        // text.
        return find(root, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow(() -> new AssertionError(text));
    }

    private static <T extends Control> List<T> find(Control c, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first through the tree, including the root control itself; shells are composites,
        // so a whole dialog is searched.
        if (type.isInstance(c))
            found.add(type.cast(c));
        if (c instanceof Composite composite)
            for (Control child : composite.getChildren())
                found.addAll(find(child, type));
        return found;
    }
}
