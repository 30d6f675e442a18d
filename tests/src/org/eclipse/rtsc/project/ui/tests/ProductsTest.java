/*
 * Exercises product discovery and the UI that presents it, against sample installations in the
 * directory named by the rtsc.discoveryPath system property. Around every test, save snapshots the
 * instance preferences of two nodes and creates a temp directory. restore closes any open dialog,
 * writes the snapshots back, rediscovers and deletes the temp tree, so a test may change the
 * discovery path and preferences freely. UI tests open a page through open, which keeps the dialog
 * in a field used by press and restore. The modal and native dialogs that a page opens are
 * answered by answer and chooseFolder, whose polling timers must be scheduled before the button
 * press that opens those dialogs.
 */
package org.eclipse.rtsc.project.ui.tests;

import static org.eclipse.rtsc.project.ui.tests.RTSCSettingsPageTest.find;
import static org.junit.jupiter.api.Assertions.*;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.*;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.ui.internal.preferences.*;
import com.ti.common.project.ui.internal.resexplorer.*;
import com.ti.common.ui.IStartupParticipant;

import java.io.ByteArrayInputStream;
import java.nio.file.*;
import java.nio.file.Path;
import java.util.*;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.*;

import org.eclipse.core.runtime.*;
import org.eclipse.core.runtime.preferences.*;
import org.eclipse.core.variables.*;
import org.eclipse.jface.dialogs.*;
import org.eclipse.jface.preference.*;
import org.eclipse.rtsc.project.core.RTSCProjectCorePreferences;
import org.eclipse.rtsc.project.ui.*;
import org.eclipse.rtsc.project.ui.preferences.RTSCProductsPreferencePage;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.tools.XDCToolDiscoveryManager;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.*;
import org.eclipse.rtsc.xdctools.managedbuild.ui.preferences.RTSCPreferenceProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.*;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.*;

/** Products: startup, discovery, the RTSC Products page, the resource explorer supplier, the preference provider. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ProductsTest {

	/**
	 * Absolute and normalized, so paths built by loc and copy have no relative or dot segments.
	 */
	static final Path SAMPLES = Paths.get(System.getProperty("rtsc.discoveryPath")).toAbsolutePath().normalize();
	static final String[] NODES = { RTSCProjectCorePreferences.QUALIFIER, RTSCProjectUIPlugin.PLUGIN_ID };
	/**
	 * One map per entry of NODES at the same index; save fills it and restore reads it back by
	 * index.
	 */
	final List<Map<String, String>> saved = new ArrayList<>();
	Path tmp;
	/**
	 * Set by open and closed by restore, so a test that fails with the dialog open does not leave
	 * it over the next test.
	 */
	PreferenceDialog dialog;

	@BeforeEach
	void save() throws Exception {
		for (String node : NODES) {
			IEclipsePreferences p = InstanceScope.INSTANCE.getNode(node);
			Map<String, String> values = new HashMap<>();
			for (String key : p.keys())
				values.put(key, p.get(key, null));
			saved.add(values);
		}
		tmp = Files.createTempDirectory("products");
	}

	@AfterEach
	void restore() throws Exception {
		if (dialog != null)
			dialog.close();
		for (int i = 0; i < NODES.length; i++) {
			IEclipsePreferences p = InstanceScope.INSTANCE.getNode(NODES[i]);
			// Clearing first removes keys the test added, which put alone would leave behind.
			p.clear();
			saved.get(i).forEach(p::put);
			p.flush();
		}
		// Discovery results depend on the restored path and preferences, so they are recomputed
		// before the next test sees them.
		RTSCProductDiscoveryManager.INSTANCE.rediscover();
		try (Stream<Path> s = Files.walk(tmp)) {
			// Reverse order visits children before their parent, since a directory cannot be
			// deleted while it still has entries; failed deletes are ignored.
			s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}

	@Test
	@Order(1)
	public void startupDiscoversProducts() throws Exception {
		// Looks up the registration whose class attribute names the startup class and instantiates
		// it; get throws if no such registration exists.
		assertInstanceOf(IStartupParticipant.class, Arrays.stream(Platform.getExtensionRegistry().getConfigurationElementsFor("com.ti.common.stubs.startupParticipants"))
				.filter(e -> RTSCProjectUIStartup.class.getName().equals(e.getAttribute("class"))).findFirst().get().createExecutableExtension("class"));
		// The runner calls it when the workbench starts: the products' macros exist before anyone asks for products.
		spinUntil(() -> variables().getValueVariable("COM_TI_RTSC_XDCTOOLS_INSTALL_DIR") != null, 20000);
		assertEquals(loc("xdctools_3_30_01_25").toOSString(), variables().getValueVariable("COM_TI_RTSC_XDCTOOLS_INSTALL_DIR").getValue());
	}

	@Test
	public void discoveryFindsTypesVersionsAndRepositories() throws Exception {
		ProductDiscoveryManager generic = ProductDiscoveryManager.INSTANCE;
		// Expected in this order: XDCtools first, then the remaining types.
		assertEquals(List.of("XDCtools", "Development Kits", "DSP/BIOS", "Grace", "RTSC Kernel"),
				generic.getProductTypes().stream().map(IProductType::getName).collect(Collectors.toList()));
		assertSame(XDCToolDiscoveryManager.XDC_PRODUCT_TYPE, generic.getProductType("com.ti.rtsc.XDCtools"));
		IProductType kernel = generic.getProductType("rtsc.samples.kernel");
		// Products of a type come highest version first, and the highest available version matches
		// the first entry.
		assertEquals(List.of(v("6.37.0.20"), v("6.35.4.50")), generic.getProducts(kernel).stream().map(IProduct::getVersion).collect(Collectors.toList()));
		assertEquals(v("6.37.0.20"), generic.getHighestAvailableVersion(kernel));
		// Of the five types, only Grace and RTSC Kernel contribute packages.
		assertEquals(Set.of("Grace", "RTSC Kernel"), RTSCProductDiscoveryManager.INSTANCE.getPackageContributingProductTypes(false).stream()
				.map(IProductType::getName).collect(Collectors.toSet()));

		// The RTSC view of a generic product; its portable forms resolve to its repositories.
		RTSCProduct bios = RTSCProduct.getAdapter(generic.getProducts(kernel).iterator().next());
		IPath packages = loc("kernel_6_37_00_20/packages");
		assertEquals(Set.of(packages), bios.getPackageRepositoryLocations());
		// With true, the location is written against the product's install variable, for example
		// ${RTSC_SAMPLES_KERNEL_INSTALL_DIR}/packages, and substitution turns it back into the
		// real path.
		List<String> expanded = bios.getPortablePackageRepositoryLocations(true);
		assertEquals(List.of("${RTSC_SAMPLES_KERNEL_INSTALL_DIR}/packages"), expanded);
		assertEquals(packages, IPath.fromOSString(variables().performStringSubstitution(expanded.get(0))));
		assertEquals(packages.toOSString(), variables().performStringSubstitution(bios.getPortablePackageRepositoryLocations().get(0)));
		assertTrue(bios.containsPlatforms());
		RTSCProduct grace = RTSCProduct.getAdapter(generic.getProducts(generic.getProductType("com.ti.sdo.grace")).iterator().next());
		// With false, the Grace product still reports its repositories as the variable
		// ${GRACE_REPOS}.
		assertEquals(List.of("${GRACE_REPOS}"), grace.getPortablePackageRepositoryLocations(false));
		assertFalse(grace.containsPlatforms());
		RTSCProduct devkits = RTSCProduct.getAdapter(generic.getProducts(generic.getProductType("com.devkits")).iterator().next());
		assertTrue(devkits.getPortablePackageRepositoryLocations(true).isEmpty());

		// Rediscovery after the path changes; versions order by number, not by text.
		Path xdc39 = copy("xdctools_3_30_01_25", tmp.resolve("xdctools_3_9"), "3.9.0");
		RTSCProductDiscoveryManager.INSTANCE.setDiscoveryPath(List.of(IPath.fromFile(SAMPLES.toFile()), IPath.fromFile(xdc39.toFile())));
		// Versions sort by number in descending order: 3.9 comes after 3.25 because 9 < 25,
		// although as text "9" sorts after "2".
		assertEquals(List.of(v("3.30.1.25"), v("3.25.6.96"), v("3.9")), XDCToolDiscoveryManager.getToolVersions2());
		// The temp directory holds only the XDCtools copy, so only that type survives, and the
		// kernel type, left with no products, reports the shared Version.ZERO.
		RTSCProductDiscoveryManager.INSTANCE.setDiscoveryPath(List.of(IPath.fromFile(tmp.toFile())));
		assertEquals(Set.of(XDCToolDiscoveryManager.XDC_PRODUCT_TYPE), generic.getProductTypes());
		assertSame(Version.ZERO, generic.getHighestAvailableVersion(kernel));
	}

	@Test
	public void productsPageFromLinkEditsPathAndAutodiscovery() throws Exception {
		// The general page's link is clicked by sending it a selection event, which moves the
		// dialog to the products page.
		find(open(PluginStartTest.PREFERENCE_PAGE_ID), Link.class).get(0).notifyListeners(SWT.Selection, new Event());
		Composite page = (Composite) assertInstanceOf(RTSCProductsPreferencePage.class, dialog.getSelectedPage()).getControl();
		Tree tree = find(page, Tree.class).get(0);
		assertEquals(List.of("XDCtools", "Development Kits", "DSP/BIOS", "Grace", "RTSC Kernel"),
				Arrays.stream(tree.getItems()).map(TreeItem::getText).collect(Collectors.toList()));

		// The first check box on the page is taken as the autodiscovery toggle.
		Button auto = find(page, Button.class).stream().filter(b -> (b.getStyle() & SWT.CHECK) != 0).findFirst().get();
		boolean enabled = RTSCProjectUIPreferences.isAutodiscoveryEnabled();
		assertEquals(enabled, auto.getSelection());
		auto.setSelection(!enabled);
		// setSelection fires no event, so the listener is notified explicitly, as a click would;
		// the preference changes at once, not on Apply.
		auto.notifyListeners(SWT.Selection, new Event());
		assertEquals(!enabled, RTSCProjectUIPreferences.isAutodiscoveryEnabled());

		Path xdc = copy("xdctools_3_30_01_25", tmp.resolve("xdctools_3_40"), "3.40.0.1");
		// Schedules the answer to the folder chooser before Add opens it.
		chooseFolder(xdc);
		press(page, "&Add...");
		org.eclipse.swt.widgets.List path = find(page, org.eclipse.swt.widgets.List.class).get(0);
		assertEquals(xdc.toString(), path.getItem(path.getItemCount() - 1));
		// Add only appends the folder to the path list; the tree still shows the old discovery
		// results.
		assertFalse(versions(tree).contains(v("3.40.0.1")), "not applied before Refresh");
		press(page, "&Refresh");
		assertTrue(versions(tree).contains(v("3.40.0.1")));

		path.select(path.getItemCount() - 1);
		// The list is told about the selection, since select alone notifies no listener, and
		// Remove acts on the selection it was told about.
		path.notifyListeners(SWT.Selection, new Event());
		press(page, "&Remove");
		assertFalse(Arrays.asList(path.getItems()).contains(xdc.toString()));
		press(page, "&Refresh");
		assertFalse(versions(tree).contains(v("3.40.0.1")));
	}

	@Test
	public void installNewAndUninstall() throws Exception {
		// The new folder holds a kernel copy and an XDCtools copy, each with a version no sample
		// has.
		Path dir = Files.createDirectory(tmp.resolve("new"));
		copy("kernel_6_37_00_20", dir.resolve("kernel_6_40_00_01"), "6.40.00.01");
		copy("xdctools_3_30_01_25", dir.resolve("xdctools_3_40_00_01"), "3.40.00.01");
		Path empty = Files.createDirectory(tmp.resolve("empty"));
		Composite page = open(RTSCProductsPreferencePage.PAGE_ID);
		Tree tree = find(page, Tree.class).get(0);
		Set<Version> before = versions(tree);

		// A folder with no product: an error, and the path does not keep it.
		AtomicBoolean error = answer("Problem Occurred", IDialogConstants.OK_LABEL);
		chooseFolder(empty);
		boolean automated = ErrorDialog.AUTOMATED_MODE;
		// Restored in finally so later tests see the harness's original mode even if the press
		// throws.
		ErrorDialog.AUTOMATED_MODE = false; // the harness would only log it
		try {
			press(page, "&Install New...");
		} finally {
			ErrorDialog.AUTOMATED_MODE = automated;
		}
		assertTrue(error.get());
		assertFalse(RTSCProductDiscoveryManager.INSTANCE.getDiscoveryPath().contains(IPath.fromFile(empty.toFile())));
		assertEquals(before, versions(tree));

		// A folder of two products: both show; the new extension site asks for a restart.
		AtomicBoolean restart = answer("Restart", IDialogConstants.NO_LABEL);
		chooseFolder(dir);
		press(page, "&Install New...");
		// The restart prompt can appear after the press returns, so events are dispatched for up
		// to 10 s until it has been answered.
		spinUntil(restart::get, 10000);
		assertTrue(restart.get(), "restart requested");
		assertTrue(versions(tree).containsAll(List.of(v("6.40.0.1"), v("3.40.0.1"))));

		// Uninstall: enabled only while a product is selected; the selected products leave the tree.
		Button uninstall = button(page, "&Uninstall");
		assertFalse(uninstall.getEnabled());
		// The first root row is a product type (XDCtools, by the expected order); selecting only a
		// type leaves Uninstall disabled.
		List<TreeItem> selection = new ArrayList<>(List.of(tree.getItem(0)));
		select(tree, selection);
		assertFalse(uninstall.getEnabled());
		// Adds every product row whose location lies under the new folder, which here is the two
		// installed copies, so three rows in all.
		Arrays.stream(tree.getItems()).flatMap(t -> Arrays.stream(t.getItems()))
				.filter(i -> ((IProduct) i.getData()).getLocation().toFile().toPath().startsWith(dir)).forEach(selection::add);
		assertEquals(3, selection.size());
		select(tree, selection);
		assertTrue(uninstall.getEnabled());
		// Both answers are scheduled before the press: the confirmation comes first, then the
		// restart prompt after the site is removed.
		AtomicBoolean confirm = answer("Uninstall Products", IDialogConstants.OK_LABEL);
		restart = answer("Restart", IDialogConstants.NO_LABEL);
		press(page, "&Uninstall");
		assertTrue(confirm.get());
		spinUntil(restart::get, 10000);
		assertTrue(restart.get(), "restart requested after the site is removed");
		// After uninstalling, the tree holds the same versions as before the install.
		assertEquals(before, versions(tree));
	}

	@Test
	public void resourceExplorerListsHighestVersionsWithResources() throws Exception {
		IWorkbenchPage wp = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		ResourceExplorerView view = (ResourceExplorerView) wp.showView(ResourceExplorerView.class.getName());
		try {
			// One row per product type that has resources, at its highest version; XDCtools has no
			// row.
			TreeItem[] rows = view.getTree().getItems();
			assertEquals(List.of("Development Kits 1.0", "Grace 1.10.0.17", "RTSC Kernel 6.37.0.20"),
					Arrays.stream(rows).map(r -> r.getText(0) + " " + r.getText(1)).collect(Collectors.toList()));
			assertEquals(loc("kernel_6_37_00_20/resources").toOSString(), rows[2].getItem(0).getText(2));
		} finally {
			wp.hideView(view);
		}
		// Instantiates the class of the first contribution to the resource explorer extension
		// point.
		IResourceContentSupplier supplier = (IResourceContentSupplier) Platform.getExtensionRegistry()
				.getConfigurationElementsFor(ResourceExplorerView.EXTENSION_POINT)[0].createExecutableExtension("class");
		// A folder named like a kernel install, in another case and another version, is claimed;
		// an XDCtools folder and a name with extra letters after the kernel prefix are not.
		assertTrue(supplier.overridesExternalContribution(IPath.fromOSString("/opt/KERNEL_6_30_01")));
		assertFalse(supplier.overridesExternalContribution(IPath.fromOSString("/opt/xdctools_3_20")), "no XDCtools resources");
		assertFalse(supplier.overridesExternalContribution(IPath.fromOSString("/opt/kernelx_6_30")));
	}

	@Test
	public void preferenceProviderAnswersOtherPlugins() throws Exception {
		RTSCPreferenceProvider provider = RTSCPreferenceProvider.INSTANCE;
		RTSCProjectCorePreferences.setXDCVersion(null);
		assertEquals(loc("xdctools_3_30_01_25"), provider.getXDCToolLocation());
		RTSCProjectCorePreferences.setXDCVersion(v("3.25.6.96"));
		assertEquals(loc("xdctools_3_25_06_96"), provider.getXDCToolLocation());
		RTSCProjectCorePreferences.setXDCVersion(v("3.26"));
		assertEquals(loc("xdctools_3_30_01_25"), provider.getXDCToolLocation(), "the lowest newer version serves");
		RTSCProjectCorePreferences.setXDCVersion(v("4.0"));
		assertNull(provider.getXDCToolLocation());

		RTSCProjectCorePreferences.setProducts(null);
		assertTrue(provider.enableRTSCProduct("rtsc.samples.kernel"));
		assertEquals(Set.of(new ProductReference("rtsc.samples.kernel", v("6.37.0.20"))), provider.getProducts2());
		assertEquals(loc("kernel_6_37_00_20"), provider.getProducts().iterator().next().getProduct().getLocation());
		assertFalse(provider.enableRTSCProduct("com.example.none"));
		assertEquals(1, provider.getProducts2().size());

		// Codegen location: the first contribution that is a core preference provider.
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		// The token authorizes adding and removing contributions at runtime; it is fetched
		// reflectively because the IExtensionRegistry interface does not declare the getter.
		Object token = registry.getClass().getMethod("getTemporaryUserToken").invoke(registry);
		// In an Eclipse class attribute, the text after the colon is passed as initialization
		// data, so the two contributions carry /first and /second.
		String xml = "<plugin><extension id='codegen' point='com.ti.common.stubs.buildPreferencePageContributions'><contribution class='"
				+ Codegen.class.getName() + ":/first'/><contribution class='" + Codegen.class.getName() + ":/second'/></extension></plugin>";
		// The contributor is the test bundle, whose class loader can load Codegen.
		IContributor contributor = ContributorFactoryOSGi.createContributor(Platform.getBundle("org.eclipse.rtsc.xdctools.managedbuild.ui.tests"));
		assertTrue(registry.addContribution(new ByteArrayInputStream(xml.getBytes()), contributor, false, null, null, token));
		try {
			// Both contributions qualify, and the first in registration order wins.
			assertEquals(IPath.fromOSString("/first"), provider.getCodegenToolLocation());
		} finally {
			// The extension's full id is the contributor name plus its simple id "codegen".
			registry.removeExtension(registry.getExtension(contributor.getName() + ".codegen"), token);
		}
		// With the contribution gone, no provider remains and the location is null.
		assertNull(provider.getCodegenToolLocation());
	}

	/** A build preference contribution that gives the codegen location named in its registration. */
	public static class Codegen implements IBuildPreferencePageContribution, ICorePreferenceProvider, IExecutableExtension {
		String location;
		/**
		 * data is the string after the colon in the registration's class attribute, for example
		 * "/first".
		 */
		public void setInitializationData(IConfigurationElement c, String p, Object data) { location = (String) data; }
		public IPath getCodegenToolLocation() { return IPath.fromOSString(location); }
		public void init(BuildPreferencePageViewer v, IDialogSettings s) {}
		public void initWithDefaults(BuildPreferencePageViewer v, IDialogSettings s) {}
		public void dispose() {}
		public void contributeControls(Composite parent) {}
		public void initializeControls() {}
		public void onDataChanged(Object data, Object value) {}
		public void persistUserData() {}
	}

	// ---- helpers

	static Version v(String version) {
		return Version.parse(version);
	}

	static IPath loc(String sample) {
		return IPath.fromFile(SAMPLES.resolve(sample).toFile());
	}

	static IStringVariableManager variables() { // the products' macros
		return VariablesPlugin.getDefault().getStringVariableManager();
	}

	/** Copies a sample installation and gives the copy another version. */
	Path copy(String sample, Path target, String version) throws Exception {
		// Files.walk lists a directory before its entries, so each directory is created before its
		// files are copied into it; the root maps to target itself, which must not exist yet.
		try (Stream<Path> s = Files.walk(SAMPLES.resolve(sample))) {
			for (Path p : (Iterable<Path>) s::iterator)
				Files.copy(p, target.resolve(SAMPLES.resolve(sample).relativize(p).toString()));
		}
		Path props = target.resolve("product.properties");
		// (?m) makes ^ and $ match at each line, so every line starting with version= gets the new
		// value and other lines are unchanged.
		Files.writeString(props, Files.readString(props).replaceAll("(?m)^version=.*$", "version=" + version));
		return target;
	}

	Composite open(String pageId) {
		// Kept in the field so that press can activate this dialog and restore can close it.
		dialog = PreferencesUtil.createPreferenceDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), pageId, null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return (Composite) ((PreferencePage) dialog.getSelectedPage()).getControl();
	}

	static void spinUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		Display display = Display.getCurrent();
		// Each turn dispatches all pending events, then sleeps 20 ms; the condition is checked
		// first, so an already true condition returns at once, and a timeout returns silently for
		// the caller to assert.
		for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
			while (display.readAndDispatch()) {
			}
		}
	}

	static Button button(Composite parent, String text) {
		// Labels include the mnemonic ampersand, as in "&Add..."; get throws if no button has the
		// label.
		return find(parent, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/** Presses the button as a user does, in the active dialog (the page's dialogs take the active shell). */
	void press(Composite parent, String text) throws Exception {
		// The page's dialogs take the active shell as parent, so the preference dialog must be
		// active, waited for up to 5 s, before a button opens one.
		dialog.getShell().forceActive();
		spinUntil(() -> dialog.getShell() == Display.getCurrent().getActiveShell(), 5000);
		button(parent, text).notifyListeners(SWT.Selection, new Event());
	}

	static Set<Version> versions(Tree tree) {
		// Root rows are types and their children are products, whose data is the IProduct; the set
		// keeps each version once.
		return Arrays.stream(tree.getItems()).flatMap(t -> Arrays.stream(t.getItems())).map(i -> ((IProduct) i.getData()).getVersion())
				.collect(Collectors.toSet());
	}

	static void select(Tree tree, List<TreeItem> items) {
		// setSelection fires no event, so listeners such as the one enabling Uninstall are
		// notified explicitly.
		tree.setSelection(items.toArray(new TreeItem[0]));
		tree.notifyListeners(SWT.Selection, new Event());
	}

	/** Presses the button of the shell with the title when it opens (polling for 30 s). */
	static AtomicBoolean answer(String title, String label) {
		// 300 polls at 100 ms give the 30 s limit; the flag is set before the press, so it is
		// already true while any loop that the press enters is running.
		AtomicBoolean done = new AtomicBoolean();
		poll(300, () -> {
			for (Shell s : Display.getCurrent().getShells()) {
				if (s.isVisible() && title.equals(s.getText())) {
					done.set(true);
					button(s, label).notifyListeners(SWT.Selection, new Event());
					return true;
				}
			}
			return false;
		});
		return done;
	}

	/**
	 * Answers the next folder dialog with the folder. It is a native GTK file chooser that SWT widgets cannot reach:
	 * through SWT's GTK bindings, select the folder and send the dialog's accept response.
	 */
	static void chooseFolder(Path folder) {
		// The chooser works with file URIs built from the absolute path, and the URI is compared
		// before accepting.
		String uri = "file://" + folder.toAbsolutePath();
		// An array so that the lambda can increment the counter.
		int[] tries = { 0 };
		// 1200 polls at 100 ms, about two minutes.
		poll(1200, () -> {
			// Walks the list of GTK top-level windows and keeps the last visible window whose type
			// is GtkFileChooserDialog.
			long chooser = 0, list = (long) gtk("gtk.GTK", "gtk_window_list_toplevels");
			for (long l = list; l != 0; l = (long) gtk("gtk.OS", "g_list_next", l)) {
				long w = (long) gtk("gtk.OS", "g_list_data", l);
				if ("GtkFileChooserDialog".equals(string((long) gtk("gtk.OS", "G_OBJECT_TYPE_NAME", w), false)) && (boolean) gtk("gtk.GTK", "gtk_widget_get_visible", w))
					chooser = w;
			}
			// Frees the list cells, not the windows they point to.
			gtk("gtk.OS", "g_list_free", list);
			if (chooser == 0)
				return false;
			// Accepts only once the chooser reports the wanted URI, so the response never confirms
			// another folder; get_uri returns a new string, hence free is true.
			if (uri.equals(string((long) gtk("gtk3.GTK3", "gtk_file_chooser_get_uri", chooser), true))) {
				// The signal name is passed as a NUL-terminated byte array.
				gtk("gtk.OS", "g_signal_emit_by_name", chooser, "response\0".getBytes(), -3L /* GTK_RESPONSE_ACCEPT */);
				return true;
			}
			// The counter starts at 0, so the URI is set on the first poll and then every tenth,
			// about once a second, until the chooser reports it.
			if (tries[0]++ % 10 == 0)
				gtk("gtk3.GTK3", "gtk_file_chooser_set_uri", chooser, (uri + "\0").getBytes());
			return false;
		});
	}

	/** Runs the check every 100 ms in the UI thread (also in modal loops) until it is done or the count runs out. */
	static void poll(int count, Callable<Boolean> check) {
		// timerExec runs the check on the UI thread, also inside nested modal loops; while the
		// check fails and count is above 1, it schedules itself again with count - 1, and a thrown
		// exception counts as not done.
		Display.getCurrent().timerExec(100, () -> {
			boolean done;
			try {
				done = check.call();
			} catch (Exception x) { // e.g. a window that went away while it was looked at: look again
				done = false;
			}
			if (!done && count > 1)
				poll(count - 1, check);
		});
	}

	static Object gtk(String type, String name, Object... args) throws ReflectiveOperationException {
		// Long arguments map to primitive long so that the lookup matches the native signatures;
		// other arguments use their runtime class, such as byte[].
		return Class.forName("org.eclipse.swt.internal." + type, true, Display.class.getClassLoader()).getMethod(name, Arrays.stream(args).map(a -> a instanceof Long ? long.class : a.getClass()).toArray(Class[]::new)).invoke(null, args);
	}

	static String string(long pointer, boolean free) throws ReflectiveOperationException {
		if (pointer == 0)
			return null;
		// strlen gives the length and memmove copies that many bytes into the Java array; a zero
		// pointer yields null before any call.
		byte[] bytes = new byte[(int) gtk("C", "strlen", pointer)];
		gtk("C", "memmove", bytes, pointer, (long) bytes.length);
		// Only strings the caller owns are freed; type names from G_OBJECT_TYPE_NAME are passed
		// with false.
		if (free)
			gtk("gtk.OS", "g_free", pointer);
		// The bytes are decoded with the platform default charset.
		return new String(bytes);
	}
}
