/*
 * Drives the RTSC settings page through its real SWT widgets in the preference dialog, the
 * new-project wizard and the product and repository dialogs, then checks what was stored. Helpers
 * find controls by walking the widget tree and fire selection events directly. Dialogs that a
 * click opens are answered by a poller on a display timer. onDialog arms the poller before a
 * click, the poller runs the action on the first new visible Window shell, and the check after the
 * click rethrows that action's failure or reports that no dialog appeared. The instance preference
 * node is saved before each test and restored afterward.
 */
package org.eclipse.rtsc.project.ui.tests;

import static org.eclipse.rtsc.builddefinitions.xdc.XDCCoreMessages.*;
import static org.eclipse.rtsc.project.core.RTSCProjectCorePreferences.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.templates.ProjectTemplateReference;
import com.ti.common.project.ui.internal.wizards.*;

import java.nio.file.Files;
import java.util.*;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.*;
import org.eclipse.jface.dialogs.*;
import org.eclipse.jface.preference.*;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.rtsc.project.core.RTSCProjectCorePreferences;
import org.eclipse.rtsc.project.ui.*;
import org.eclipse.rtsc.project.ui.dialogs.*;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.*;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.*;

/** The RTSC settings page: in Window > Preferences > RTSC, in the new-project wizard; the product dialogs. */
public class RTSCSettingsPageTest {

	/**
	 * The first discovery path plus a slash; labels and select strip this prefix so expected tree
	 * text can name installations relatively.
	 */
	static final String PRODUCTS = RTSCProductDiscoveryManager.INSTANCE.getDiscoveryPath().get(0).toString() + "/";
	private final IEclipsePreferences node = InstanceScope.INSTANCE.getNode(RTSCProjectCorePreferences.QUALIFIER);
	/**
	 * Snapshot of the preference node taken before each test, put back afterward.
	 */
	private final Map<String, String> saved = new HashMap<>();
	/**
	 * Set while a preference dialog is open, so restorePreferences can close one that a failed
	 * test left open.
	 */
	private PreferenceDialog dialog;
	/**
	 * Thrown by a dialog action inside the poller; the next check rethrows it.
	 */
	private static Throwable failure;
	/**
	 * The armed poller, non-null until it finds a dialog or check cancels it.
	 */
	private static Runnable pending;

	static String repo(String product) {
		return PRODUCTS + product + "/packages";
	}

	@BeforeEach
	public void savePreferences() throws Exception {
		for (String key : node.keys())
			saved.put(key, node.get(key, null));
	}

	@AfterEach
	public void restorePreferences() throws Exception {
		// JFace clears the shell when a window closes, so a non-null shell means the dialog is
		// still open.
		if (dialog != null && dialog.getShell() != null)
			dialog.close();
		// Clearing first also drops keys the test added, leaving exactly the saved pairs.
		node.clear();
		saved.forEach(node::put);
		RTSCProductDiscoveryManager.INSTANCE.rediscover();
	}

	/**
	 * Depth-first and in child order, so a matching Composite comes before its descendants; root
	 * itself is never included.
	 */
	static <T extends Control> List<T> find(Composite root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control c : root.getChildren()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Composite)
				found.addAll(find((Composite) c, type));
		}
		return found;
	}

	/**
	 * Matches the text with mnemonic ampersands removed, so "Add..." finds "&Add...", or the
	 * widget data, which is how a JFace dialog button's id such as IDialogConstants.OK_ID is
	 * matched; the first match in tree order wins.
	 */
	static Button button(Composite root, Object label) {
		for (Button b : find(root, Button.class))
			if (b.getText().replace("&", "").equals(label) || label.equals(b.getData()))
				return b;
		throw new AssertionError("no button " + label);
	}

	/** Clicks a button (flips a toggle, selects a radio); rethrows a failure of a dialog it opened. */
	static void click(Button b) {
		// notifyListeners does not change selection state, so radios and toggles are flipped by
		// hand; a radio deselects the other buttons in its parent.
		if ((b.getStyle() & SWT.RADIO) != 0)
			for (Button other : find(b.getParent(), Button.class))
				other.setSelection(other == b);
		else if ((b.getStyle() & SWT.TOGGLE) != 0)
			b.setSelection(!b.getSelection());
		// Listeners run synchronously; a blocking dialog they open runs its own event loop, which
		// is where the poller's timer fires.
		b.notifyListeners(SWT.Selection, new Event());
		check();
	}

	private static void check() {
		// A poller still pending means no new dialog appeared; this takes precedence over a stored
		// failure.
		Throwable t = pending != null ? new Throwable("no dialog opened") : failure;
		// A negative delay cancels the scheduled poller so it cannot answer a later dialog.
		if (pending != null)
			Display.getCurrent().timerExec(-1, pending);
		// Both fields are cleared in every case, so the next click starts fresh.
		pending = null;
		failure = null;
		if (t != null)
			throw new AssertionError(t);
	}

	static void pressOk(Shell shell) {
		click(button(shell, IDialogConstants.OK_ID));
	}

	/** Answers the next dialog that opens (set up right before the click). */
	static void onDialog(Consumer<Shell> action) {
		// Snapshot taken now, so only a shell opened after this call is answered.
		List<Shell> before = List.of(Display.getCurrent().getShells());
		pending = new Runnable() {
			public void run() {
				for (Shell s : Display.getCurrent().getShells())
					if (!before.contains(s) && s.isVisible() && s.getData() instanceof Window) {
						// Cleared before the action runs, so a check inside the action, or the one
						// after the outer click, sees the dialog as answered.
						pending = null;
						try {
							action.accept(s);
						} catch (Throwable t) {
							failure = t;
							// Closing the shell lets the blocking open return, so the outer click
							// reaches check and rethrows the failure.
							s.close();
						}
						return;
					}
				// No new dialog yet, so it polls again every 50 ms until one appears or check
				// cancels it.
				Display.getCurrent().timerExec(50, this);
			}
		};
		Display.getCurrent().timerExec(50, pending);
	}

	/**
	 * Flattens the two-level tree to text: each top item followed by ';' and each child by a
	 * leading space and ';', e.g. "Repositories; kernel_6_37_00_20/packages;".
	 */
	static String labels(Tree tree) {
		StringBuilder labels = new StringBuilder();
		for (TreeItem top : tree.getItems()) {
			labels.append(top.getText()).append(';');
			for (TreeItem child : top.getItems())
				labels.append(' ').append(child.getText().replace(PRODUCTS, "")).append(';');
		}
		return labels.toString();
	}

	/**
	 * Searches only second-level items and is case-sensitive, so "Grace" finds the product and
	 * "grace" its repository; a double-click is sent as DefaultSelection.
	 */
	static void select(Tree tree, String prefix, boolean doubleClick) {
		for (TreeItem top : tree.getItems())
			for (TreeItem item : top.getItems())
				if (item.getText().replace(PRODUCTS, "").startsWith(prefix)) {
					tree.setSelection(item);
					Event e = new Event();
					e.item = item;
					tree.notifyListeners(doubleClick ? SWT.DefaultSelection : SWT.Selection, e);
					// Selecting or double-clicking may open a dialog, whose answer is checked
					// here.
					check();
					return;
				}
		throw new AssertionError(prefix + " not in " + labels(tree));
	}

	static void choose(Combo combo, String item) {
		// An item not in the combo gives index -1, which Combo.select ignores, leaving the
		// selection as it was.
		combo.select(List.of(combo.getItems()).indexOf(item));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	static Shell shell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	private Composite open() {
		dialog = PreferencesUtil.createPreferenceDialogOn(shell(), PluginStartTest.PREFERENCE_PAGE_ID, null, null);
		// Opens without blocking so the test keeps running while the dialog is shown.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return (Composite) ((PreferencePage) dialog.getSelectedPage()).getControl();
	}

	private void okAndClose() {
		pressOk(dialog.getShell());
		// Cleared so restorePreferences does not try to close it again.
		dialog = null;
	}

	/**
	 * Combo 0 holds the product type and combo 1 the version; a null type leaves the type as the
	 * dialog shows it.
	 */
	private static void editProduct(Composite page, String button, String type, String version) {
		onDialog(s -> {
			if (type != null)
				choose(find(s, Combo.class).get(0), type);
			choose(find(s, Combo.class).get(1), version);
			pressOk(s);
		});
		click(button(page, button));
	}

	@Test
	public void preferencesAreStoredShownAndRestoredToDefaults() {
		// Preferences are set before the page opens, so the page shows them.
		setXDCVersion(Version.parse("3.25.6.96"));
		setProducts(Set.of(new ProductReference("rtsc.samples.kernel", Version.parse("6.37.0.20"))));
		setXDCPath(List.of(repo("kernel_6_37_00_20")));
		setRTSCTarget("acme.targets.m16.M16");

		Composite page = open();
		assertEquals("Products; XDCtools  [3.25.6.96]; RTSC Kernel  [6.37.0.20];Repositories; kernel_6_37_00_20/packages;",
				labels(find(page, Tree.class).get(0)));
		Text target = find(page, Text.class).get(0);
		assertEquals("acme.targets.m16.M16", target.getText());
		find(page, Combo.class).get(0).setText("acme.platforms.sim16");
		target.setText("acme.targets.m16.M16X");
		okAndClose();
		assertEquals("acme.targets.m16.M16X", getRTSCTarget());
		assertEquals("acme.platforms.sim16", getRTSCPlatform());
		assertEquals(Version.parse("3.25.6.96"), getXDCVersion());

		page = open();
		assertEquals("acme.targets.m16.M16X", find(page, Text.class).get(0).getText());
		assertEquals("acme.platforms.sim16", find(page, Combo.class).get(0).getText());
		click(button(page, "Restore Defaults"));
		// After Restore Defaults both the tree and the target text are empty, so together they
		// give "".
		assertEquals("", labels(find(page, Tree.class).get(0)) + find(page, Text.class).get(0).getText());
		okAndClose();
		assertNull(getXDCVersion());
		assertTrue(getProducts().isEmpty());
	}

	@Test
	public void productsTreeRules() {
		Composite page = open();
		Tree tree = find(page, Tree.class).get(0);
		// XDCtools is offered in the preferences and has a slot of its own; a product brings its repositories
		editProduct(page, "Add...", "XDCtools", "3.30.1.25");
		editProduct(page, "Add...", "RTSC Kernel", "6.37.0.20");
		editProduct(page, "Add...", "Grace", "1.10.0.17");
		// A second XDCtools replaces the first in its own top slot and brings no repository.
		editProduct(page, "Add...", "XDCtools", "3.25.6.96");
		assertEquals("Products; XDCtools  [3.25.6.96]; RTSC Kernel  [6.37.0.20]; Grace  [1.10.0.17];Repositories;"
				+ " kernel_6_37_00_20/packages; grace_1_10_00_17/packages;", labels(tree));
		// a product moves with its repositories
		select(tree, "Grace", false);
		click(button(page, "Up"));
		// a product edited by double-click keeps its place, and so do its repositories
		onDialog(s -> {
			assertEquals("RTSC Kernel", find(s, Combo.class).get(0).getText());
			choose(find(s, Combo.class).get(1), "6.35.4.50");
			pressOk(s);
		});
		select(tree, "RTSC Kernel", true);
		assertEquals("Products; XDCtools  [3.25.6.96]; Grace  [1.10.0.17]; RTSC Kernel  [6.35.4.50];Repositories;"
				+ " grace_1_10_00_17/packages; kernel_6_35_04_50/packages;", labels(tree));

		// editing XDCtools offers the XDCtools type only
		select(tree, "XDCtools", false);
		onDialog(s -> {
			assertEquals(List.of("XDCtools"), List.of(find(s, Combo.class).get(0).getItems()));
			s.close();
		});
		click(button(page, "Edit..."));
		// Details shows the product's installation
		select(tree, "Grace", false);
		onDialog(s -> {
			// The third text field of the details dialog holds the installation directory.
			assertEquals(PRODUCTS + "grace_1_10_00_17", find(s, Text.class).get(2).getText());
			pressOk(s);
		});
		click(button(page, "Details..."));

		// a repository is added (trimmed) and edited in place; an excluded one stays listed
		onDialog(s -> {
			// Choosing the radio enables the free repository field; the surrounding spaces are
			// trimmed on OK.
			click(button(s, "Specify repository:"));
			find(s, Text.class).get(0).setText(" /no/such/repo ");
			pressOk(s);
		});
		click(button(page, "Add..."));
		onDialog(s -> {
			assertEquals("/no/such/repo", find(s, Text.class).get(0).getText());
			find(s, Text.class).get(0).setText("/no/other/repo");
			pressOk(s);
		});
		select(tree, "/no/such/repo", true);
		// Lower case picks the grace repository entry, not the Grace product.
		select(tree, "grace", false);
		click(button(page, "Exclude"));
		// XDCtools may be removed in the preferences
		select(tree, "XDCtools", false);
		click(button(page, "Remove"));
		okAndClose();
		assertNull(getXDCVersion());
		// The excluded grace repository is left out of the stored path.
		assertEquals(List.of(repo("kernel_6_35_04_50"), "/no/other/repo"), getXDCPath());

		// reopened, the excluded repository is in its place; a removed product takes its repositories
		page = open();
		tree = find(page, Tree.class).get(0);
		assertEquals("Products; Grace  [1.10.0.17]; RTSC Kernel  [6.35.4.50];Repositories;"
				+ " grace_1_10_00_17/packages; kernel_6_35_04_50/packages; /no/other/repo;", labels(tree));
		select(tree, "grace", false);
		click(button(page, "Down"));
		// Down moves the grace repository below the kernel one, ahead of the user-added path.
		assertTrue(labels(tree).endsWith(" kernel_6_35_04_50/packages; grace_1_10_00_17/packages; /no/other/repo;"), labels(tree));
		select(tree, "Grace", false);
		click(button(page, "Remove"));
		assertEquals("Products; RTSC Kernel  [6.35.4.50];Repositories; kernel_6_35_04_50/packages; /no/other/repo;", labels(tree));
	}

	@Test
	public void wizardPageExpandsRepositoriesAndValidates() throws Exception {
		IWorkbench workbench = PlatformUI.getWorkbench();
		NewProjectWizard wizard = (NewProjectWizard) workbench.getNewWizardRegistry().findWizard(NewProjectWizard.class.getName()).createWizard();
		wizard.init(workbench, StructuredSelection.EMPTY);
		WizardDialog wizardDialog = new WizardDialog(shell(), wizard);
		wizardDialog.setBlockOnOpen(false);
		wizardDialog.open();
		try {
			ProjectTemplatesPage templates = wizard.getTemplatesPage();
			for (Object group : templates.getTemplateChildren(null))
				for (Object t : templates.getTemplateChildren(group))
					if (((ProjectTemplateReference) t).getId().equals("kernel.typical"))
						templates.selectTemplate((ProjectTemplateReference) t);
			RTSCSettingsPage settings = (RTSCSettingsPage) templates.getInjectedPages().get(0);
			Composite page = (Composite) find(wizardDialog.getShell(), TabFolder.class).get(0).getItem(0).getControl();
			Tree tree = find(page, Tree.class).get(0);
			// In the wizard, product repositories are shown as a single install macro.
			assertEquals("Products; XDCtools  [3.30.1.25]; RTSC Kernel  [6.37.0.20];Repositories; ${RTSC_SAMPLES_KERNEL_REPOS};", labels(tree));
			assertNull(templates.getErrorMessage());
			// outside the preferences Add does not offer XDCtools
			onDialog(s -> {
				assertEquals(List.of("Development Kits", "DSP/BIOS", "Grace", "RTSC Kernel"), List.of(find(s, Combo.class).get(0).getItems()));
				s.close();
			});
			click(button(page, "Add..."));

			// Expand lists a product's repositories under its install macro, and back; Exclude carries over
			select(tree, "${RTSC_SAMPLES_KERNEL_REPOS}", false);
			click(button(page, "Expand"));
			assertTrue(labels(tree).endsWith("Repositories; ${RTSC_SAMPLES_KERNEL_INSTALL_DIR}/packages;"), labels(tree));
			click(button(page, "Exclude"));
			click(button(page, "Expand"));
			assertTrue(labels(tree).endsWith("Repositories; ${RTSC_SAMPLES_KERNEL_REPOS};"), labels(tree));
			// With its only repository excluded, the page selects an empty XDC path.
			assertEquals(List.of(), settings.getSelectedXDCPath());

			// the validation messages as a user meets them; from XDCtools 3.30 a product must supply platforms
			select(tree, "RTSC Kernel", false);
			click(button(page, "Remove"));
			// Without the kernel nothing supplies platforms, which under XDCtools 3.30 is reported
			// as a message, not an error.
			assertEquals(RTSCProjectUIMessages.rtscSettingsPage_msg_noPlatformsSupplied, templates.getMessage());
			Text target = find(page, Text.class).get(0);
			List<Combo> combos = find(page, Combo.class);
			target.setText("");
			assertEquals(configurationPropertiesPage_error_noTarget__3_30, templates.getErrorMessage());
			select(tree, "XDCtools", false);
			editProduct(page, "Edit...", null, "3.25.6.96");
			assertEquals(configurationPropertiesPage_error_noTarget, templates.getErrorMessage());
			assertNull(settings.getWarningMessage());
			target.setText("acme.targets.m16.M16");
			combos.get(0).setText("");
			assertEquals(configurationPropertiesPage_error_selectPlatform, templates.getErrorMessage());
			// Platform items are filled when the combo gains focus.
			combos.get(0).notifyListeners(SWT.FocusIn, new Event());
			assertEquals(List.of("acme.platforms.sim16", "acme.platforms.generic"), List.of(combos.get(0).getItems()));
			assertEquals(configurationPropertiesPage_error_noPlatform, templates.getErrorMessage());
			combos.get(0).setText("acme.platforms.sim16");
			combos.get(1).setText("");
			assertEquals(configurationPropertiesPage_error_selectBuildProfile, templates.getErrorMessage());
			assertEquals(List.of("debug", "release", "whole_program", "whole_program_debug"), List.of(combos.get(1).getItems()));
			combos.get(1).setText("debug");
			assertNull(templates.getErrorMessage());

			// Discovery is pointed at a directory deleted right away, so no tools are found.
			java.nio.file.Path none = Files.createTempDirectory("none");
			RTSCProductDiscoveryManager.INSTANCE.setDiscoveryPath(List.of(IPath.fromFile(none.toFile())));
			Files.delete(none);
			assertEquals(configurationPropertiesPage_error_noTools, settings.getErrorMessage());
		} finally {
			wizardDialog.close();
		}
	}

	@Test
	public void libraryDialogsReturnTheChoice() {
		DetailedProductSelectionDialog products = new DetailedProductSelectionDialog(shell(), null, null, true);
		products.setBlockOnOpen(false);
		products.open();
		List<Combo> combos = find(products.getShell(), Combo.class);
		assertEquals(List.of("XDCtools", "Grace", "RTSC Kernel"), List.of(combos.get(0).getItems()));
		choose(combos.get(0), "RTSC Kernel");
		assertEquals(List.of("6.37.0.20", "6.35.4.50"), List.of(combos.get(1).getItems()));
		choose(combos.get(1), "6.35.4.50");
		pressOk(products.getShell());
		assertTrue(products.isProductSelected());
		assertEquals("rtsc.samples.kernel 6.35.4.50", products.getSelectedProductType().getId() + " " + products.getSelectedProductVersion().toDisplayString());

		EditRepositoryDialog edit = new EditRepositoryDialog(shell(), "/repo/one");
		edit.setBlockOnOpen(false);
		edit.open();
		Text text = find(edit.getShell(), Text.class).get(0);
		assertEquals("/repo/one", text.getText());
		text.setText("/repo/two");
		pressOk(edit.getShell());
		assertEquals("/repo/two", edit.getRepository());
		// The repository dialog saves its last entry in the page's dialog settings section under
		// REPOSITORY_DIR.
		IDialogSettings section = RTSCProjectUIPlugin.getDefault().getDialogSettings().getSection(RTSCSettingsPage.SECT__RTSC_SETTINGS_PAGE);
		assertEquals("/repo/two", section.get("REPOSITORY_DIR"));
	}
}
