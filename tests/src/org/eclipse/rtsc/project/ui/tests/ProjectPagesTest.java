/*
 * Tests for the new-project wizard's templates page, the configuration properties page with its
 * injected RTSC settings page, and the XDC and DSP/BIOS initializer commands. Dialogs are opened
 * without blocking and driven directly: text fields by position, template trees by item text with
 * a synthesized Selection event, and buttons by the id stored in their data. A 300 ms timer
 * started by open closes any visible child shell of an open dialog and records its title. After
 * each test, the projects made by finish are deleted and the test fails if any such dialog was
 * recorded.
 */
package org.eclipse.rtsc.project.ui.tests;

import static org.eclipse.rtsc.project.ui.tests.RTSCSettingsPageTest.find;
import static org.eclipse.rtsc.xdctools.buildDefinitions.XDC.util.XDCManagedBuildCoreUtils.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ConfigurationInitializer;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.internal.services.IProjectModificationCommand;
import com.ti.common.project.core.internal.services.ProjectServiceFactory;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.templates.ProjectTemplateGroup;
import com.ti.common.project.core.templates.ProjectTemplateReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.properties.ConfigurationPropertiesPage;
import com.ti.common.project.ui.internal.wizards.NewProjectWizard;
import com.ti.common.project.ui.internal.wizards.ProjectTemplatesPage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.rtsc.builddefinitions.dspbios.initializer.DSPBIOSInitializerCommand;
import org.eclipse.rtsc.builddefinitions.xdc.initializer.XDCInitializerCommand;
import org.eclipse.rtsc.project.ui.RTSCProjectUIImages;
import org.eclipse.rtsc.project.ui.dialogs.RTSCSettingsPage;
import org.eclipse.rtsc.project.ui.properties.ConfigurationPropertiesPageContribution;
import org.eclipse.rtsc.xdctools.buildDefinitions.DSPBIOS.util.DSPBIOSManagedBuildCoreUtils;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductReference;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The configuration properties page, the new-project wizard and the initializer commands. */
public class ProjectPagesTest {

    static final String WIZARD_ID = "com.ti.common.project.ui.internal.wizards.NewProjectWizard";
    static final String PROPERTY_PAGE_ID = "com.ti.common.project.ui.properties.ConfigurationPropertiesPage";
    static final String KERNEL = "rtsc.samples.kernel";
    /**
     * A set with a single kernel reference, compared by equality with the selected or stored
     * products.
     */
    static final Set<ProductReference> KERNEL_637 = Set.of(new ProductReference(KERNEL, Version.parse("6.37.0.20")));
    static final Version XDC_330 = Version.parse("3.30.1.25");
    static final Version XDC_325 = Version.parse("3.25.6.96");

    /**
     * Filled by finish with each project the wizard creates.
     */
    private final List<IProject> projects = new ArrayList<>();
    /**
     * Titles of the child shells that open's timer closed.
     */
    private final List<String> unexpectedDialogs = new ArrayList<>();

    @AfterEach
    public void deleteProjects() throws Exception {
        // Projects are deleted before the dialog check, so a failing check still leaves the
        // workspace empty.
        for (IProject project : projects)
            project.delete(true, true, null);
        assertTrue(unexpectedDialogs.isEmpty(), () -> "unexpected dialogs: " + unexpectedDialogs);
    }

    @Test
    public void wizardListsTemplatesAndCreatesRTSCProject() throws Exception {
        WizardDialog dialog = openWizard();
        ProjectTemplatesPage page = ((NewProjectWizard) dialog.getCurrentPage().getWizard()).getTemplatesPage();
        List<String> names = new ArrayList<>();
        // A null parent gives the top-level template groups; the children of each group are
        // template references.
        for (Object group : page.getTemplateChildren(null)) {
            assertInstanceOf(ProjectTemplateGroup.class, group);
            for (Object template : page.getTemplateChildren(group))
                names.add(((ProjectTemplateReference) template).getId());
        }
        assertTrue(names.containsAll(List.of("kernel.typical", "kernel.typical.opaque", "kernel.configuration",
                "bios5.hello", "grace.peripherals")), names.toString());

        // Text field 0 takes the project name and field 1 the device.
        type(dialog, 0, "rtscApp");
        select(dialog, "Typical RTSC Kernel application");
        type(dialog, 1, "ARM4X1294NCPDT");
        // Choosing an RTSC Kernel template injects exactly one RTSC settings page.
        RTSCSettingsPage settings = (RTSCSettingsPage) single(page.getInjectedPages());
        assertEquals(XDC_330, settings.getSelectedXDCVersion());
        assertEquals("acme.targets.arm.elf.M4F", settings.getSelectedTarget());
        // The device typed in field 1 becomes the part of the platform after the colon.
        assertEquals("acme.platforms.arm4:ARM4X1294NCPDT", settings.getSelectedPlatform());
        assertEquals("release", settings.getSelectedBuildProfile());
        assertEquals(KERNEL_637, settings.getSelectedProducts());
        // Kept to compare with the path the new project stores.
        List<String> xdcPath = new ArrayList<>(settings.getSelectedXDCPath());
        finish(dialog);

        IProject project = project("rtscApp", true);
        assertTrue(project.getFile("main.c").exists() && project.getFile("app.cfg").exists());
        IConfiguration cfg = activeCfg(project);
        assertTrue(isHybridRTSCApplicationProject(cfg));
        assertEquals(XDC_330, getXDCToolVersion(cfg, false));
        assertEquals("acme.targets.arm.elf.M4F", getRTSCTarget(cfg));
        assertEquals("acme.platforms.arm4:ARM4X1294NCPDT", getRTSCPlatform(cfg));
        // The raw setting keeps the $deviceId$ placeholder, while the resolved one puts
        // ARM4X1294NCPDT in its place.
        assertEquals("acme.platforms.arm4:$deviceId$", getRTSCPlatform(cfg, false));
        assertEquals("release", getRTSCBuildProfile(cfg));
        assertEquals(xdcPath, getXDCPath(cfg));
        // an unchanged option is not written
        assertFalse(new String(project.getFile(".rtscbuild").getContents().readAllBytes()).contains(OPTION__CONFIGURATION_PROJECT));
        assertEquals(KERNEL_637, CTIProjectCoreUtils.getProducts(cfg));
    }

    /** Re-selection keeps the page; opaque, BIOS 5 and no template get none; a BIOS 5 project records DSP/BIOS. */
    @Test
    public void templateSelectionSwitchesPages() throws Exception {
        WizardDialog dialog = openWizard();
        ProjectTemplatesPage page = ((NewProjectWizard) dialog.getCurrentPage().getWizard()).getTemplatesPage();
        type(dialog, 0, "bios5App");
        select(dialog, "RTSC Kernel configuration");
        RTSCSettingsPage settings = (RTSCSettingsPage) single(page.getInjectedPages());
        // An edit made before reselecting the same template has to survive the reselection.
        settings.setSelectedTarget("acme.targets.m16.M16");
        select(dialog, "RTSC Kernel configuration");
        assertSame(settings, single(page.getInjectedPages()));
        assertEquals("acme.targets.m16.M16", settings.getSelectedTarget());

        select(dialog, "Typical RTSC Kernel application (fixed settings)");
        assertTrue(page.getInjectedPages().isEmpty());
        select(dialog, "RTSC Kernel configuration");
        assertEquals(1, page.getInjectedPages().size());
        select(dialog, "DSP/BIOS 5 hello example");
        assertTrue(page.getInjectedPages().isEmpty());

        // Clearing the template also removes any injected page.
        page.selectTemplate(null);
        assertTrue(page.getInjectedPages().isEmpty());
        // "x" must not exist; the command only collects input, and with no template selected every
        // contribution adds nothing.
        IProjectModificationCommand cmd = ProjectServiceFactory.INSTANCE.getProjectModificationService().createCommand(project("x", false));
        page.getContributions().forEach(c -> c.captureUserInput(cmd));
        assertTrue(cmd.getExtensions().isEmpty() && cmd.getProducts().isEmpty() && cmd.getData().isEmpty());

        select(dialog, "DSP/BIOS 5 hello example");
        finish(dialog);
        IConfiguration cfg = activeCfg(project("bios5App", true));
        assertEquals(Version.parse("5.42.1.9"), DSPBIOSManagedBuildCoreUtils.getDSPBIOSVersion(cfg));
        assertNull(getXDCToolVersion(cfg, false));
        // a non-RTSC project's properties page has no RTSC page
        PreferenceDialog properties = openProperties(project("bios5App", true));
        ConfigurationPropertiesPage propertiesPage = (ConfigurationPropertiesPage) properties.getSelectedPage();
        assertTrue(propertiesPage.getInjectedPages().isEmpty());
        // Link capabilities stay visible here but are hidden for an RTSC project.
        assertFalse(propertiesPage.getViewer().areLinkCapabilitiesHidden());
        pressOk(properties);
    }

    @Test
    public void propertiesPageShowsAndSavesRTSCSettings() throws Exception {
        IProject project = createFromTemplate("cfgProject", "M16F5529", "RTSC Kernel configuration");
        IConfiguration cfg = activeCfg(project);
        assertTrue(isRTSCConfigurationProject(cfg));

        PreferenceDialog dialog = openProperties(project);
        ConfigurationPropertiesPage page = (ConfigurationPropertiesPage) dialog.getSelectedPage();
        assertInstanceOf(ConfigurationPropertiesPageContribution.class, single(page.getContributions()));
        assertTrue(page.getViewer().areLinkCapabilitiesHidden());
        RTSCSettingsPage settings = (RTSCSettingsPage) single(page.getInjectedPages());
        assertEquals(XDC_330, settings.getSelectedXDCVersion());
        assertEquals("acme.targets.m16.elf.M16", settings.getSelectedTarget());
        assertEquals("acme.platforms.m16:M16F5529", settings.getSelectedPlatform());
        // false asks for the raw form, in which the device is still the placeholder.
        assertEquals("acme.platforms.m16:$deviceId$", settings.getSelectedPlatform(false));
        assertEquals("debug", settings.getSelectedBuildProfile());
        assertEquals(getXDCPath(cfg), settings.getSelectedXDCPath());
        assertNull(page.getErrorMessage());

        // An empty platform is an error, and it makes the page invalid.
        settings.setSelectedPlatform("", null);
        assertNotNull(page.getErrorMessage());
        assertFalse(page.isValid());
        Set<ProductReference> products = settings.getSelectedProducts();
        // Without products but with a valid platform, the settings page's warning becomes the
        // page's message.
        settings.setSelectedProducts(Set.of());
        settings.setSelectedPlatform("acme.platforms.m16:M16F5438", null);
        assertNull(page.getErrorMessage());
        assertEquals(IMessageProvider.WARNING, page.getMessageType());
        assertEquals(settings.getWarningMessage(), page.getMessage());
        // Products are restored so the save below keeps them.
        settings.setSelectedProducts(products);

        // trivial: target, typed platform (no raw one), XDC path with a duplicate
        settings.setSelectedTarget("acme.targets.m16.M16");
        settings.setSelectedPlatform("acme.platforms.m16:M16F5438", null);
        // The duplicate is removed and the first occurrence kept: ["${ProjDirPath}", "/r/b",
        // "${ProjDirPath}"] is stored as ["${ProjDirPath}", "/r/b"].
        settings.setSelectedXDCPath(List.of("${ProjDirPath}", "/r/b", "${ProjDirPath}"));
        String cfgId = cfg.getId();
        pressOk(dialog);
        cfg = activeCfg(project);
        // Trivial changes are written into the same configuration: its id is unchanged and no
        // configuration is added.
        assertEquals(cfgId, cfg.getId());
        assertEquals("acme.targets.m16.M16", getRTSCTarget(cfg));
        assertEquals("acme.platforms.m16:M16F5438", getRTSCPlatform(cfg, false));
        assertEquals(List.of("${ProjDirPath}", "/r/b"), getXDCPath(cfg));
        assertEquals(XDC_330, getXDCToolVersion(cfg, false));
        assertEquals(1, cfg.getManagedProject().getConfigurations().length);

        // unchanged page: nothing is written
        long stamp = project.getFile(".rtscbuild").getModificationStamp();
        dialog = openProperties(project);
        // ${ProjDirPath} resolves in the configuration's context: no warning overlay
        TreeItem repository = findItem(find(dialog.getShell(), Tree.class).get(1).getItems(), "${ProjDirPath}");
        assertSame(RTSCProjectUIImages.getImage("icons/obj16/repository.gif"), repository.getImage());
        pressOk(dialog);
        // An unchanged modification stamp shows the file was not rewritten.
        assertEquals(stamp, project.getFile(".rtscbuild").getModificationStamp());

        // non-trivial: another XDCtools version goes through the initializer, the rest is kept
        dialog = openProperties(project);
        settings = (RTSCSettingsPage) single(((ConfigurationPropertiesPage) dialog.getSelectedPage()).getInjectedPages());
        settings.setSelectedXDCVersion(XDC_325);
        settings.setSelectedBuildProfile("release");
        pressOk(dialog);
        cfg = activeCfg(project);
        // Even the initializer path keeps the configuration's id and count.
        assertEquals(cfgId, cfg.getId());
        assertEquals(1, cfg.getManagedProject().getConfigurations().length);
        assertEquals(XDC_325, getXDCToolVersion(cfg, false));
        assertEquals("release", getRTSCBuildProfile(cfg));
        assertEquals("acme.targets.m16.M16", getRTSCTarget(cfg));
        assertTrue(isRTSCConfigurationProject(cfg));
        // Products that were not touched on the page are kept.
        assertEquals(KERNEL_637, CTIProjectCoreUtils.getProducts(cfg));
    }

    @Test
    public void initializerAppliesArgumentsOfEveryCaller() throws Exception {
        // an opaque template: settings from the template, the highest XDCtools
        IProject project = createFromTemplate("initProject", "ARM4X123GH6PM", "Typical RTSC Kernel application (fixed settings)");
        IConfiguration cfg = activeCfg(project);
        // With no version given, the higher one, XDC_330 rather than XDC_325, is chosen.
        assertEquals(XDC_330, getXDCToolVersion(cfg, false));
        assertEquals("acme.platforms.arm4:ARM4X123GH6PM", getRTSCPlatform(cfg));
        assertEquals("debug", getRTSCBuildProfile(cfg));
        // "x" does not exist, so it is not an RTSC project.
        assertFalse(isRTSCProject(project("x", false)));
        // A clone made under a fresh child id serves as the source for each initialization below.
        IConfiguration source = cfg.getManagedProject().createConfigurationClone(cfg, CTIProjectCoreUtils.generateChildId(cfg));
        ConfigurationInitializer initializer = CommonProjectCorePlugin.getDefault().getConfigurationInitializer(cfg);

        // the upgrade dialog's form: RTSC product references, only the versions given
        Set<RTSCProductReference> rtscProducts = new LinkedHashSet<>();
        rtscProducts.add(new RTSCProductReference(KERNEL, Version.parse("6.35.4.50")));
        // Only the XDCtools version and the products are given; the nulls leave the other settings
        // as they were.
        assertTrue(initializer.initializeFromExisting(source, true,
                XDCInitializerCommand.createArguments(XDC_325, null, null, null, null, rtscProducts, null, null, null, false)));
        assertEquals(XDC_325, getXDCToolVersion(cfg, false));
        assertEquals(Set.of(new ProductReference(KERNEL, Version.parse("6.35.4.50"))), CTIProjectCoreUtils.getProducts(cfg));
        // The raw platform and the profile are unchanged from the template.
        assertEquals("acme.platforms.arm4:$deviceId$", getRTSCPlatform(cfg, false));
        assertEquals("debug", getRTSCBuildProfile(cfg));

        // the conversion monitor's form: plain product references with the XDCtools one among them
        Set<ProductReference> products = new LinkedHashSet<>();
        // The XDCtools reference sets the version but is not stored as a product: only the kernel
        // remains.
        products.add(new ProductReference("com.ti.rtsc.XDCtools", XDC_330));
        products.add(new ProductReference(KERNEL, Version.parse("6.37.0.20")));
        assertTrue(initializer.initializeFromExisting(source, true, XDCInitializerCommand.createArguments(XDC_330, null,
                "acme.platforms.arm4:X", null, "debug", products, List.of("/a", "/a"), null, null, true)));
        assertEquals(XDC_330, getXDCToolVersion(cfg, false));
        assertEquals(KERNEL_637, CTIProjectCoreUtils.getProducts(cfg));
        assertEquals("acme.platforms.arm4:X", getRTSCPlatform(cfg, false));
        assertEquals(List.of("/a"), getXDCPath(cfg));
        assertTrue(isRTSCConfigurationProject(cfg));

        // The DSP/BIOS command applies to the same configuration initializer.
        assertTrue(initializer.initializeFromExisting(source, true, DSPBIOSInitializerCommand.createArguments(Version.parse("5.42.1.9"))));
        assertEquals(Version.parse("5.42.1.9"), DSPBIOSManagedBuildCoreUtils.getDSPBIOSVersion(cfg));
    }

    private static IConfiguration activeCfg(IProject project) {
        return CTIProjectCoreUtils.getActiveBuildConfiguration(project);
    }

    private static IProject project(String name, boolean exists) {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        // Checks that the project exists or not, as the caller expects.
        assertEquals(exists, project.exists(), name);
        return project;
    }

    private IProject createFromTemplate(String name, String device, String templateName) throws Exception {
        WizardDialog dialog = openWizard();
        type(dialog, 0, name);
        type(dialog, 1, device);
        select(dialog, templateName);
        finish(dialog);
        return project(name, true);
    }

    private WizardDialog openWizard() throws Exception {
        // The wizard is looked up by id in the new-wizard registry, and a new instance is created.
        return open(new WizardDialog(shell(), PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(WIZARD_ID).createWizard()));
    }

    private void finish(WizardDialog dialog) {
        Shell shell = dialog.getShell();
        // The name is read first because Finish disposes the shell.
        String name = find(shell, Text.class).get(0).getText();
        Button finish = button(shell, IDialogConstants.FINISH_ID);
        // When Finish is disabled, the dialog's error message explains why.
        assertTrue(finish.isEnabled(), dialog::getErrorMessage);
        finish.notifyListeners(SWT.Selection, null);
        // A disposed shell means the wizard finished and closed.
        assertTrue(shell.isDisposed());
        projects.add(project(name, true));
    }

    private static void type(WizardDialog dialog, int index, String text) {
        find(dialog.getShell(), Text.class).get(index).setText(text);
    }

    private static void select(WizardDialog dialog, String templateName) {
        Tree tree = find(dialog.getShell(), Tree.class).get(0);
        TreeItem item = findItem(tree.getItems(), templateName);
        assertNotNull(item, templateName);
        // setSelection does not fire Selection, so the event is sent by hand with the item set, as
        // a click would send it.
        tree.setSelection(item);
        Event event = new Event();
        event.item = item;
        tree.notifyListeners(SWT.Selection, event);
    }

    /**
     * Depth-first through every level of the tree; returns null when no item has that text.
     */
    private static TreeItem findItem(TreeItem[] items, String text) {
        for (TreeItem item : items) {
            if (item.getText().equals(text))
                return item;
            TreeItem found = findItem(item.getItems(), text);
            if (found != null)
                return found;
        }
        return null;
    }

    private PreferenceDialog openProperties(IProject project) {
        return open(PreferencesUtil.createPropertyDialogOn(shell(), project, PROPERTY_PAGE_ID, null, null));
    }

    /** Opens the dialog without blocking; any modal shell opened over it is closed and recorded. */
    private <T extends Window> T open(T dialog) {
        // Not blocking, so open returns at once instead of running a modal loop until the dialog
        // closes.
        dialog.setBlockOnOpen(false);
        dialog.open();
        Shell owner = dialog.getShell();

        Display display = owner.getDisplay();
        display.timerExec(300, new Runnable() {
            @Override
            public void run() {
                // Once the dialog is gone, the timer stops rescheduling itself.
                if (owner.isDisposed())
                    return;
                for (Shell shell : display.getShells()) {
                    // Only visible shells whose parent is this dialog are closed.
                    if (shell.getParent() == owner && shell.isVisible()) {
                        unexpectedDialogs.add(shell.getText());
                        shell.close();
                    }
                }
                display.timerExec(300, this);
            }
        });
        return dialog;
    }

    private static void pressOk(PreferenceDialog dialog) throws Exception {
        Shell shell = dialog.getShell();
        // The press closes and disposes the dialog once the pages are saved, which the next line
        // checks.
        button(shell, IDialogConstants.OK_ID).notifyListeners(SWT.Selection, null);
        assertTrue(shell.isDisposed());
    }

    private static Button button(Shell shell, int id) {
        for (Button b : find(shell, Button.class))
            if (Integer.valueOf(id).equals(b.getData()))
                return b;
        throw new AssertionError("no button " + id);
    }

    private static <T> T single(List<T> list) {
        assertEquals(1, list.size());
        // Fails unless the list holds exactly one element, then returns it.
        return list.get(0);
    }

    private static Shell shell() {
        // Dialogs are parented to the active workbench window's shell.
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    }
}
