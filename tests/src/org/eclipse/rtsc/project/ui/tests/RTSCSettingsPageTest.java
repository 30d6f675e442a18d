package org.eclipse.rtsc.project.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.templates.ProjectTemplateReference;
import com.ti.common.project.ui.internal.wizards.NewProjectWizard;
import com.ti.common.project.ui.internal.wizards.ProjectTemplatesPage;

import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.rtsc.builddefinitions.xdc.XDCCoreMessages;
import org.eclipse.rtsc.project.core.RTSCProjectCorePreferences;
import org.eclipse.rtsc.project.ui.RTSCProjectUIMessages;
import org.eclipse.rtsc.project.ui.RTSCProjectUIPlugin;
import org.eclipse.rtsc.project.ui.dialogs.DetailedProductSelectionDialog;
import org.eclipse.rtsc.project.ui.dialogs.EditRepositoryDialog;
import org.eclipse.rtsc.project.ui.dialogs.RTSCSettingsPage;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/** The settings page in the new-project wizard (WIZARD mode), and the two library dialogs. */
public class RTSCSettingsPageTest {

    private static Shell shell() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    }

    @Test
    public void wizardPageExpandsRepositoriesAndValidates() throws Exception {
        IWorkbench workbench = PlatformUI.getWorkbench();
        NewProjectWizard wizard = (NewProjectWizard) workbench.getNewWizardRegistry()
                .findWizard("com.ti.common.project.ui.internal.wizards.NewProjectWizard").createWizard();
        wizard.init(workbench, StructuredSelection.EMPTY);
        WizardDialog dialog = new WizardDialog(shell(), wizard);
        dialog.setBlockOnOpen(false);
        dialog.open();
        IEclipsePreferences node = InstanceScope.INSTANCE.getNode(RTSCProjectCorePreferences.QUALIFIER);
        String discoveryPath = node.get("discoveryPath", null);
        try {
            ProjectTemplatesPage templates = wizard.getTemplatesPage();
            ProjectTemplateReference typical = null;
            for (Object group : templates.getTemplateChildren(null))
                for (Object t : templates.getTemplateChildren(group))
                    if (t instanceof ProjectTemplateReference && ((ProjectTemplateReference) t).getId().equals("sysbios.typical"))
                        typical = (ProjectTemplateReference) t;
            templates.selectTemplate(typical);
            Composite page = (Composite) Ui.find(dialog.getShell(), TabFolder.class).get(0).getItem(0).getControl();
            Tree tree = Ui.find(page, Tree.class).get(0);
            assertEquals(List.of("Products", "  XDCtools  [3.30.1.25]", "  SYS/BIOS  [6.37.0.20]", "Repositories", "  ${COM_TI_RTSC_SYSBIOS_REPOS}"),
                    Ui.labels(tree));
            assertNull(templates.getErrorMessage());

            // Expand shows a product's repositories one by one, relative to its install macro, and back
            Ui.select(tree, "${COM_TI_RTSC_SYSBIOS_REPOS}", false);
            Ui.click(Ui.button(page, "Expand"));
            assertEquals("  ${COM_TI_RTSC_SYSBIOS_INSTALL_DIR}/packages", Ui.labels(tree).get(4));
            Ui.click(Ui.button(page, "Exclude"));
            Ui.click(Ui.button(page, "Expand"));
            assertEquals("  ${COM_TI_RTSC_SYSBIOS_REPOS}", Ui.labels(tree).get(4));
            RTSCSettingsPage settings = (RTSCSettingsPage) templates.getInjectedPages().get(0);
            assertTrue(settings.getSelectedXDCPath().isEmpty(), "excluded repository left on the XDC path");


            // the validation messages, in the order a user meets them; from XDCtools 3.30 a product must supply platforms
            Ui.select(tree, "SYS/BIOS", false);
            Ui.click(Ui.button(page, "Remove"));
            assertEquals(RTSCProjectUIMessages.rtscSettingsPage_msg_noPlatformsSupplied, templates.getMessage());
            Text target = Ui.find(page, Text.class).get(0);
            List<Combo> combos = Ui.find(page, Combo.class);
            target.setText("");
            assertEquals(XDCCoreMessages.configurationPropertiesPage_error_noTarget__3_30, templates.getErrorMessage());
            Ui.select(tree, "XDCtools", false);
            Ui.onDialog(s -> {
                RTSCPreferencesTest.choose(Ui.find(s, Combo.class).get(1), "3.25.6.96");
                Ui.pressOk(s);
            });
            Ui.click(Ui.button(page, "Edit..."));
            assertEquals(XDCCoreMessages.configurationPropertiesPage_error_noTarget, templates.getErrorMessage());
            assertNull(settings.getWarningMessage());
            target.setText("ti.targets.msp430.MSP430");
            combos.get(0).setText("");
            assertEquals(XDCCoreMessages.configurationPropertiesPage_error_selectPlatform, templates.getErrorMessage());
            combos.get(0).notifyListeners(SWT.FocusIn, new Event());
            assertEquals(List.of("ti.platforms.sim430", "ti.platforms.generic"), List.of(combos.get(0).getItems()));
            assertEquals(XDCCoreMessages.configurationPropertiesPage_error_noPlatform, templates.getErrorMessage());
            combos.get(0).setText("ti.platforms.sim430");
            combos.get(1).setText("");
            assertEquals(XDCCoreMessages.configurationPropertiesPage_error_selectBuildProfile, templates.getErrorMessage());
            assertEquals(List.of("debug", "release", "whole_program", "whole_program_debug"), List.of(combos.get(1).getItems()));
            combos.get(1).setText("debug");
            assertNull(templates.getErrorMessage());

            java.nio.file.Path none = Files.createTempDirectory("none");
            RTSCProductDiscoveryManager.INSTANCE.setDiscoveryPath(List.of(IPath.fromFile(none.toFile())));
            Files.delete(none);
            assertEquals(XDCCoreMessages.configurationPropertiesPage_error_noTools, settings.getErrorMessage());
        } finally {
            dialog.close();
            if (discoveryPath == null)
                node.remove("discoveryPath");
            else
                node.put("discoveryPath", discoveryPath);
            RTSCProductDiscoveryManager.INSTANCE.rediscover();
        }
    }

    @Test
    public void libraryDialogsReturnTheChoice() {
        IDialogSettings section = RTSCProjectUIPlugin.getDefault().getDialogSettings().getSection(RTSCSettingsPage.SECT__RTSC_SETTINGS_PAGE);
        String saved = section != null ? section.get("REPOSITORY_DIR") : null;

        DetailedProductSelectionDialog products = new DetailedProductSelectionDialog(shell(), null, null, false);
        products.setBlockOnOpen(false);
        products.open();
        List<Combo> combos = Ui.find(products.getShell(), Combo.class);
        assertEquals(List.of("Grace", "SYS/BIOS"), List.of(combos.get(0).getItems()));
        RTSCPreferencesTest.choose(combos.get(0), "SYS/BIOS");
        assertEquals(List.of("6.37.0.20", "6.35.4.50"), List.of(combos.get(1).getItems()));
        RTSCPreferencesTest.choose(combos.get(1), "6.35.4.50");
        Ui.pressOk(products.getShell());
        assertTrue(products.isProductSelected());
        assertEquals("com.ti.rtsc.SYSBIOS", products.getSelectedProductType().getId());
        assertEquals(Version.parse("6.35.4.50"), products.getSelectedProductVersion());

        DetailedProductSelectionDialog fromPreferences = new DetailedProductSelectionDialog(shell(), null, null, true);
        fromPreferences.setBlockOnOpen(false);
        fromPreferences.open();
        Shell s = fromPreferences.getShell();
        assertEquals("XDCtools", Ui.find(s, Combo.class).get(0).getItem(0));
        Ui.click(Ui.button(s, "Select repository from file-system:"));
        Ui.find(s, Text.class).get(0).setText("/repo/one");
        Ui.pressOk(s);
        assertTrue(fromPreferences.isRepositorySelected());
        assertEquals("/repo/one", fromPreferences.getSelectedRepository());

        EditRepositoryDialog edit = new EditRepositoryDialog(shell(), "/repo/one");
        edit.setBlockOnOpen(false);
        edit.open();
        Text text = Ui.find(edit.getShell(), Text.class).get(0);
        assertEquals("/repo/one", text.getText());
        text.setText("/repo/two");
        Ui.pressOk(edit.getShell());
        assertEquals("/repo/two", edit.getRepository());
        section = RTSCProjectUIPlugin.getDefault().getDialogSettings().getSection(RTSCSettingsPage.SECT__RTSC_SETTINGS_PAGE);
        assertEquals("/repo/two", section.get("REPOSITORY_DIR"));
        section.put("REPOSITORY_DIR", saved);
    }
}
