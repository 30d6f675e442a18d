/*
 * Lets the user pick a target XDCtools version and a version per product type, then rewrites the
 * build configurations of the given projects. createContents builds the widgets, and
 * initializeControls then fills the tool combo and preselects the highest product versions into
 * selectedProductVersions. That map is shared by the table's label provider, the cell modifier and
 * the migration. On OK, preSave locks the UI and migrate runs migrateConfiguration in a modal
 * context on each project's active configuration or on all of them. postSave then unlocks the UI.
 * The saving map holds the state to restore, and while it is non-null it also blocks closing the
 * shell.
 */
package org.eclipse.rtsc.project.ui.actions;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ControlEnableState;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.osgi.util.NLS;
import org.eclipse.rtsc.builddefinitions.xdc.initializer.XDCInitializerCommand;
import org.eclipse.rtsc.project.ui.RTSCProjectUIImages;
import org.eclipse.rtsc.project.ui.RTSCProjectUIPlugin;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.tools.XDCToolDiscoveryManager;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.util.XDCManagedBuildCoreUtils;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductReference;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductType;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * This dialog lets the user select an XDCtools version and RTSC product
 * versions to which the projects should be migrated.
 */
@SuppressWarnings("restriction")
public class UpgradeRTSCProductVersionDialog extends Dialog {

    // --------------------------------------------------------------------

    private static final String STATE__DIALOG_AREA = "DIALOG_AREA"; //$NON-NLS-1$
    /**
     * Keys into the saving map: preSave stores the enable states and the wait cursor under them,
     * and postSave reads them back to restore or dispose.
     */
    private static final String STATE__OK = "OK"; //$NON-NLS-1$
    private static final String STATE__CANCEL = "CANCEL"; //$NON-NLS-1$
    private static final String STATE__CURSOR = "CURSOR"; //$NON-NLS-1$

    /**
     * Indices that follow the order in which the TableColumns are created in createDialogArea; the
     * label provider tests against them.
     */
    private static int COL__PRODUCT_TYPE = 0;
    private static int COL__VERSION = 1;
    
    /**
     * Names passed to setColumnProperties; the cell modifier treats only PROP__VERSION as
     * editable.
     */
    private static String PROP__PRODUCT_TYPE = "PRODUCT_TYPE"; //$NON-NLS-1$
    private static String PROP__VERSION = "VERSION"; //$NON-NLS-1$
    
    /**
     * Used as the first entry in both the tool combo and the product version editor, meaning "no
     * version chosen".
     */
    private final static String STR_EMPTY = ""; //$NON-NLS-1$

    // --------------------------------------------------------------------

    private Set<IManagedProject> managedProjects;
    /**
     * Set true before migration and then ANDed with each configuration initializer's result, so a
     * single failed initialization turns it false and okPressed shows a warning.
     */
    private boolean success;

    /**
     * Items are display strings, and setData maps each one to its Version; the empty entry has no
     * data, so getData(getText()) yields null for it.
     */
    private Combo cboXDCToolsVersion;
    private TableViewer tblRTSCProductVersions;
    private Button chkAllowDowngrade;
    private Button radApplyToActive;
    private Button radApplyToAll;
    /**
     * Product type to target version; a type with no entry keeps its current version during
     * migration.
     */
    private final Map<RTSCProductType, Version> selectedProductVersions = new LinkedHashMap<RTSCProductType, Version>();

    private ProgressMonitorPart progressMonitor;
    /**
     * Non-null only between preSave and postSave; handleShellCloseEvent uses it as the "save in
     * progress" flag.
     */
    private Map<String, Object> saving;

    // --------------------------------------------------------------------

    public UpgradeRTSCProductVersionDialog(Set<IManagedProject> managedProjects, Shell parentShell) {
        super(parentShell);
        // The dialog requires at least one project.
        Assert.isTrue(managedProjects != null && !managedProjects.isEmpty());
        this.managedProjects = managedProjects;
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    // --------------------------------------------------------------------

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Upgrade RTSC Product Versions");
    }

    /**
     * Lays out a two-column grid: the tool label and combo share one row, and the product label
     * and table span both columns. The checkbox and radios go directly in the dialog area, and the
     * progress part goes in the parent below it.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite dialogArea = (Composite) super.createDialogArea(parent);

        CommonUIUtil.createSpace(dialogArea);

        Composite comp = new Composite(dialogArea, SWT.NONE);
        GridData gdComp = new GridData(SWT.FILL, SWT.FILL, true, true);
        comp.setLayoutData(gdComp);

        GridLayout gl = new GridLayout(2, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        comp.setLayout(gl);

        // Dropdown for XDC tools version
        Label lblToolVersion = new Label(comp, SWT.NONE);
        lblToolVersion.setText("New XDCtools version:");

        // READ_ONLY keeps the text equal to one of the added items, so the getData(getText())
        // lookups always find a Version or the empty entry.
        cboXDCToolsVersion = new Combo(comp, SWT.READ_ONLY);
        cboXDCToolsVersion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Changing the tool version re-evaluates whether OK is enabled.
        cboXDCToolsVersion.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateButtonEnablement();
            }
        });

        CommonUIUtil.createSpace(comp);
        
        // Table of RTSC product versions
        Label lbl = new Label(comp, SWT.NONE);
        lbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        lbl.setText("Product versions:");
        
        Table table = new Table(comp, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        GridData gdRTSCProductVersions = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        gdRTSCProductVersions.heightHint = 120;
        table.setLayoutData(gdRTSCProductVersions);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        TableColumn colProduct = new TableColumn(table, SWT.NONE);
        colProduct.setWidth(250);
        colProduct.setText("Product");

        TableColumn colVersion = new TableColumn(table, SWT.NONE);
        colVersion.setWidth(150);
        colVersion.setText("New Version");

        tblRTSCProductVersions = new TableViewer(table);
        // Elements come from the discovery manager, not from the input object, so setInput only
        // serves to trigger the fetch.
        tblRTSCProductVersions.setContentProvider(new ITreeContentProvider() {
            public Object[] getElements(Object inputElement) {
                return RTSCProductDiscoveryManager.INSTANCE.getPackageContributingProductTypes(false).toArray();
            }
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
            public boolean hasChildren(Object element) { return false; }
            public Object[] getChildren(Object parentElement) { return null; }
            public Object getParent(Object element) { return null; }
            public void dispose() {}
        });
        
        tblRTSCProductVersions.setLabelProvider(new ITableLabelProvider() {
            
            public String getColumnText(Object element, int columnIndex) {
               if ((element instanceof RTSCProductType) && (columnIndex == COL__PRODUCT_TYPE))
                     return ((RTSCProductType) element).getName();
               // The version column shows the map's entry for the type, or an empty string when no
               // version is chosen.
               if ((element instanceof RTSCProductType) && (columnIndex == COL__VERSION)) {
                     Version version = selectedProductVersions.get(element);
                     if (version == null)
                         return STR_EMPTY;
                     return version.toDisplayString();
               }
                
               return null;
            }
            
            public Image getColumnImage(Object element, int columnIndex) {
                if ((element instanceof RTSCProductType) && (columnIndex == COL__PRODUCT_TYPE))
                    return RTSCProjectUIImages.getImage("icons/obj16/product.gif"); //$NON-NLS-1$
                return null;
            }
            
            public boolean isLabelProperty(Object element, String property) { return false; }
            
            public void addListener(ILabelProviderListener listener) {}
            
            public void removeListener(ILabelProviderListener listener) {} 
            
            public void dispose() {}
        });

        new TableEditor(table);
        // One combo editor is shared by all rows; its items start empty and are replaced for each
        // row in canModify.
        final ComboBoxCellEditor cellEditor = new ComboBoxCellEditor(table, new String[] {}, SWT.READ_ONLY);
        tblRTSCProductVersions.setCellEditors(new CellEditor[] { null, cellEditor });
        tblRTSCProductVersions.setColumnProperties(new String[] { PROP__PRODUCT_TYPE, PROP__VERSION });
        tblRTSCProductVersions.setCellModifier(new ICellModifier() {
            // Refills the shared editor with this row's available versions, with the empty entry
            // first, before editing starts. getValue and modify rely on these indices.
            public boolean canModify(Object element,  String property) {
                if (PROP__VERSION.equals(property)){
                    RTSCProductType productType = (RTSCProductType) element;
                    List<Version> availableVersions = RTSCProductDiscoveryManager.INSTANCE.getProductVersions2(productType);
                    List<String> items = new LinkedList<String>();
                    items.add(STR_EMPTY);
                    for (Version version: availableVersions){
                        items.add(version.toDisplayString());
                    }
                    cellEditor.setItems(items.toArray(new String[items.size()]));
                    return true;   
                }
                return false;
            }
            // Turns the chosen version into an index into the current items. For items ["", "1.2",
            // "1.3"] with 1.3 in the map it returns 2, and no version or an unlisted one falls
            // back to 0, the empty entry.
            public Object getValue(Object element, String property) {
                String text = null;
                Version version = selectedProductVersions.get(element);
                if (version == null)
                    text =  STR_EMPTY;
                else 
                    text = version.toDisplayString();
                
                for (int i = 0; i < cellEditor.getItems().length; i++) {
                    if (text.equals(cellEditor.getItems()[i]))
                        return Integer.valueOf(i);
                }
                return Integer.valueOf(0);
            }
            // The viewer passes a TableItem here, so getData unwraps the product type. Picking
            // index 0, the empty string, removes the type from the map.
            public void modify(Object element, String property, Object value) {
                RTSCProductType productType = (RTSCProductType) ((TableItem) element).getData();
                String versionString = cellEditor.getItems()[((Integer) value).intValue()];
                if (versionString == null || versionString.trim().length() == 0)
                    selectedProductVersions.remove(productType);
                else
                    selectedProductVersions.put(productType, Version.parse(versionString));
                // Redraws the version column from the updated map.
                tblRTSCProductVersions.refresh();
            }
        });
        CommonUIUtil.createSpace(dialogArea);

        // Downgrade
        chkAllowDowngrade = new Button(dialogArea, SWT.CHECK);
        chkAllowDowngrade.setText("Allow versions to be downgraded (this may result in loss of functionality)");
        chkAllowDowngrade.setLayoutData(new GridData());

        CommonUIUtil.createSpace(dialogArea);

        // Scope
        radApplyToActive = new Button(dialogArea, SWT.RADIO);
        radApplyToActive.setText("Apply to the active build configuration only");
        radApplyToActive.setLayoutData(new GridData());
        // Applying to the active configuration only is the default scope.
        radApplyToActive.setSelection(true);

        radApplyToAll = new Button(dialogArea, SWT.RADIO);
        radApplyToAll.setText("Apply to all build configurations");
        radApplyToAll.setLayoutData(new GridData());

        // Progress bar
        progressMonitor = new ProgressMonitorPart(parent, new GridLayout());
        progressMonitor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        return dialogArea;
    }

    @Override
    protected Control createContents(Composite parent) {
        // The superclass creates the dialog area and the buttons first; initializeControls must
        // come after, because updateButtonEnablement needs the OK button.
        Control contents = super.createContents(parent);
        initializeControls();
        return contents;
    }

    private void initializeControls() {

        // Index 0 is the empty entry and the discovered tool versions follow. If no tools are
        // found, select(1) is out of range, the text stays empty and OK stays disabled.
        cboXDCToolsVersion.removeAll();
        cboXDCToolsVersion.add(STR_EMPTY);
        for (Version toolVersion : XDCToolDiscoveryManager.getToolVersions2()) {
            String versionDisplayString = toolVersion.toString();
            cboXDCToolsVersion.add(versionDisplayString);
            cboXDCToolsVersion.setData(versionDisplayString, toolVersion);
        }
        // Select the first version after the empty entry
        cboXDCToolsVersion.select(1);
        
        // Select the highest available product versions
        for (RTSCProductType productType : RTSCProductDiscoveryManager.INSTANCE.getProductTypes())
            selectedProductVersions.put(productType, RTSCProductDiscoveryManager.INSTANCE.getHighestAvailableVersion(productType));
       
        // Triggers getElements; the discovery manager is passed only because the content provider
        // ignores its input.
        tblRTSCProductVersions.setInput(RTSCProductDiscoveryManager.INSTANCE);
        
        // With the first real tool version selected, OK starts out enabled.
        updateButtonEnablement();
    }

    @Override
    protected void okPressed() {
        // preSave runs before the try so that postSave in the finally always has saved state to
        // restore.
        preSave();
        try {
            // Must be true before migrate, because migrateConfiguration ANDs each initializer
            // result into this field.
            success = true;
            migrate();
        } catch (InvocationTargetException itx) {
            RTSCProjectUIPlugin.log(itx);
            success = false;
        } catch (InterruptedException ix) {
            // An interruption is not reported with the warning.
            success = true;
        } finally {
            postSave();
            if (!success) {
                MessageDialog.openWarning(getShell(), getShell().getText(),
                        NLS.bind(CommonProjectUIMessages.configurationPropertiesPage_error_savingGeneral,
                                "project.log")); //$NON-NLS-1$
            }
            // The dialog closes in every case, including after the failure warning.
            super.okPressed();
        }
    }

    private void migrate() throws InvocationTargetException, InterruptedException {
        // Null when the empty entry is selected; migrateConfiguration then leaves the tool version
        // alone.
        final Version newXDCtoolsVersion = (Version) cboXDCToolsVersion.getData(cboXDCToolsVersion.getText());
        // Widget values are read here, on the UI thread, because ModalContext.run with fork true
        // runs the runnable in another thread, where SWT widgets cannot be accessed.
        final boolean allowDowngrade = chkAllowDowngrade.getSelection();
        final boolean applyToAll = radApplyToAll.getSelection();
        ModalContext.run(new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

                for (IManagedProject managedProject : managedProjects) {
                    IProject project = (IProject) managedProject.getOwner();

                    boolean hasProjectChanged = false;
                    if (applyToAll) {
                        for (IConfiguration configuration : managedProject.getConfigurations()) {
                            boolean hasConfigurationChanged = migrateConfiguration(configuration, managedProject,
                                    newXDCtoolsVersion, allowDowngrade);
                            // The call runs before the OR, so every configuration is migrated even
                            // after an earlier one has reported a change.
                            hasProjectChanged = hasConfigurationChanged || hasProjectChanged;
                        }
                    } else {
                        // Only the active build configuration is migrated in this scope.
                        IConfiguration configuration = CTIProjectCoreUtils.getActiveBuildConfiguration(project);
                        hasProjectChanged = migrateConfiguration(configuration, managedProject, newXDCtoolsVersion,
                                allowDowngrade);
                    }

                    // Only projects with a changed configuration are marked for rebuild and have
                    // their build info saved.
                    if (hasProjectChanged) {
                        CTIProjectCoreUtils.getBuildInfo(project).setRebuildState(true);
                        ManagedBuildManager.saveBuildInfo(project, true);
                    }
                }
            }
        }, true, this.progressMonitor, getShell().getDisplay());
    }

    private boolean migrateConfiguration(IConfiguration currentConfiguration, //
            IManagedProject managedProject, Version newXDCtoolsVersion, boolean allowDowngrade) {
        
        // The target tool version is dropped when it equals this one, or when it is older and
        // downgrade is off. For example, current 3.20 with a chosen 3.10 and no downgrade gives
        // null.
        Version currentXDCtoolsVersion = XDCManagedBuildCoreUtils.getXDCToolVersion(currentConfiguration, false);

        // Make sure the XDCtools version selected to be upgraded to is not the current one.
        if (newXDCtoolsVersion != null && newXDCtoolsVersion.equals(currentXDCtoolsVersion))
            newXDCtoolsVersion = null;
        
        // If we're not allowed to downgrade, ignore the version
        if ((newXDCtoolsVersion != null) && newXDCtoolsVersion.isOlderThan(currentXDCtoolsVersion) && !allowDowngrade)
            newXDCtoolsVersion = null;
        
        // Each existing product reference is kept or replaced with the same type id and a new
        // version; product types the configuration does not reference yet are never added.
        Set<RTSCProductReference> newProducts = new LinkedHashSet<RTSCProductReference>();
        boolean hasAnyProductVersionChanged = false;
        Set<RTSCProductReference> currentProducts = XDCManagedBuildCoreUtils.getRTSCProducts(currentConfiguration);
        for (RTSCProductReference productRef: currentProducts){
            
            Version currentVersion = productRef.getVersion();
            // A type with no entry in the map gives null here, so its reference is kept unchanged.
            Version newVersion = selectedProductVersions.get(productRef.getType());
            
            if(newVersion != null && newVersion.equals(currentVersion))
                newVersion = null;
            
            // With current 2.0, a chosen 1.5 and no downgrade, newVersion becomes null and the old
            // reference is kept.
            if ((newVersion != null) && newVersion.isOlderThan(currentVersion) && !allowDowngrade)
                newVersion = null;
            
            if (newVersion == null) {
                newProducts.add(productRef);
            } else {
                newProducts.add(new RTSCProductReference(productRef.getTypeId(), newVersion));
                hasAnyProductVersionChanged = true;
            }
        }
        
        if ((newXDCtoolsVersion == null) && !hasAnyProductVersionChanged)
            return false;

        // Find out if we're processing the currently active configuration
        IProject project = (IProject) managedProject.getOwner();
        // Checked before cloning, because the active status has to be set back onto the original
        // after the temporary clone is removed.
        boolean isActiveConfiguration = (currentConfiguration == CTIProjectCoreUtils.getActiveBuildConfiguration(project));
        
        // Clone configuration
        IConfiguration extensionConfiguration = CTIProjectCoreUtils.getRootSuperClass(currentConfiguration);
        // A fresh child id of the root superclass names the temporary clone, so it can be removed
        // by that id afterwards.
        String currentConfigurationId = CTIProjectCoreUtils.generateChildId(extensionConfiguration);
        // From here on, newConfiguration holds the original object that gets re-initialized, and
        // currentConfiguration holds the clone used as the source.
        IConfiguration newConfiguration = currentConfiguration;
        currentConfiguration = managedProject.createConfigurationClone(currentConfiguration, currentConfigurationId);

        // Re-initialize the original configuration from the clone
        Map<String, Object> initializerData = XDCInitializerCommand.createArguments(
                newXDCtoolsVersion,
                null,
                null,
                null,
                null,
                newProducts,
                null,
                null,
                null, XDCManagedBuildCoreUtils.isRTSCConfigurationProject(currentConfiguration));

        // The original is re-initialized using the clone as the existing configuration, with the
        // new tool version (possibly null) and the rebuilt product set as arguments.
        boolean success = CommonProjectCorePlugin.getDefault().getConfigurationInitializer(newConfiguration)
                .initializeFromExisting(currentConfiguration, true, initializerData);
        // Folds this result into the dialog-wide flag, so a single failure makes the overall
        // result a failure.
        this.success = success && this.success;

        // Finally clean up the temporary clone
        managedProject.removeConfiguration(currentConfigurationId);

        // Bring back the active configuration status
        if (isActiveConfiguration) {
            // Makes the re-initialized original the default configuration again.
            CTIProjectCoreUtils.getBuildInfo(project).setDefaultConfiguration(newConfiguration);
        }

        // Reports a change even if initialization failed; the failure is reported through the
        // success field instead.
        return true;
    }

    private void updateButtonEnablement() {
        // OK depends only on the tool combo: the empty entry disables it even when product
        // versions are chosen.
        boolean enableOKButton = (cboXDCToolsVersion.getData(cboXDCToolsVersion.getText()) != null);
        getButton(IDialogConstants.OK_ID).setEnabled(enableOKButton);
    }

    private void preSave() {

        this.progressMonitor.setVisible(true);
        // UNKNOWN gives an indeterminate progress bar, since migrate reports no amount of work.
        this.progressMonitor.beginTask("Saving build configuration", IProgressMonitor.UNKNOWN);

        this.saving = new HashMap<String, Object>();

        // Disable controls
        this.saving.put(STATE__DIALOG_AREA, ControlEnableState.disable(getDialogArea()));
        // OK and Cancel are disabled separately because the buttons lie outside the dialog area.
        this.saving.put(STATE__OK, ControlEnableState.disable(getButton(IDialogConstants.OK_ID)));
        this.saving.put(STATE__CANCEL, ControlEnableState.disable(getButton(IDialogConstants.CANCEL_ID)));

        // Show hour glass cursor
        Cursor waitCursor = new Cursor(getShell().getDisplay(), SWT.CURSOR_WAIT);
        // Stored so that postSave can dispose of the cursor after resetting it.
        this.saving.put(STATE__CURSOR, waitCursor);
        setDisplayCursor(waitCursor);
    }

    /**
     * Undoes preSave in reverse order; it reads the saving entries, so preSave must have run
     * first.
     */
    private void postSave() {

        // Restore the default cursor
        setDisplayCursor(null);
        ((Cursor) this.saving.get(STATE__CURSOR)).dispose();

        // Re-enable dialog area
        ((ControlEnableState) this.saving.get(STATE__DIALOG_AREA)).restore();
        ((ControlEnableState) this.saving.get(STATE__OK)).restore();
        ((ControlEnableState) this.saving.get(STATE__CANCEL)).restore();

        // Done saving; clear persistent state
        this.saving = null;

        // Hides the progress part again after saving.
        this.progressMonitor.setVisible(false);
    }

    /**
     * While saving is non-null, the close request is ignored, so the dialog cannot close during
     * migration.
     */
    @Override
    protected void handleShellCloseEvent() {

        // Prevent closing the dialog during save
        if (this.saving != null)
            return;

        super.handleShellCloseEvent();
    }

    /**
     * Sets the cursor on every shell of the display so the wait cursor covers all windows; passing
     * null restores the default.
     */
    private void setDisplayCursor(Cursor c) {
        for (Shell s : getShell().getDisplay().getShells()) {
            s.setCursor(c);
        }
    }

}
