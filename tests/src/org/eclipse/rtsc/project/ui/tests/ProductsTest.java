package org.eclipse.rtsc.project.ui.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.ui.internal.preferences.BuildPreferencePageViewer;
import com.ti.common.project.ui.internal.preferences.IBuildPreferencePageContribution;
import com.ti.common.project.ui.internal.preferences.ICorePreferenceProvider;
import com.ti.common.project.ui.internal.resexplorer.IResourceContentSupplier;
import com.ti.common.project.ui.internal.resexplorer.ResourceExplorerView;
import com.ti.common.ui.IStartupParticipant;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.Path;
import java.util.List;
import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.*;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.rtsc.project.core.RTSCProjectCorePreferences;
import org.eclipse.rtsc.project.ui.RTSCProjectUIPreferences;
import org.eclipse.rtsc.project.ui.RTSCProjectUIStartup;
import org.eclipse.rtsc.project.ui.preferences.RTSCProductsPreferencePage;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.tools.XDCToolDiscoveryManager;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.*;
import org.eclipse.rtsc.xdctools.managedbuild.ui.preferences.RTSCPreferenceProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.*;
import org.osgi.service.prefs.BackingStoreException;

/** Products: startup discovery, discovery rules, the RTSC Products page, the resource explorer supplier, the preference provider. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ProductsTest {

    static final Path SAMPLES = Paths.get(System.getProperty("rtsc.discoveryPath")).toAbsolutePath().normalize();
    static final String[] NODES = { RTSCProjectCorePreferences.QUALIFIER, "org.eclipse.rtsc.xdctools.managedbuild.ui" };
    final List<Map<String, String>> saved = new ArrayList<>();
    Path tmp;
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
            p.clear();
            for (Map.Entry<String, String> e : saved.get(i).entrySet())
                p.put(e.getKey(), e.getValue());
            p.flush();
        }
        RTSCProductDiscoveryManager.INSTANCE.rediscover();
        try (Stream<Path> s = Files.walk(tmp)) {
            s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @Test
    @Order(1)
    public void startupDiscoversProducts() throws Exception {
        IConfigurationElement participant = Arrays.stream(Platform.getExtensionRegistry()
                .getConfigurationElementsFor("com.ti.common.stubs.startupParticipants"))
                .filter(e -> RTSCProjectUIStartup.class.getName().equals(e.getAttribute("class"))).findFirst().get();
        assertInstanceOf(IStartupParticipant.class, participant.createExecutableExtension("class"));
        // The runner calls it when the workbench starts: the products' macros appear without anyone asking.
        spinUntil(() -> VariablesPlugin.getDefault().getStringVariableManager().getValueVariable("COM_TI_RTSC_XDCTOOLS_INSTALL_DIR") != null, 20000);
        assertEquals(SAMPLES.resolve("xdctools_3_30_01_25").toString(),
                VariablesPlugin.getDefault().getStringVariableManager().getValueVariable("COM_TI_RTSC_XDCTOOLS_INSTALL_DIR").getValue());
    }

    @Test
    public void discoveryFindsTypesVersionsAndRepositories() throws Exception {
        ProductDiscoveryManager generic = ProductDiscoveryManager.INSTANCE;
        Set<IProductType> types = generic.getProductTypes();
        assertEquals(List.of("XDCtools", "Development Kits", "DSP/BIOS", "Grace", "SYS/BIOS"),
                types.stream().map(IProductType::getName).collect(Collectors.toList()));
        assertSame(XDCToolDiscoveryManager.XDC_PRODUCT_TYPE, types.iterator().next());
        assertEquals("com.ti.rtsc.XDCtools", RTSCProductDiscoveryManager.XDC_PRODUCT_TYPE.getId());
        types.remove(RTSCProductDiscoveryManager.XDC_PRODUCT_TYPE);
        assertTrue(generic.getProductTypes().contains(RTSCProductDiscoveryManager.XDC_PRODUCT_TYPE), "a copy");
        assertEquals("com.ti.rtsc.XDCtools", generic.resolveProductTypeId("COM.TI.RTSC.xdctools"));
        assertEquals("com.example.none", generic.resolveProductTypeId("com.example.none"));
        IProductType sysbios = generic.getProductType("com.ti.rtsc.SYSBIOS");
        assertEquals(List.of(Version.parse("6.37.0.20"), Version.parse("6.35.4.50")),
                generic.getProducts(sysbios).stream().map(IProduct::getVersion).collect(Collectors.toList()));
        assertEquals(Version.parse("6.37.0.20"), generic.getHighestAvailableVersion(sysbios));
        assertEquals(Set.of("Grace", "SYS/BIOS"), names(RTSCProductDiscoveryManager.INSTANCE.getPackageContributingProductTypes(false)));
        assertEquals(Set.of("XDCtools", "Grace", "SYS/BIOS"), names(RTSCProductDiscoveryManager.INSTANCE.getPackageContributingProductTypes(true)));

        // The RTSC view of a generic product; its portable forms resolve to its repositories.
        RTSCProduct bios = RTSCProduct.getAdapter(generic.getProducts(sysbios).iterator().next());
        IPath packages = IPath.fromFile(SAMPLES.resolve("sysbios_6_37_00_20/packages").toFile());
        assertEquals(Set.of(packages), bios.getPackageRepositoryLocations());
        assertEquals("COM_TI_RTSC_SYSBIOS_REPOS", bios.getRepoMacroName());
        assertEquals(List.of("${COM_TI_RTSC_SYSBIOS_REPOS}"), bios.getPortablePackageRepositoryLocations(false));
        List<String> expanded = bios.getPortablePackageRepositoryLocations(true);
        assertEquals(List.of("${COM_TI_RTSC_SYSBIOS_INSTALL_DIR}/packages"), expanded);
        assertEquals(packages, IPath.fromOSString(VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(expanded.get(0))));
        assertTrue(bios.containsPlatforms());
        RTSCProduct grace = RTSCProduct.getAdapter(generic.getProducts(generic.getProductType("com.ti.sdo.grace")).iterator().next());
        assertEquals(List.of("${GRACE_REPOS}"), grace.getPortablePackageRepositoryLocations());
        assertFalse(grace.containsPlatforms());
        RTSCProduct devkits = RTSCProduct.getAdapter(generic.getProducts(generic.getProductType("com.devkits")).iterator().next());
        assertTrue(devkits.getPortablePackageRepositoryLocations(true).isEmpty());
        assertNull(devkits.getRepoMacroName());

        // Rediscovery after the path changes; versions order by number, not by text.
        Path xdc39 = copy("xdctools_3_30_01_25", tmp.resolve("xdctools_3_9"), "3.9.0");
        RTSCProductDiscoveryManager.INSTANCE.setDiscoveryPath(List.of(IPath.fromFile(SAMPLES.toFile()), IPath.fromFile(xdc39.toFile())));
        assertEquals(List.of(Version.parse("3.30.1.25"), Version.parse("3.25.6.96"), Version.parse("3.9")), XDCToolDiscoveryManager.getToolVersions2());
        RTSCProductDiscoveryManager.INSTANCE.setDiscoveryPath(List.of(IPath.fromFile(tmp.toFile())));
        assertEquals(List.of("XDCtools"), generic.getProductTypes().stream().map(IProductType::getName).collect(Collectors.toList()));
        assertEquals(Version.parse("3.9"), XDCToolDiscoveryManager.getHighestAvailableVersion());
        assertSame(Version.ZERO, generic.getHighestAvailableVersion(sysbios));
        assertTrue(RTSCProductDiscoveryManager.INSTANCE.getPackageContributingProductTypes(false).isEmpty());
    }

    @Test
    public void productsPageFromLinkEditsPathAndAutodiscovery() throws Exception {
        dialog = PreferencesUtil.createPreferenceDialogOn(shell(), PluginStartTest.PREFERENCE_PAGE_ID, null, null);
        dialog.setBlockOnOpen(false);
        dialog.open();
        Link link = widgets((Composite) ((org.eclipse.jface.preference.PreferencePage) dialog.getSelectedPage()).getControl(), Link.class).get(0);
        link.notifyListeners(SWT.Selection, new Event());
        Composite page = (Composite) assertInstanceOf(RTSCProductsPreferencePage.class, dialog.getSelectedPage()).getControl();
        Tree tree = widgets(page, Tree.class).get(0);
        assertEquals(List.of("XDCtools", "Development Kits", "DSP/BIOS", "Grace", "SYS/BIOS"),
                Arrays.stream(tree.getItems()).map(TreeItem::getText).collect(Collectors.toList()));

        Button auto = widgets(page, Button.class).stream().filter(b -> (b.getStyle() & SWT.CHECK) != 0).findFirst().get();
        boolean enabled = RTSCProjectUIPreferences.isAutodiscoveryEnabled();
        assertEquals(enabled, auto.getSelection());
        auto.setSelection(!enabled);
        auto.notifyListeners(SWT.Selection, new Event());
        assertEquals(!enabled, RTSCProjectUIPreferences.isAutodiscoveryEnabled());

        Path xdc = copy("xdctools_3_30_01_25", tmp.resolve("xdctools_3_40"), "3.40.0.1");
        chooseFolder(xdc);
        press(page, "&Add...");
        org.eclipse.swt.widgets.List path = widgets(page, org.eclipse.swt.widgets.List.class).get(0);
        assertEquals(xdc.toString(), path.getItem(path.getItemCount() - 1));
        assertFalse(versions(tree).contains(Version.parse("3.40.0.1")), "not applied before Refresh");
        press(page, "&Refresh");
        assertEquals(List.of(Version.parse("3.40.0.1"), Version.parse("3.30.1.25"), Version.parse("3.25.6.96")), XDCToolDiscoveryManager.getToolVersions2());
        assertTrue(versions(tree).contains(Version.parse("3.40.0.1")));

        path.select(path.getItemCount() - 1);
        path.notifyListeners(SWT.Selection, new Event());
        press(page, "&Remove");
        assertFalse(Arrays.asList(path.getItems()).contains(xdc.toString()));
        press(page, "&Refresh");
        assertFalse(versions(tree).contains(Version.parse("3.40.0.1")));
        assertFalse(RTSCProductDiscoveryManager.INSTANCE.getDiscoveryPath().contains(IPath.fromFile(xdc.toFile())));
    }

    @Test
    public void installNewAndUninstall() throws Exception {
        Path dir = Files.createDirectory(tmp.resolve("new"));
        copy("sysbios_6_37_00_20", dir.resolve("sysbios_6_40_00_01"), "6.40.00.01");
        copy("xdctools_3_30_01_25", dir.resolve("xdctools_3_40_00_01"), "3.40.00.01");
        Path empty = Files.createDirectory(tmp.resolve("empty"));
        dialog = PreferencesUtil.createPreferenceDialogOn(shell(), RTSCProductsPreferencePage.PAGE_ID, null, null);
        dialog.setBlockOnOpen(false);
        dialog.open();
        Composite page = (Composite) ((RTSCProductsPreferencePage) dialog.getSelectedPage()).getControl();
        Tree tree = widgets(page, Tree.class).get(0);
        Set<Version> before = versions(tree);

        // A folder with no product: an error, and the path does not keep it.
        AtomicBoolean error = answer("Problem Occurred", IDialogConstants.OK_LABEL);
        chooseFolder(empty);
        press(page, "&Install New...");
        assertTrue(error.get());
        assertFalse(RTSCProductDiscoveryManager.INSTANCE.getDiscoveryPath().contains(IPath.fromFile(empty.toFile())));
        assertEquals(before, versions(tree));

        // A folder of two products: both show; the new extension site asks for a restart.
        AtomicBoolean restart = answer("Restart", IDialogConstants.NO_LABEL);
        chooseFolder(dir);
        press(page, "&Install New...");
        spinUntil(restart::get, 10000);
        assertTrue(restart.get(), "restart requested");
        assertTrue(versions(tree).containsAll(List.of(Version.parse("6.40.0.1"), Version.parse("3.40.0.1"))));

        // Uninstall: enabled only while a product is selected; the selected products leave the tree.
        Button uninstall = button(page, "&Uninstall");
        assertFalse(uninstall.getEnabled());
        List<TreeItem> items = items(tree);
        TreeItem type = items.stream().filter(i -> i.getData() instanceof RTSCProductType).findFirst().get();
        select(tree, type);
        assertFalse(uninstall.getEnabled());
        List<TreeItem> selection = new ArrayList<>(List.of(type));
        items.stream().filter(i -> i.getData() instanceof RTSCProductDescriptor
                && ((RTSCProductDescriptor) i.getData()).getLocation().toFile().toPath().startsWith(dir)).forEach(selection::add);
        assertEquals(3, selection.size());
        select(tree, selection.toArray(new TreeItem[0]));
        assertTrue(uninstall.getEnabled());
        AtomicBoolean confirm = answer("Uninstall Products", IDialogConstants.OK_LABEL);
        restart = answer("Restart", IDialogConstants.NO_LABEL);
        press(page, "&Uninstall");
        assertTrue(confirm.get());
        spinUntil(restart::get, 10000);
        assertTrue(restart.get(), "restart requested after the site is removed");
        assertEquals(before, versions(tree));
    }

    @Test
    public void resourceExplorerListsHighestVersionsWithResources() throws Exception {
        IWorkbenchPage wp = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        ResourceExplorerView view = (ResourceExplorerView) wp.showView("com.ti.common.project.ui.internal.resexplorer.ResourceExplorerView");
        try {
            TreeItem[] rows = view.getTree().getItems();
            assertEquals(List.of("Development Kits 1.0", "Grace 1.10.0.17", "SYS/BIOS 6.37.0.20"),
                    Arrays.stream(rows).map(r -> r.getText(0) + " " + r.getText(1)).collect(Collectors.toList()));
            assertEquals(SAMPLES.resolve("sysbios_6_37_00_20/resources").toString(), rows[2].getItems()[0].getText(2));
        } finally {
            wp.hideView(view);
        }
        IResourceContentSupplier supplier = (IResourceContentSupplier) Arrays.stream(Platform.getExtensionRegistry()
                .getConfigurationElementsFor(ResourceExplorerView.EXTENSION_POINT)).findFirst().get().createExecutableExtension("class");
        assertTrue(supplier.overridesExternalContribution(IPath.fromOSString("/opt/SYSBIOS_6_30_01")));
        assertTrue(supplier.overridesExternalContribution(IPath.fromOSString("/opt/grace")));
        assertFalse(supplier.overridesExternalContribution(IPath.fromOSString("/opt/xdctools_3_20")), "no XDCtools resources");
        assertFalse(supplier.overridesExternalContribution(IPath.fromOSString("/opt/sysbiosx_6_30")));
    }

    @Test
    public void preferenceProviderAnswersOtherPlugins() throws Exception {
        RTSCPreferenceProvider provider = RTSCPreferenceProvider.INSTANCE;
        IPath xdc330 = IPath.fromFile(SAMPLES.resolve("xdctools_3_30_01_25").toFile());
        RTSCProjectCorePreferences.setXDCVersion(null);
        assertEquals(xdc330, provider.getXDCToolLocation());
        RTSCProjectCorePreferences.setXDCVersion(Version.parse("3.25.6.96"));
        assertEquals(IPath.fromFile(SAMPLES.resolve("xdctools_3_25_06_96").toFile()), provider.getXDCToolLocation());
        RTSCProjectCorePreferences.setXDCVersion(Version.parse("3.26"));
        assertEquals(xdc330, provider.getXDCToolLocation(), "the lowest newer version serves");
        RTSCProjectCorePreferences.setXDCVersion(Version.parse("4.0"));
        assertNull(provider.getXDCToolLocation());

        RTSCProjectCorePreferences.setProducts(null);
        assertTrue(provider.enableRTSCProduct("com.ti.rtsc.SYSBIOS"));
        assertEquals(Set.of(new ProductReference("com.ti.rtsc.SYSBIOS", Version.parse("6.37.0.20"))), provider.getProducts2());
        @SuppressWarnings("deprecation")
        Set<RTSCProductReference> rtsc = provider.getProducts();
        assertEquals(IPath.fromFile(SAMPLES.resolve("sysbios_6_37_00_20").toFile()), rtsc.iterator().next().getProduct().getLocation());
        assertFalse(provider.enableRTSCProduct("com.example.none"));
        assertEquals(1, provider.getProducts2().size());
        RTSCProjectCorePreferences.setXDCPath(List.of("/a/packages", "${GRACE_REPOS}"));
        assertEquals(List.of(IPath.fromOSString("/a/packages"), IPath.fromOSString("${GRACE_REPOS}")), provider.getXDCPath());

        // Codegen location: the first contribution that is a core preference provider.
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        Object token = registry.getClass().getMethod("getTemporaryUserToken").invoke(registry);
        String xml = "<plugin><extension id=\"codegen\" point=\"com.ti.common.stubs.buildPreferencePageContributions\">"
                + "<contribution class=\"" + Codegen.class.getName() + ":/first\"/><contribution class=\"" + Codegen.class.getName() + ":/second\"/>"
                + "</extension></plugin>";
        IContributor contributor = ContributorFactoryOSGi.createContributor(Platform.getBundle("org.eclipse.rtsc.xdctools.managedbuild.ui.tests"));
        assertTrue(registry.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), contributor, false, null, null, token));
        try {
            assertEquals(IPath.fromOSString("/first"), provider.getCodegenToolLocation());
        } finally {
            registry.removeExtension(registry.getExtension(contributor.getName() + ".codegen"), token);
        }
        assertNull(provider.getCodegenToolLocation());
    }

    /** A build preference contribution that gives the codegen location named in its registration. */
    public static class Codegen implements IBuildPreferencePageContribution, ICorePreferenceProvider, IExecutableExtension {
        String location;
        public void setInitializationData(IConfigurationElement c, String p, Object data) { location = (String) data; }
        public IPath getCodegenToolLocation() { return IPath.fromOSString(location); }
        public void init(BuildPreferencePageViewer v, IDialogSettings s) {}
        public void initWithDefaults(BuildPreferencePageViewer v, IDialogSettings s) {}
        public void dispose() {}
        public void contributeControls(Composite parent) {}
        public void initializeControls() {}
        public void onDataChanged(Object data, Object newValue) {}
        public void persistUserData() {}
    }

    // ---- helpers

    static Set<String> names(Collection<? extends IProductType> types) {
        return types.stream().map(IProductType::getName).collect(Collectors.toSet());
    }

    /** Copies a sample installation and gives the copy another version. */
    Path copy(String sample, Path target, String version) throws Exception {
        Path from = SAMPLES.resolve(sample);
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator)
                Files.copy(p, target.resolve(from.relativize(p).toString()));
        }
        Path props = target.resolve("product.properties");
        Files.writeString(props, Files.readString(props).replaceAll("(?m)^version=.*$", "version=" + version));
        return target;
    }

    static Shell shell() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    }

    static void spinUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            while (display.readAndDispatch()) {
            }
            Thread.sleep(20);
        }
    }

    static <T extends Widget> List<T> widgets(Composite parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Control c : parent.getChildren()) {
            if (type.isInstance(c))
                found.add(type.cast(c));
            if (c instanceof Composite)
                found.addAll(widgets((Composite) c, type));
        }
        return found;
    }

    static Button button(Composite parent, String text) {
        return widgets(parent, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    static void press(Composite parent, String text) {
        button(parent, text).notifyListeners(SWT.Selection, new Event());
    }

    static List<TreeItem> items(Tree tree) {
        List<TreeItem> all = new ArrayList<>();
        for (TreeItem type : tree.getItems()) {
            all.add(type);
            all.addAll(Arrays.asList(type.getItems()));
        }
        return all;
    }

    static Set<Version> versions(Tree tree) {
        return items(tree).stream().filter(i -> i.getData() instanceof RTSCProductDescriptor)
                .map(i -> ((RTSCProductDescriptor) i.getData()).getVersion()).collect(Collectors.toSet());
    }

    static void select(Tree tree, TreeItem... items) {
        tree.setSelection(items);
        tree.notifyListeners(SWT.Selection, new Event());
    }

    /** Presses the button of the next modal shell with the title, when it opens. */
    static AtomicBoolean answer(String title, String label) {
        AtomicBoolean done = new AtomicBoolean();
        Display display = Display.getCurrent();
        int[] tries = { 0 };
        Runnable[] poll = { null };
        poll[0] = () -> {
            for (Shell s : display.getShells()) {
                if (s.isVisible() && title.equals(s.getText())) {
                    done.set(true);
                    button(s, label).notifyListeners(SWT.Selection, new Event());
                    return;
                }
            }
            if (++tries[0] < 600)
                display.timerExec(50, poll[0]);
        };
        display.timerExec(50, poll[0]);
        return done;
    }

    /**
     * Answers the next folder dialog (a native GTK file chooser, which SWT widgets cannot reach) with the folder:
     * selects it through GTK and sends the dialog's accept response.
     */
    static void chooseFolder(Path folder) {
        Display display = Display.getCurrent();
        String uri = "file://" + folder.toAbsolutePath();
        int[] tries = { 0 };
        Runnable[] poll = { null };
        poll[0] = () -> {
            try {
                long chooser = 0;
                long list = (long) gtk("gtk.GTK", "gtk_window_list_toplevels");
                for (long l = list; l != 0; l = (long) gtk("gtk.OS", "g_list_next", l)) {
                    long w = (long) gtk("gtk.OS", "g_list_data", l);
                    if ("GtkFileChooserDialog".equals(string((long) gtk("gtk.OS", "G_OBJECT_TYPE_NAME", w), false))
                            && (boolean) gtk("gtk.GTK", "gtk_widget_get_visible", w))
                        chooser = w;
                }
                gtk("gtk.OS", "g_list_free", list);
                if (chooser != 0) {
                    if (uri.equals(string((long) gtk("gtk3.GTK3", "gtk_file_chooser_get_uri", chooser), true))) {
                        gtk("gtk.OS", "g_signal_emit_by_name", chooser, "response\0".getBytes(StandardCharsets.UTF_8), -3L);
                        return;
                    }
                    if (tries[0] % 10 == 0)
                        gtk("gtk3.GTK3", "gtk_file_chooser_set_uri", chooser, (uri + "\0").getBytes(StandardCharsets.UTF_8));
                }
            } catch (ReflectiveOperationException x) {
                throw new IllegalStateException(x);
            }
            if (++tries[0] < 300)
                display.timerExec(100, poll[0]);
        };
        display.timerExec(100, poll[0]);
    }

    static Object gtk(String type, String name, Object... args) throws ReflectiveOperationException {
        Class<?> c = Class.forName("org.eclipse.swt.internal." + type, true, Display.class.getClassLoader());
        Class<?>[] types = Arrays.stream(args).map(a -> a instanceof Long ? long.class : a.getClass()).toArray(Class[]::new);
        Method m = c.getMethod(name, types);
        return m.invoke(null, args);
    }

    static String string(long pointer, boolean free) throws ReflectiveOperationException {
        if (pointer == 0)
            return null;
        byte[] bytes = new byte[(int) gtk("C", "strlen", pointer)];
        gtk("C", "memmove", bytes, pointer, (long) bytes.length);
        if (free)
            gtk("gtk.OS", "g_free", pointer);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
