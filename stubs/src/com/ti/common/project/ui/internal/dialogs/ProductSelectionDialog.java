/* Stand-in for the host IDE framework's product selection dialog
 * (com.ti.common.project.ui.internal.dialogs.ProductSelectionDialog): a JFace dialog with a
 * product type combo and a version combo filled from ProductDiscoveryManager.INSTANCE.
 */
package com.ti.common.project.ui.internal.dialogs;

import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;
import com.ti.common.project.ui.internal.CommonProjectUIPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user pick an installed product: a product type, then one of its versions (highest
 * first). After OK, {@link #getProduct()} returns the choice.
 * <p>
 * Subclasses give the title and may add controls around the product selection controls
 * ({@link #createProductSelectionControls(Composite)}) in {@link #createControls(Composite)}.
 */
public abstract class ProductSelectionDialog extends Dialog {

    /** Name of this dialog's section in the dialog settings. */
    private static final String SECT__PRODUCT_SELECTION_DIALOG = "ProductSelectionDialog"; //$NON-NLS-1$

    /** The dialog's settings section, kept between sessions. */
    protected final IDialogSettings settings;

    /**
     * The product: the one given to edit (if any) until OK, and the chosen one after OK.
     */
    protected ProductReference product;

    /** The products already selected elsewhere; choosing one of them again is refused. */
    protected final Set<ProductReference> alreadySelectedProducts;

    /** Product type combo; {@code null} unless the product selection controls were created. */
    protected Combo cboProductType;

    /** Version combo; {@code null} unless the product selection controls were created. */
    protected Combo cboProductVersion;

    /** The product given to edit, or {@code null}. */
    private final ProductReference initialProduct;

    /** The types in the type combo, by index. */
    private final List<IProductType> productTypes = new ArrayList<IProductType>();

    /** The products in the version combo, by index. */
    private final List<IProduct> products = new ArrayList<IProduct>();

    /** Shows why OK is disabled. */
    private Label lblMessage;

    /**
     * Creates the dialog for adding a product.
     *
     * @param shell
     *            The parent shell.
     * @param alreadySelectedProducts
     *            The products already selected.
     */
    protected ProductSelectionDialog(Shell shell, Set<ProductReference> alreadySelectedProducts) {
        this(shell, null, alreadySelectedProducts);
    }

    /**
     * Creates the dialog for changing a product.
     *
     * @param shell
     *            The parent shell.
     * @param product
     *            The product to change; its type and version are preselected.
     * @param alreadySelectedProducts
     *            The products already selected.
     */
    protected ProductSelectionDialog(Shell shell, ProductReference product, Set<ProductReference> alreadySelectedProducts) {
        super(shell);
        this.product = product;
        this.initialProduct = product;
        this.alreadySelectedProducts = alreadySelectedProducts != null ? alreadySelectedProducts : Collections.<ProductReference>emptySet();
        IDialogSettings pluginSettings = CommonProjectUIPlugin.getDefault().getDialogSettings();
        IDialogSettings section = pluginSettings.getSection(SECT__PRODUCT_SELECTION_DIALOG);
        if (section == null) {
            section = pluginSettings.addNewSection(SECT__PRODUCT_SELECTION_DIALOG);
        }
        this.settings = section;
    }

    /**
     * Creates the dialog with no product and no selected products.
     */
    protected ProductSelectionDialog(Shell shell) {
        this(shell, null, null);
    }

    /**
     * Returns the chosen product (after OK), or the product given to edit.
     *
     * @return The product, or {@code null}.
     */
    public ProductReference getProduct() {
        return product;
    }

    /** Returns the dialog's title. */
    protected abstract String getDialogTitle();

    /** Returns the note shown above the controls, or {@code null} for none. */
    protected String getNoteText() {
        return CommonProjectUIMessages.productSelectionDialog_note;
    }

    /**
     * Creates the dialog's controls. By default only the product selection controls.
     */
    protected void createControls(Composite clientArea) {
        createProductSelectionControls(clientArea);
    }

    /**
     * Returns the product types offered in the type combo. By default all discovered types.
     */
    protected Set<IProductType> getAvailableProductTypes() {
        return ProductDiscoveryManager.INSTANCE.getProductTypes();
    }

    /**
     * Creates the product type and version combos.
     *
     * @return Their composite, which has {@link GridData} as layout data.
     */
    protected Composite createProductSelectionControls(Composite parent) {
        Composite cmp = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout(2, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        cmp.setLayout(gl);
        cmp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        new Label(cmp, SWT.NONE).setText(CommonProjectUIMessages.productSelectionDialog_lbl_productType);
        cboProductType = new Combo(cmp, SWT.READ_ONLY);
        cboProductType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        cboProductType.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                fillVersions(null);
                updateEnablement();
            }
        });

        new Label(cmp, SWT.NONE).setText(CommonProjectUIMessages.productSelectionDialog_lbl_version);
        cboProductVersion = new Combo(cmp, SWT.READ_ONLY);
        cboProductVersion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        cboProductVersion.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateEnablement();
            }
        });
        return cmp;
    }

    /**
     * Fills the controls: the available types, with the edited product's type and version
     * preselected (else the first type and its highest version).
     */
    protected void initializeControls() {
        if (cboProductType == null) {
            return;
        }
        productTypes.clear();
        cboProductType.removeAll();
        productTypes.addAll(getAvailableProductTypes());
        String selectedTypeId = initialProduct != null ? ProductDiscoveryManager.INSTANCE.resolveProductTypeId(initialProduct.typeId) : null;
        int selection = productTypes.isEmpty() ? -1 : 0;
        for (int i = 0; i < productTypes.size(); i++) {
            IProductType type = productTypes.get(i);
            cboProductType.add(type.getName());
            if (type.getId().equals(selectedTypeId)) {
                selection = i;
            }
        }
        if (selection >= 0) {
            cboProductType.select(selection);
        }
        fillVersions(initialProduct);
    }

    /**
     * Fills the version combo with the products of the selected type, highest version first, and
     * selects the given product's version if it is there, else the highest.
     */
    private void fillVersions(ProductReference toSelect) {
        products.clear();
        cboProductVersion.removeAll();
        int typeIndex = cboProductType.getSelectionIndex();
        if (typeIndex < 0) {
            return;
        }
        products.addAll(ProductDiscoveryManager.INSTANCE.getProducts(productTypes.get(typeIndex)));
        int selection = products.isEmpty() ? -1 : 0;
        for (int i = 0; i < products.size(); i++) {
            IProduct p = products.get(i);
            cboProductVersion.add(p.getVersion().toDisplayString());
            if (toSelect != null && p.getVersion().equals(toSelect.version)) {
                selection = i;
            }
        }
        if (selection >= 0) {
            cboProductVersion.select(selection);
        }
    }

    /**
     * Returns the product chosen in the combos, or {@code null} if none.
     */
    private ProductReference getChosenProduct() {
        int index = cboProductVersion.getSelectionIndex();
        return index >= 0 ? new ProductReference(products.get(index)) : null;
    }

    /**
     * Enables OK. While the product combos are active, a product must be chosen that is not
     * already selected (unless it is the edited one).
     */
    protected void updateEnablement() {
        if (cboProductType == null || !cboProductType.isEnabled()) {
            setMessage(null);
            return;
        }
        ProductReference chosen = getChosenProduct();
        boolean isDuplicate = chosen != null && !chosen.equals(initialProduct) && alreadySelectedProducts.contains(chosen);
        setMessage(isDuplicate ? CommonProjectUIMessages.productSelectionDialog_msg_alreadySelected : null);
        Button ok = getButton(OK);
        if (ok != null) {
            ok.setEnabled(chosen != null && !isDuplicate);
        }
    }

    /** Shows a message below the controls, or hides it. */
    private void setMessage(String message) {
        if (lblMessage != null && !lblMessage.isDisposed()) {
            lblMessage.setText(message != null ? message : ""); //$NON-NLS-1$
        }
    }

    /**
     * Takes the product chosen in the combos, if they are active, and closes the dialog.
     */
    @Override
    protected void okPressed() {
        if (cboProductType != null && cboProductType.isEnabled()) {
            ProductReference chosen = getChosenProduct();
            if (chosen != null) {
                product = chosen;
            }
        }
        super.okPressed();
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(getDialogTitle());
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        String note = getNoteText();
        if (note != null) {
            Label lblNote = new Label(area, SWT.WRAP);
            lblNote.setText(note);
            GridData gdNote = new GridData(SWT.FILL, SWT.TOP, true, false);
            gdNote.widthHint = convertWidthInCharsToPixels(60);
            lblNote.setLayoutData(gdNote);
        }
        Composite clientArea = new Composite(area, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        clientArea.setLayout(gl);
        clientArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        createControls(clientArea);
        lblMessage = new Label(area, SWT.NONE);
        lblMessage.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        return area;
    }

    /**
     * Creates the dialog, then fills the controls and sets the enablement (the OK button exists
     * by then).
     */
    @Override
    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);
        initializeControls();
        updateEnablement();
        return contents;
    }
}
