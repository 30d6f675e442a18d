package org.eclipse.rtsc.project.ui.dialogs;

import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.ui.internal.dialogs.ProductSelectionDialog;
import com.ti.common.ui.util.CommonUIUtil;

import java.util.Collections;
import java.util.Set;

import org.eclipse.rtsc.project.ui.RTSCProjectUIMessages;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Used to select RTSC product(s) from locally-installed repositories.
 *
 */
public class RTSCProductSelectionDialog extends ProductSelectionDialog
{
    /** Settings key for the repository directory. */
    private static final String STG__REPOSITORY_DIR = "REPOSITORY_DIR"; //$NON-NLS-1$
    
    /** Dialog mode. */
    private enum Mode {
        /** Add new product or repository. */
        ADD,
        /** Edit existing product. */
        EDIT_PRODUCT,
        /** Edit existing repository. */
        EDIT_REPOSITORY,
    }

    /** Dialog mode. */
    private final Mode mode;

    /** We need to know if we are in preferences mode or new project settings page mode. */
    private final RTSCSettingsPage.Mode settingsPageMode;

    /** Select product radio button. */
	private Button radSelectProduct;

	/** Select repository radio button. */
	private Button radSelectRepository;

	/** Repository text field. */
	private Text txtRepository;

	/** Browse button. */
	private Button btnBrowse;

	/** Selected repository. */
	private String repository;

	/** Is product selected? */
	private boolean isProductSelected;
	
	/** Is repository selected? */
	private boolean isRepositorySelected;

    /**
     * Creates a new RTSC product selection dialog in product addition mode.
     *
     * @param shell                     The parent shell. Must not be {@code null}.
     * @param alreadySelectedProducts   The already selected products. Must not be {@code null}.
     * @param settingsPageMode          The mode of the settings page the dialog is opened from.
     */
    public RTSCProductSelectionDialog(
            Shell shell,
            Set<ProductReference> alreadySelectedProducts,
            RTSCSettingsPage.Mode settingsPageMode)
    {
        // ADD mode is the only mode that shows the product/repository radio buttons.
        super(shell, alreadySelectedProducts);
        this.mode = Mode.ADD;
        this.settingsPageMode = settingsPageMode;
    }

    /**
     * Creates a new RTSC product selection dialog in product edit mode.
     *
     * @param shell                     
     *            The parent shell. Must not be {@code null}.
     * @param product                   
     *            The product to edit. Must not be {@code null}.
     * @param alreadySelectedProducts   
     *            The already selected products. Must not be {@code null}.
     * @param settingsPageMode                 
     *            The mode of the settings page the dialog is opened from.
     */
    public RTSCProductSelectionDialog(
            Shell shell,
            ProductReference product,
            Set<ProductReference> alreadySelectedProducts,
            RTSCSettingsPage.Mode settingsPageMode)
    {
        super(shell, product, alreadySelectedProducts);
        this.mode = Mode.EDIT_PRODUCT;
        this.settingsPageMode = settingsPageMode;
    }

    /**
     * Creates a new RTSC product selection dialog in repository edit mode.
     *
     * @param shell                     
     *            The parent shell. Must not be {@code null}.
     * @param repository
     *            The current repository. Must not be {@code null}.
     * @param settingsPageMode                 
     *            The mode of the settings page the dialog is opened from.
     */
    public RTSCProductSelectionDialog(
            Shell shell,
            String repository,
            RTSCSettingsPage.Mode settingsPageMode)
    {
        // No product is passed in. The repository text is filled in later by initializeControls.
        super(shell);
        this.mode = Mode.EDIT_REPOSITORY;
        this.settingsPageMode = settingsPageMode;
        // Must not be null: initializeControls passes it to Text.setText, and okPressed uses its
        // non-null value to mark the repository as selected.
        this.repository = repository;
    }
    
    @Override
    protected String getDialogTitle() {
    	return RTSCProjectUIMessages.productSelectionDialog_title;
    }

    @Override
    protected String getNoteText()
    {
        // mode is final and always one of the three values, so the super call is reached only if
        // another mode is added.
        if (mode == Mode.ADD) return RTSCProjectUIMessages.productSelectionDialog_note_add;
        else if (mode == Mode.EDIT_PRODUCT) return RTSCProjectUIMessages.productSelectionDialog_note_editProduct;
        else if (mode == Mode.EDIT_REPOSITORY) return RTSCProjectUIMessages.productSelectionDialog_note_editRepository;
        return super.getNoteText();
    }

    /**
     * Determines whether or not a product was selected.
     *
     * @return 'true' if product was selected, otherwise 'false'.
     */
    public boolean isProductSelected()
    {
    	return isProductSelected;
    }

    /**
     * Determines whether or not a repository was specified.
     *
     * @return 'true' if repository was specified, otherwise 'false'.
     */
    public boolean isRepositorySelected()
    {
    	return isRepositorySelected;
    }
    
    /**
     * Returns the specified repository.
     *
     * @return The repository. Will be {@code null} if no repository was selected.
     */
    public String getRepository()
    {
        return repository;
    }
    
    @Override
    protected void createControls(Composite clientArea)
    {
    	// Create controls ...
    	if (mode == Mode.ADD)
    	{
	        // The radio buttons exist only in ADD mode. updateEnablement and okPressed read them
	        // only in that mode.
	        radSelectProduct = new Button(clientArea, SWT.RADIO);
	    	radSelectProduct.setText(RTSCProjectUIMessages.productSelectionDialog_selectProduct);
	    	radSelectProduct.setSelection(true);
	    	radSelectProduct.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					updateEnablement();
				}
	    	});
    	}
    	
    	if ((mode == Mode.ADD) || (mode == Mode.EDIT_PRODUCT))
    	{
    		// The cast assumes the base class gives this composite GridData. The 30-pixel indent
    		// nests the product controls under their radio button.
    		Composite cmp = createProductSelectionControls(clientArea);
	    	if (mode == Mode.ADD)
	    	{
	    		GridData gdCmp = (GridData)cmp.getLayoutData();
	    		gdCmp.horizontalIndent = 30;
	    	}
    	}
    	
    	if (mode == Mode.ADD)
    	{
	    	radSelectRepository = new Button(clientArea, SWT.RADIO);
	    	radSelectRepository.setText(RTSCProjectUIMessages.productSelectionDialog_specifyRepository);
	    	radSelectRepository.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					updateEnablement();
				}
	    	});
    	}
    	
    	// The repository text and Browse button exist only in ADD and EDIT_REPOSITORY modes and
    	// stay null in EDIT_PRODUCT.
    	if ((mode == Mode.ADD) || (mode == Mode.EDIT_REPOSITORY))
    	{
	    	Composite cmp = new Composite(clientArea, SWT.NONE);
	    	GridLayout glCmp = new GridLayout(2, false);
	    	glCmp.marginWidth = 0;
	    	glCmp.marginHeight = 0;
	    	cmp.setLayout(glCmp);
	    	GridData gdCmp = new GridData(SWT.FILL, SWT.CENTER, true, false);
	    	if (mode == Mode.ADD) gdCmp.horizontalIndent = 30;
	    	cmp.setLayoutData(gdCmp);
	
	    	txtRepository = new Text(cmp, SWT.BORDER);
	    	txtRepository.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	    	
	    	btnBrowse = new Button(cmp, SWT.PUSH);
	    	btnBrowse.setText("Browse...");
	    	btnBrowse.setLayoutData(new GridData(CommonUIUtil.computeWidthHint(btnBrowse), SWT.DEFAULT));
	    	btnBrowse.addSelectionListener(new SelectionAdapter() {
	    		@Override
	    		public void widgetSelected(SelectionEvent e) {
		    		DirectoryDialog dialog = new DirectoryDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), SWT.APPLICATION_MODAL);
		    		dialog.setText(RTSCProjectUIMessages.productSelectionDialog_browseRepositoryDialog_title);
		    		dialog.setMessage(RTSCProjectUIMessages.productSelectionDialog_browseRepositoryDialog_message);
		    		
		    		// Starts browsing from the typed path if there is one, otherwise from the
		    		// directory saved by the last accepted repository.
		    		String currentDir = txtRepository.getText();
		    		if (currentDir.trim().length() != 0)
		    			dialog.setFilterPath(currentDir);
		    		else
		    			dialog.setFilterPath(settings.get(STG__REPOSITORY_DIR));

		    		String dir = dialog.open();
		    		// null means the user cancelled, and the text field is left as it was.
		    		if (dir == null)
	    				return;

		    		txtRepository.setText(dir);
	    		}
	    	});
    	}
    }
    
    @Override
    protected void initializeControls()
    {
    	// Filled in before the base class initializes its own controls.
    	if (mode == Mode.EDIT_REPOSITORY)
    		txtRepository.setText(repository);
    	
    	super.initializeControls();
    }
    
    @Override
    protected Set<IProductType> getAvailableProductTypes()
    {
        Set<IProductType> productTypes = null;
        if (mode == Mode.ADD)
        {
            // The XDC product type can be picked only when the dialog is opened from preferences.
            productTypes = ProductDiscoveryManager.INSTANCE.getProductTypes();
            if (settingsPageMode != RTSCSettingsPage.Mode.PREFERENCES)
                productTypes.remove(RTSCProductDiscoveryManager.XDC_PRODUCT_TYPE);
        }
        else if (product.typeId.equals("com.ti.rtsc.XDCtools"))
        {
            // Editing an XDCtools product keeps the choice to the XDC type, in any page mode.
            productTypes =  Collections.singleton(RTSCProductDiscoveryManager.XDC_PRODUCT_TYPE);
        }
        else
        {
            productTypes = ProductDiscoveryManager.INSTANCE.getProductTypes();
            if (settingsPageMode != RTSCSettingsPage.Mode.PREFERENCES)
                productTypes.remove(RTSCProductDiscoveryManager.XDC_PRODUCT_TYPE);
        }
        return productTypes;
    }
    
    @Override
    protected void updateEnablement()
    {
        if (mode == Mode.ADD)
        {
        	// In ADD mode the radio choice decides which input group is active. getButton returns
        	// null until the button bar exists, hence the check before forcing OK on.
        	boolean doSelectProduct = radSelectProduct.getSelection();
        	boolean doSelectRepository = radSelectRepository.getSelection();

        	cboProductType.setEnabled(doSelectProduct);
            cboProductVersion.setEnabled(doSelectProduct);
            txtRepository.setEnabled(doSelectRepository);
            btnBrowse.setEnabled(doSelectRepository);
            if (getButton(OK) != null)
                getButton(OK).setEnabled(true);
        }
        
        // Runs after the ADD-mode settings, so the base class has the final say on enablement.
        super.updateEnablement();
    }

    @Override
    protected void okPressed()
    {
    	if (mode == Mode.ADD)
    	{
    		// In ADD mode the radio state decides. In the edit modes the flags follow from which
    		// constructor supplied a product or a repository.
    		isProductSelected = radSelectProduct.getSelection();
    		isRepositorySelected = radSelectRepository.getSelection();
    	}
    	else
    	{
    		isProductSelected = (product != null);
    		isRepositorySelected = (repository != null);
    	}

    	try
        {
    		// The repository is taken from the text field only when selected, and it may be an
    		// empty string. If a product is chosen in ADD mode, repository stays null.
    		if (isRepositorySelected)
    		{
    			repository = txtRepository.getText();
    			// Remembered as the starting directory for the next Browse.
    			settings.put(STG__REPOSITORY_DIR, repository);
    		}
        }
        finally
        {
            // In finally so the dialog still completes its OK handling even if reading or storing
            // the repository throws.
            super.okPressed();
        }
    }
    
}
