/* Stand-in for the host IDE framework's product details dialog
 * (com.ti.common.project.ui.internal.dialogs.ProductDetailsDialog): shows a product's type,
 * version and installation location.
 */
package com.ti.common.project.ui.internal.dialogs;

import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shows the details of one installed product.
 */
public class ProductDetailsDialog extends Dialog {

    private final IProduct product;

    /**
     * Creates the dialog.
     *
     * @param shell
     *            The parent shell.
     * @param product
     *            The product. Must not be {@code null}.
     */
    public ProductDetailsDialog(Shell shell, IProduct product) {
        super(shell);
        this.product = product;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(CommonProjectUIMessages.productDetailsDialog_title);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        ((GridLayout) area.getLayout()).numColumns = 2;
        addRow(area, CommonProjectUIMessages.productDetailsDialog_lbl_productType,
                product.getType() != null ? product.getType().getName() : ""); //$NON-NLS-1$
        addRow(area, CommonProjectUIMessages.productDetailsDialog_lbl_version,
                product.getVersion() != null ? product.getVersion().toDisplayString() : ""); //$NON-NLS-1$
        addRow(area, CommonProjectUIMessages.productDetailsDialog_lbl_location,
                product.getLocation() != null ? product.getLocation().toOSString() : ""); //$NON-NLS-1$
        return area;
    }

    /** Adds a label and a read-only (selectable) value. */
    private void addRow(Composite parent, String label, String value) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, SWT.READ_ONLY);
        text.setText(value);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.widthHint = convertWidthInCharsToPixels(50);
        text.setLayoutData(gd);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }
}
