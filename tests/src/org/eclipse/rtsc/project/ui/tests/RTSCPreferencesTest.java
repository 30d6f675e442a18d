package org.eclipse.rtsc.project.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.ProductReference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.rtsc.project.core.RTSCProjectCorePreferences;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Window > Preferences > RTSC: the settings page in PREFERENCES mode and its products tree. */
public class RTSCPreferencesTest {

    private final Map<String, String> saved = new HashMap<>();
    private PreferenceDialog dialog;

    static String repo(String product) {
        return RTSCProductDiscoveryManager.INSTANCE.getDiscoveryPath().get(0).append(product).append("packages").toString();
    }

    @BeforeEach
    public void savePreferences() throws Exception {
        IEclipsePreferences node = InstanceScope.INSTANCE.getNode(RTSCProjectCorePreferences.QUALIFIER);
        for (String key : node.keys())
            saved.put(key, node.get(key, null));
    }

    @AfterEach
    public void restorePreferences() throws Exception {
        if (dialog != null && dialog.getShell() != null)
            dialog.close();
        IEclipsePreferences node = InstanceScope.INSTANCE.getNode(RTSCProjectCorePreferences.QUALIFIER);
        node.clear();
        saved.forEach(node::put);
        node.flush();
    }

    private Composite open() {
        dialog = PreferencesUtil.createPreferenceDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                PluginStartTest.PREFERENCE_PAGE_ID, null, null);
        dialog.setBlockOnOpen(false);
        dialog.open();
        return (Composite) ((org.eclipse.jface.preference.PreferencePage) dialog.getSelectedPage()).getControl();
    }

    private void okAndClose() {
        Ui.pressOk(dialog.getShell());
        dialog = null;
    }

    private static void addProduct(Composite page, String type, String version) {
        Ui.onDialog(s -> {
            List<Combo> combos = Ui.find(s, Combo.class);
            choose(combos.get(0), type);
            choose(combos.get(1), version);
            Ui.pressOk(s);
        });
        Ui.click(Ui.button(page, "Add..."));
    }

    static void choose(Combo combo, String item) {
        combo.select(Arrays.asList(combo.getItems()).indexOf(item));
        combo.notifyListeners(SWT.Selection, new Event());
    }

    @Test
    public void preferencesAreStoredShownAndRestoredToDefaults() {
        RTSCProjectCorePreferences.setXDCVersion(Version.parse("3.25.6.96"));
        RTSCProjectCorePreferences.setProducts(Set.of(new ProductReference("com.ti.rtsc.SYSBIOS", Version.parse("6.37.0.20"))));
        RTSCProjectCorePreferences.setXDCPath(List.of(repo("sysbios_6_37_00_20")));
        RTSCProjectCorePreferences.setRTSCTarget("ti.targets.msp430.MSP430");
        RTSCProjectCorePreferences.setRTSCPlatform(null);

        Composite page = open();
        Tree tree = Ui.find(page, Tree.class).get(0);
        assertEquals(List.of("Products", "  XDCtools  [3.25.6.96]", "  SYS/BIOS  [6.37.0.20]", "Repositories", "  " + repo("sysbios_6_37_00_20")),
                Ui.labels(tree));
        Text target = Ui.find(page, Text.class).get(0);
        assertEquals("ti.targets.msp430.MSP430", target.getText());
        // the platform box loads the platforms of the repositories and of XDCtools when it gets the focus
        Combo platform = Ui.find(page, Combo.class).get(0);
        platform.notifyListeners(SWT.FocusIn, new Event());
        assertEquals(List.of("ti.platforms.msp430:$deviceId$", "ti.platforms.sim430", "ti.platforms.generic"), Arrays.asList(platform.getItems()));
        platform.setText("ti.platforms.sim430");
        target.setText("ti.targets.msp430.MSP430X");
        okAndClose();

        assertEquals("ti.targets.msp430.MSP430X", RTSCProjectCorePreferences.getRTSCTarget());
        assertEquals("ti.platforms.sim430", RTSCProjectCorePreferences.getRTSCPlatform());
        assertEquals(Version.parse("3.25.6.96"), RTSCProjectCorePreferences.getXDCVersion());
        assertEquals(List.of(repo("sysbios_6_37_00_20")), RTSCProjectCorePreferences.getXDCPath());

        page = open();
        assertEquals("ti.targets.msp430.MSP430X", Ui.find(page, Text.class).get(0).getText());
        assertEquals("ti.platforms.sim430", Ui.find(page, Combo.class).get(0).getText());
        Ui.click(Ui.button(page, "Restore Defaults"));
        assertEquals(0, Ui.find(page, Tree.class).get(0).getItemCount());
        assertEquals("", Ui.find(page, Text.class).get(0).getText());
        okAndClose();
        assertNull(RTSCProjectCorePreferences.getXDCVersion());
        assertTrue(RTSCProjectCorePreferences.getProducts().isEmpty());
        assertTrue(RTSCProjectCorePreferences.getXDCPath().isEmpty());
    }

    @Test
    public void productsTreeRules() {
        Composite page = open();
        Tree tree = Ui.find(page, Tree.class).get(0);
        // the XDCtools type is offered from the preferences; XDCtools takes its own slot, a second one replaces it
        addProduct(page, "XDCtools", "3.30.1.25");
        addProduct(page, "SYS/BIOS", "6.37.0.20");
        addProduct(page, "Grace", "1.10.0.17");
        addProduct(page, "XDCtools", "3.25.6.96");
        assertEquals(List.of("Products", "  XDCtools  [3.25.6.96]", "  SYS/BIOS  [6.37.0.20]", "  Grace  [1.10.0.17]",
                "Repositories", "  " + repo("sysbios_6_37_00_20"), "  " + repo("grace_1_10_00_17")), Ui.labels(tree));

        // a product moves with its repositories
        Ui.select(tree, "Grace", false);
        Ui.click(Ui.button(page, "Up"));
        assertEquals(List.of("Products", "  XDCtools  [3.25.6.96]", "  Grace  [1.10.0.17]", "  SYS/BIOS  [6.37.0.20]",
                "Repositories", "  " + repo("grace_1_10_00_17"), "  " + repo("sysbios_6_37_00_20")), Ui.labels(tree));

        // edit a product in place (double-click); its repository is replaced where it was
        Ui.onDialog(s -> {
            List<Combo> combos = Ui.find(s, Combo.class);
            assertEquals(Ui.find(s, Combo.class).get(0).getText(), "SYS/BIOS");
            choose(combos.get(1), "6.35.4.50");
            Ui.pressOk(s);
        });
        Ui.select(tree, "SYS/BIOS", true);
        assertEquals(List.of("Products", "  XDCtools  [3.25.6.96]", "  Grace  [1.10.0.17]", "  SYS/BIOS  [6.35.4.50]",
                "Repositories", "  " + repo("grace_1_10_00_17"), "  " + repo("sysbios_6_35_04_50")), Ui.labels(tree));

        // editing XDCtools offers the XDCtools type only
        String[][] types = new String[1][];
        Ui.select(tree, "XDCtools", false);
        Ui.onDialog(s -> {
            types[0] = Ui.find(s, Combo.class).get(0).getItems();
            s.close();
        });
        Ui.click(Ui.button(page, "Edit..."));
        assertEquals(List.of("XDCtools"), Arrays.asList(types[0]));

        // Details shows the product's installation
        String[] location = new String[1];
        Ui.select(tree, "Grace", false);
        Ui.onDialog(s -> {
            location[0] = Ui.find(s, Text.class).get(2).getText();
            Ui.pressOk(s);
        });
        Ui.click(Ui.button(page, "Details..."));
        assertTrue(location[0].endsWith("grace_1_10_00_17"), location[0]);

        // add a repository, edit it; exclude one: it stays listed but leaves the XDC path
        Ui.onDialog(s -> {
            Ui.click(Ui.button(s, "Specify repository:"));
            Ui.find(s, Text.class).get(0).setText(" /no/such/repo ");
            Ui.pressOk(s);
        });
        Ui.click(Ui.button(page, "Add..."));
        Ui.onDialog(s -> {
            Text text = Ui.find(s, Text.class).get(0);
            assertEquals("/no/such/repo", text.getText());
            text.setText("/no/other/repo");
            Ui.pressOk(s);
        });
        Ui.select(tree, "/no/such/repo", true);
        Ui.select(tree, repo("grace_1_10_00_17"), false);
        Ui.click(Ui.button(page, "Exclude"));
        assertTrue(Ui.labels(tree).contains("  " + repo("grace_1_10_00_17")));
        // XDCtools may be removed in the preferences
        Ui.select(tree, "XDCtools", false);
        Ui.click(Ui.button(page, "Remove"));
        okAndClose();

        assertNull(RTSCProjectCorePreferences.getXDCVersion());
        assertEquals(List.of(new ProductReference("com.ti.sdo.grace", Version.parse("1.10.0.17")),
                new ProductReference("com.ti.rtsc.SYSBIOS", Version.parse("6.35.4.50"))), List.copyOf(RTSCProjectCorePreferences.getProducts()));
        assertEquals(List.of(repo("sysbios_6_35_04_50"), "/no/other/repo"), RTSCProjectCorePreferences.getXDCPath());
        assertEquals(Map.of(repo("grace_1_10_00_17"), 0), RTSCProjectCorePreferences.getInactiveRepositories());

        // reopened: the excluded repository is back in its place; removing a product takes its repositories
        page = open();
        tree = Ui.find(page, Tree.class).get(0);
        assertEquals(List.of("Products", "  Grace  [1.10.0.17]", "  SYS/BIOS  [6.35.4.50]", "Repositories",
                "  " + repo("grace_1_10_00_17"), "  " + repo("sysbios_6_35_04_50"), "  /no/other/repo"), Ui.labels(tree));
        Ui.select(tree, "Grace", false);
        Ui.click(Ui.button(page, "Remove"));
        assertFalse(Ui.labels(tree).contains("  " + repo("grace_1_10_00_17")));
    }
}
