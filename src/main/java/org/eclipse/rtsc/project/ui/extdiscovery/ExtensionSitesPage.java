/*
 * Shows discovered extension sites as a sorted checklist, lets the user pick which to install, and
 * gives the checked ones to the wizard through getSelectedSites. Whether a site is valid depends
 * on what else is checked. The label provider and updateViewer both ask each site for an error
 * against the current checked set, and updateViewer unchecks any site that has one, then refreshes
 * so that icons, colors and tooltips are recomputed. Clicks, the space bar and the two select
 * buttons all end in updateViewer. Two more check boxes filter the list to new sites and store the
 * auto-discovery preference.
 */
package org.eclipse.rtsc.project.ui.extdiscovery;

import com.ti.common.project.ui.internal.CommonProjectUIImages;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;
import com.ti.common.project.ui.internal.properties.CTIToolTipProvider;
import com.ti.common.ui.internal.CommonUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.rtsc.project.core.RTSCProjectCorePreferences;
import org.eclipse.rtsc.project.core.extdiscovery.ExtensionSite;
import org.eclipse.rtsc.project.ui.RTSCProjectUIMessages;
import org.eclipse.rtsc.project.ui.RTSCProjectUIPreferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;

/**
 * A wizard page used to display a list of discovered extension sites.
 */
public class ExtensionSitesPage extends WizardPage {

// ============================================================
// ExtensionSitesPage: Label Provider

    /**
     * An extension site label provider implementation.
     */
    private class SiteLabelProvider extends CommonUIUtil.StyledLabelProvider.AStyledLabelProviderDelegate implements IColorProvider {

    /*
     * (non-Javadoc)
     * 
     * @see com.ti.common.ui.util.CommonUIUtil.StyledLabelProvider.AStyledLabelProviderDelegate#getImage(java.lang.Object)
     */
        public Image getImage(Object element) {
            // An error takes precedence over a warning, so a site with both gets the error
            // overlay. The error is computed against the current checked set, so the icon can
            // change when other sites are checked or unchecked, and the refresh in updateViewer
            // redraws it.
            if (element instanceof ExtensionSite) {
                Set<ExtensionSite> selectedSites = getSelectedSites();
                if (((ExtensionSite)element).getError(selectedSites) != null) {
                    return CommonProjectUIImages.getImageWithOverlay("icons/obj16/product.gif", "icons/ovr16/error_co.gif"); //$NON-NLS-1$//$NON-NLS-2$
                }
                else if (((ExtensionSite)element).getWarning() != null) {
                    return CommonProjectUIImages.getImageWithOverlay("icons/obj16/product.gif", "icons/ovr16/warning_co.gif"); //$NON-NLS-1$//$NON-NLS-2$
                }
                else {
                    return CommonProjectUIImages.getImage("icons/obj16/product.gif"); //$NON-NLS-1$
                }
            }
            return null;
        }

    /*
     * (non-Javadoc)
     * 
     * @see com.ti.common.ui.util.CommonUIUtil.StyledLabelProvider.AStyledLabelProviderDelegate #getStyledText
     * (java.lang.Object)
     */
        public StyledString getStyledText(Object element) {
            if (element instanceof ExtensionSite) {
                StyledString ss = new StyledString(((ExtensionSite)element).location.getAbsolutePath());
                // The [new] tag is shown only when some sites are on record as previously
                // discovered, so with no earlier record no row is tagged.
                if (((ExtensionSite)element).isNewlyDiscovered() && !RTSCProjectCorePreferences.getPreviouslyDiscoveredSites().isEmpty()) {
                    ss.append("  [new]", StyledString.COUNTER_STYLER); //$NON-NLS-1$
                }
                return ss;
            }
            return null;
        }

        /**
         * @param element
         *            The tool tip's input element.
         * @return The element's tool tip text.
         */
        public String getTooltipText(Object element) {
            // Uses the same precedence as the icon: the error text if there is one, else the
            // warning, else null for no tooltip.
            if (element instanceof ExtensionSite) {
                Set<ExtensionSite> selectedSites = getSelectedSites();
                String error = ((ExtensionSite)element).getError(selectedSites);
                if (error != null) {
                    return error;
                }
                String warning = ((ExtensionSite)element).getWarning();
                if (warning != null) {
                    return warning;
                }
            }
            return null;
        }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.IColorProvider#getForeground(java.lang.Object)
     */
        public Color getForeground(Object element) {
            if (element instanceof ExtensionSite) {
                Set<ExtensionSite> selectedSites = getSelectedSites();
                if (((ExtensionSite)element).getError(selectedSites) != null) {
                    // Gray text marks the sites whose error keeps them from staying checked.
                    return getShell().getDisplay().getSystemColor(SWT.COLOR_GRAY);
                }
            }
            return null;
        }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.IColorProvider#getBackground(java.lang.Object)
     */
        public Color getBackground(Object element) {
            return null;
        }
    }

// ============================================================
// ExtensionSitesPage

    // Constants
    private final String productName;
    /**
     * Discovered sites keyed by file. The page only reads this map, filtering and sorting copies
     * of its values for display.
     */
    private final Map<File, ExtensionSite> sites;
    /**
     * Sets the initial state of the show-new-only box and the first viewer input.
     */
    private final boolean inNonIntrusiveMode;

    // Wizard Controls
    private CheckboxTableViewer viewer;
    private Button chkShowNewSitesOnly;
    private Button chkEnableAutodiscovery;

    /**
     * Construct the sites page.
     * 
     * @param sites
     *            A map of extension sites
     * @param inNonIntrusiveMode
     *            True if we're in non-intrusive mode, false otherwise.
     */
    public ExtensionSitesPage(Map<File, ExtensionSite> sites, boolean inNonIntrusiveMode) {
        super("site"); //$NON-NLS-1$
        this.sites = sites;
        this.inNonIntrusiveMode = inNonIntrusiveMode;

        // Set the product name
        productName = (Platform.getProduct() != null ? Platform.getProduct().getName() : "Eclipse"); //$NON-NLS-1$

        setTitle(RTSCProjectUIMessages.extensionSitesPage_title);
        // productName falls back to "Eclipse" when no product is defined, and it is bound into
        // this description and into the auto-discovery check box label.
        setDescription(NLS.bind(RTSCProjectUIMessages.extensionSitesPage_description, productName));
    }

/*
 * (non-Javadoc)
 * 
 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
 */
    public void createControl(Composite parent) {

        // Create composite and layout
        Composite composite = new Composite(parent, SWT.NONE);
        // There are two columns, the site table on the left and the button panel on the right, and
        // the check boxes below span both.
        composite.setLayout(new GridLayout(2, false));

        // Create the site viewer
        viewer = CheckboxTableViewer.newCheckList(composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        GridData gdViewer = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The size hints give the table a usable initial size, and FILL with grab lets it grow
        // with the dialog.
        gdViewer.heightHint = 250;
        gdViewer.widthHint = 550;
        viewer.getTable().setLayoutData(gdViewer);
        // Hash lookup maps elements to table items through their equals and hashCode, which speeds
        // up the many setChecked and getChecked calls made per site.
        viewer.setUseHashlookup(true);
        viewer.setContentProvider(new ArrayContentProvider());

        final SiteLabelProvider labelProvider = new SiteLabelProvider();
        // The delegate is kept in labelProvider so that the tooltip provider below can reuse it.
        viewer.setLabelProvider(new CommonUIUtil.StyledLabelProvider(labelProvider));
        // The comparator orders the displayed rows by label text, whatever the order of the input
        // list.
        viewer.setComparator(new ViewerComparator());
        // The initial filter follows the mode, so in non-intrusive mode only newly discovered
        // sites are listed at first.
        resetViewerInput(inNonIntrusiveMode);

        // Listen for primary selection changes
        viewer.getTable().addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                // Remember the primary selected site for the space bar handling below
                viewer.setData("primarySelection", e.item != null ? e.item.getData() : null); //$NON-NLS-1$
                // Every selection change, including a click on a row's check box, rechecks the
                // errors and refreshes the rows.
                updateViewer();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                // NOP
            }
        });

        // Listen for space bar events to allow checking multiple product sites at once:
        //   - If multiple sites are selected, set the check state of all of them to 
        //     not the current check state of the 'primary' site.
        viewer.getTable().addKeyListener(new KeyListener() {

            public void keyReleased(KeyEvent e) {
                // NOP
            }

            // Example: three rows are selected and the recorded primary is unchecked, so
            // checkedState becomes true and the two other rows are checked here. The primary
            // itself is skipped and left to the table's own space-bar handling. With no recorded
            // primary, the first selected element decides, and every selected row, that first one
            // included, is set here.
            public void keyPressed(KeyEvent e) {
                if (e.character == ' ') {
                    IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
                    if (ss.isEmpty()) {
                        return; // Nothing to do
                    }
                    Object primary = viewer.getData("primarySelection"); //$NON-NLS-1$
                    // This is only a fallback for when no primary selection has been recorded.
                    boolean checkedState = !viewer.getChecked(ss.getFirstElement());
                    if (primary != null) {
                        checkedState = !viewer.getChecked(primary);
                    }
                    for (Object o : ss.toList()) {
                        if (o != primary) {
                            viewer.setChecked(o, checkedState);
                        }
                    }
                }
                // This runs after every key, not only the space bar, so errors are rechecked after
                // any change made from the keyboard.
                updateViewer();
            }
        });

        // Create the viewer's tool tip provider
        new CTIToolTipProvider(viewer.getTable()) {
            @Override
            public void updateToolTipContent(Item item) {
                // The hovered item's data is the site it shows, and null text means no tooltip.
                setToolTipText(labelProvider.getTooltipText(item.getData()));
            }
        };

        // Create a button panel to control check states
        Composite cmpButtons = new Composite(composite, SWT.NONE);
        cmpButtons.setLayoutData(new GridData(SWT.END, SWT.TOP, false, false));
        GridLayout gl = new GridLayout();
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        cmpButtons.setLayout(gl);

        Button btnSelectAll = new Button(cmpButtons, SWT.PUSH);
        btnSelectAll.setText(CommonUIMessages.btnSelectAll_label);
        GridData gdSelectAll = new GridData(SWT.END, SWT.CENTER, false, false);
        gdSelectAll.widthHint = CommonUIUtil.computeWidthHint(btnSelectAll);
        btnSelectAll.setLayoutData(gdSelectAll);
        btnSelectAll.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Checking everything and then calling updateViewer leaves checked only the sites
                // that have no error against the full set of sites.
                viewer.setAllChecked(true);
                updateViewer();
            }
        });

        Button btnDeselectAll = new Button(cmpButtons, SWT.PUSH);
        btnDeselectAll.setText(CommonUIMessages.btnDeselectAll_label);
        GridData gdDeselectAll = new GridData(SWT.END, SWT.CENTER, false, false);
        gdDeselectAll.widthHint = CommonUIUtil.computeWidthHint(btnDeselectAll);
        btnDeselectAll.setLayoutData(gdDeselectAll);
        btnDeselectAll.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                viewer.setAllChecked(false);
                updateViewer();
            }
        });

        // Checkbox for display of new sites only
        CommonUIUtil.createSpace(composite);
        chkShowNewSitesOnly = new Button(composite, SWT.CHECK);
        chkShowNewSitesOnly.setText(RTSCProjectUIMessages.extensionSitesPage_showNewOnly);
        chkShowNewSitesOnly.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        // The box starts checked in non-intrusive mode, which matches the initial input from
        // resetViewerInput.
        chkShowNewSitesOnly.setSelection(inNonIntrusiveMode);
        chkShowNewSitesOnly.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Toggling rebuilds the input from the full site map, so hidden sites come back
                // when the box is cleared.
                resetViewerInput(chkShowNewSitesOnly.getSelection());
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });
        // With no previously discovered sites on record, the box is forced on and disabled so the
        // user can't change it. The list is not reset here and keeps the input set above.
        if (RTSCProjectCorePreferences.getPreviouslyDiscoveredSites().isEmpty()) {
            chkShowNewSitesOnly.setSelection(true);
            chkShowNewSitesOnly.setEnabled(false);
        }

        // Checkbox for auto-discovery preference setting
        chkEnableAutodiscovery = new Button(composite, SWT.CHECK);
        chkEnableAutodiscovery.setText(NLS.bind(CommonProjectUIMessages.productsPreferencePage_discoverOnStartup, productName));
        chkEnableAutodiscovery.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        // The box shows the stored preference, and every toggle writes it straight back, however
        // the wizard later ends.
        chkEnableAutodiscovery.setSelection(RTSCProjectUIPreferences.isAutodiscoveryEnabled());
        chkEnableAutodiscovery.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                RTSCProjectUIPreferences.setAutodiscoveryEnabled(chkEnableAutodiscovery.getSelection());
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });

        // Set the wizard's default content
        setControl(composite);

        // Every listed site starts out checked; then the controls are reset, which unchecks the
        // sites that have an error.
        viewer.setAllChecked(true);
        updateViewer();
    }

    /**
     * @return The set of selected sites.
     */
    public Set<ExtensionSite> getSelectedSites() {
        // Needs createControl to have run first, since the viewer is created there. A
        // LinkedHashSet keeps the viewer's checked-element order and drops duplicates, and
        // elements that are not sites are ignored.
        Set<ExtensionSite> sites = new LinkedHashSet<ExtensionSite>();
        for (Object checked : viewer.getCheckedElements()) {
            if (checked instanceof ExtensionSite) {
                sites.add((ExtensionSite)checked);
            }
        }
        return sites;
    }

    /**
     * Reset the viewer's input based on the "Show new sites only" option.
     * 
     * @param showNewSitesOnly
     *            True if only newly discovered sites should be displayed, false if all sites should be displayed.
     */
    private void resetViewerInput(boolean showNewSitesOnly) {
        // Filtering a new LinkedList leaves the sites map untouched. Removing through the iterator
        // avoids a concurrent-modification failure while dropping sites that are not newly
        // discovered.
        List<ExtensionSite> sitesToDisplay = new LinkedList<ExtensionSite>(sites.values());
        if (showNewSitesOnly) {
            for (Iterator<ExtensionSite> i = sitesToDisplay.iterator(); i.hasNext();) {
                if (!i.next().isNewlyDiscovered()) {
                    i.remove();
                }
            }
        }
        // Sorting requires ExtensionSite to be Comparable. This order only shapes the input list,
        // since the viewer comparator sorts the rows again by label.
        Collections.sort(sitesToDisplay);
        viewer.setInput(sitesToDisplay);
        viewer.refresh();
    }

    /**
     * Update the viewer's displayed contents, unchecking sites that have errors.
     */
    private void updateViewer() {
        // The checked set is taken once, before any unchecking, so every site is judged against
        // the same set. Example: with A and B checked, A is judged against {A, B}, not against {A}
        // after B has been unchecked.
        Set<ExtensionSite> selectedSites = getSelectedSites();
        for (Object checked : viewer.getCheckedElements()) {
            if (checked instanceof ExtensionSite) {
                if (((ExtensionSite)checked).getError(selectedSites) != null) {
                    viewer.setChecked(checked, false);
                }
            }
        }
        // The refresh redraws every row so that icons, colors and [new] tags match the new check
        // state.
        viewer.refresh();
    }
}
