/*
 * Shows a modal dialog where the user either picks a registered product type and version from two
 * linked read-only combos, or enters or browses to a repository directory. The two radio buttons
 * decide which pair of controls is enabled, through updateEnablement. Choosing a type rebuilds the
 * version list through updateProductVersions, which keeps the current version when the new type
 * still lists it and otherwise falls back to the first entry. The constructor seeds productType
 * and productVersion, the listeners update them, and callers read them back through the getters
 * after the dialog closes. okPressed records which radio was chosen and stores the typed
 * repository path under "REPOSITORY_DIR" in a shared dialog-settings section, and the Browse
 * button later reads that key as its fallback start folder.
 */
package org.eclipse.rtsc.project.ui.dialogs;

import com.ti.common.project.core.Version;
import com.ti.common.ui.util.CommonUIUtil;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.rtsc.project.ui.RTSCProjectUIPlugin;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDescriptor;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductType;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Software type, version, repository, and location selection dialog
 *
 */
public class DetailedProductSelectionDialog extends Dialog
    {
    /**
     * Both radios have the group as their parent, so SWT treats them as one set and selecting one
     * clears the other; okPressed reads both to set the two selection flags.
     */
    private Button radSelectProduct;
    private Button radSelectRepository;
    
    /**
     * Each combo item's display string is also a setData key that maps back to its model object
     * (RTSCProductType or Version), so the listeners can recover the object from getText().
     */
    private Combo cboProductType;
    private Combo cboProductVersion;
    
    private Text txtRepositoryLocation;
    private Button btnBrowse_repository;
    
    /** Product type selected by user. */
    private RTSCProductType productType;

    /** Product version selected by user. */
    private Version productVersion;

    /** User selected repository location. */
    private String repository;
    
    /**
     * Dialog preference mode flag.<p>
     * <code>true</code> means that the dialog is bound to a preference page.
     */
    private boolean inPreferenceMode;
    
    /** Dialog settings. */
    private IDialogSettings settings;
    
    /** <code>true</code> when the user selected a product type / version. */
    private boolean isProductSelected;

    /** <code>true</code> when the user selected a repository location. */
    private boolean isRepositorySelected;

    /** 
     * Constructor.
     * @param shell the parent shell for this dialog.
     */
    public DetailedProductSelectionDialog( final Shell shell, final RTSCProductType productType, final Version productVersion, final boolean inPreferenceMode )
        {
       super( shell );
       
       this.productType = productType;
       this.productVersion = productVersion;
       this.inPreferenceMode = inPreferenceMode;
       
       // Find the dialog settings.
       IDialogSettings pluginDialogSettings = RTSCProjectUIPlugin.getDefault().getDialogSettings();
       // getSection returns null until the section has been created once, so the first dialog to
       // run creates it and later ones reuse it.
       this.settings = pluginDialogSettings.getSection( RTSCSettingsPage.SECT__RTSC_SETTINGS_PAGE );
       if ( this.settings == null )
           {
           this.settings = pluginDialogSettings.addNewSection( RTSCSettingsPage.SECT__RTSC_SETTINGS_PAGE );
           }
       }
    
    /** @return <code>true</code> when the dialog user selected a product; <code>false</code> otherwise. */
    public boolean isProductSelected()
        {
        return this.isProductSelected;
        }

    /** @return <code>true</code> when the dialog user selected a repository; <code>false</code> otherwise. */
    public boolean isRepositorySelected()
        {
        return this.isRepositorySelected;
        }

    /** @return The product type selected by the user. */
    public RTSCProductType getSelectedProductType()
        {
        return this.productType;
        }

    /** @return The product version selected by the user. */
    public Version getSelectedProductVersion()
        {
        return this.productVersion;
        }

    /** @return The product repository location specified by the user. */
    public String getSelectedRepository()
        {
        return this.repository;
        }
    
    /*
     * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
     */
    @Override
    protected void configureShell( final Shell newShell )
       {
       super.configureShell( newShell );
       newShell.setText( "Select Product or Repository" );
       }

    /*
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea( final Composite parent )
       {
       Composite clientArea = (Composite)super.createDialogArea( parent );
       
       // JFace's base dialog area uses a GridLayout and GridData, so these casts hold; two columns
       // are set so the message labels below can span the full width with a span of 2.
       GridLayout gl = (GridLayout)clientArea.getLayout();
       gl.numColumns = 2;
       
       GridData gd = (GridData)clientArea.getLayoutData();
       gd.widthHint = 600;
       
       // Get the "root" product name to customize the message.
       String productName = "Eclipse";
       // Platform.getProduct() is null when the runtime defines no product, and the preferences
       // path in the message then falls back to "Eclipse".
       IProduct product = Platform.getProduct();
       if ( product != null )
           {
           productName = product.getName();
           }

       Label lbl = new Label( clientArea, SWT.WRAP );
       lbl.setText( "Please select the product to enable for the project. Alternatively, browse to a repository location in the file-system. To register new products, go to Preferences > "
           + productName + " > RTSC > Products." );
       lbl.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 2, 1 ) );
       
       // Space
       Label space = new Label( clientArea, SWT.None );
       space.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 2, 1 ) );
       
       // Product
       Group grp = new Group( clientArea, SWT.None );
       grp.setText( "Product" );
       // Three columns: radio button, input control(s), and a third cell that holds Browse on the
       // repository row.
       grp.setLayout( new GridLayout( 3, false ) );
       GridData gdGrp = new GridData( SWT.FILL, SWT.FILL, true, true, 2, 1 );
       gdGrp.verticalIndent = 10;
       grp.setLayoutData( gdGrp );
       
       
       this.radSelectProduct = new Button( grp, SWT.RADIO );
       this.radSelectProduct.setText( "Select product:" );
       // Product mode is the default, which matches the combos starting enabled and the repository
       // text and Browse button starting disabled.
       this.radSelectProduct.setSelection( true );
       // Both radio listeners call updateEnablement, which reads the current state of both radios
       // rather than relying on which one fired.
       this.radSelectProduct.addSelectionListener( new SelectionAdapter() {
           public void widgetSelected( SelectionEvent e )
               {
               updateEnablement();
               }
           });
           
       Composite cmp = new Composite( grp, SWT.None );
       GridLayout glCmp = new GridLayout( 2, false );
       glCmp.marginWidth = 0;
       glCmp.marginHeight = 0;
       cmp.setLayout( glCmp );
       cmp.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
       
       this.cboProductType = new Combo( cmp, SWT.READ_ONLY );
       GridData gdCbo1 = new GridData( SWT.FILL, SWT.CENTER, true, false );
       this.cboProductType.setLayoutData( gdCbo1 );
       this.cboProductType.addSelectionListener( new SelectionAdapter()
           {
           public void widgetSelected( SelectionEvent e )
               {
               // Recovers the type object stored under the chosen name, then rebuilds the version
               // list so it matches that type.
               productType = (RTSCProductType)cboProductType.getData( cboProductType.getText() );
               updateProductVersions();
               }
           });

       this.cboProductVersion = new Combo( cmp, SWT.READ_ONLY );
       GridData gdCbo2 = new GridData( SWT.LEFT, SWT.CENTER, false, false );
       gdCbo2.widthHint = 80;
       this.cboProductVersion.setLayoutData( gdCbo2 );
       this.cboProductVersion.addSelectionListener( new SelectionAdapter()
           {
           public void widgetSelected( SelectionEvent e )
               {
               // Only the version changes here; the type and its version list stay as they are.
               productVersion = (Version)cboProductVersion.getData( cboProductVersion.getText() );
               }
           });

       // Repository Radio button
       new Label( grp, SWT.None );
       // The empty label created just above fills the third cell of the product row, so this radio
       // starts a new row beside the text box and Browse button.
       this.radSelectRepository = new Button( grp, SWT.RADIO );
       this.radSelectRepository.setText( "Select repository from file-system:" );
       this.radSelectRepository.addSelectionListener( new SelectionAdapter() {
           public void widgetSelected( SelectionEvent e )
               {
               updateEnablement();
               }
           });
       
       // Repository location text box.
       this.txtRepositoryLocation = new Text( grp, SWT.BORDER );
       this.txtRepositoryLocation.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
       // Disabled until the repository radio is selected; updateEnablement turns it on.
       this.txtRepositoryLocation.setEnabled( false );
       
       // Repository Browse button.
       this.btnBrowse_repository = new Button( grp, SWT.PUSH );
       this.btnBrowse_repository.setText( "Browse..." );
       this.btnBrowse_repository.setLayoutData( new GridData( CommonUIUtil.computeWidthHint(this.btnBrowse_repository), SWT.DEFAULT ) );
       this.btnBrowse_repository.setEnabled( false );
       this.btnBrowse_repository.addSelectionListener( new SelectionAdapter()
           {
           public void widgetSelected( SelectionEvent e )
               {
               DirectoryDialog dialog = new DirectoryDialog( PlatformUI.getWorkbench().getDisplay().getActiveShell(), SWT.APPLICATION_MODAL );
               dialog.setText( "Browse for Repository Location" );
               dialog.setMessage( "Please browse to the repository directory." );
               
               // Initialize the dialog.
               String currentDir = txtRepositoryLocation.getText();
               // A blank or whitespace-only entry starts the folder chooser at the last saved
               // REPOSITORY_DIR instead of at the typed text.
               if ( currentDir.trim().length() != 0 )
                   {
                   dialog.setFilterPath( currentDir );
                   }
               else
                   {
                   dialog.setFilterPath( settings.get( "REPOSITORY_DIR" ) );
                   }

               // Get repository dir path from user.
               String dir = dialog.open();
               // open() returns null when the user cancels, and the text box is then left
               // unchanged.
               if ( dir == null )
                   {
                   return;
                   }

               // Set repository dir text.
               txtRepositoryLocation.setText( dir );
               }
           });

       // Initialize controls.
       initializeControls();
       
       return clientArea;
       }
    


    
    /**
     * Initialize controls.
     */
    private void initializeControls()
        {
        // Populate the control to show all registered products.

        // Get list of software packages.
        for ( RTSCProductType productType : RTSCProductDiscoveryManager.INSTANCE.getPackageContributingProductTypes( inPreferenceMode ) )
            {
            // Construct display string, must be unique.
            this.cboProductType.add( productType.getName() );
            // The type name is the lookup key for getData, so it has to be unique among the listed
            // types.
            this.cboProductType.setData( productType.getName(), productType );
            }
        
        if ( productType != null ) 
            {
            // On a READ_ONLY combo, SWT's setText only selects a matching item, so a preset type
            // that is not listed leaves the combo unselected.
            this.cboProductType.setText( productType.getName() ); 
            }
        else
            {
            // With no preset type, the first entry is selected and read back; if no types are
            // listed, getText() is empty, getData finds nothing and productType stays null.
            this.cboProductType.select( 0 );
            productType = (RTSCProductType)this.cboProductType.getData( this.cboProductType.getText() );
            }
        
        updateProductVersions();
        }

    /**
     * Populate product versions combo box.
     */
    private void updateProductVersions()
        {
        // Clears the old items and the shown text, so a failed setText below leaves getText()
        // empty.
        this.cboProductVersion.removeAll();
        
        for ( RTSCProductDescriptor product : RTSCProductDiscoveryManager.INSTANCE.getProducts( productType ) )
            {
            // Construct display string, must be unique.
            String versionString = product.getVersion().toDisplayString();
            
            this.cboProductVersion.add( versionString );
            this.cboProductVersion.setData( versionString, product.getVersion() );
            }

        boolean hasSelectionBeenMade = false;
        // Example: with productVersion shown as "1.2", if the new type lists "1.2" the read-only
        // combo selects it and its text is non-empty; if not, setText is ignored, the text stays
        // empty and the first version replaces productVersion.
        if ( productVersion != null )
            {
            this.cboProductVersion.setText( productVersion.toDisplayString() );
            if ( this.cboProductVersion.getText().length() != 0 )
                {
                hasSelectionBeenMade = true;
                }
            }
        
        if ( !hasSelectionBeenMade )
            {
            cboProductVersion.select( 0 );
            productVersion = (Version)this.cboProductVersion.getData( this.cboProductVersion.getText() );
            }
        }
    
    /**
     * Keeps each input pair enabled only while its radio is selected: the combos for the product
     * radio, and the text box and Browse for the repository radio.
     */
    private void updateEnablement()
        {
        boolean doSelectProduct = this.radSelectProduct.getSelection();
        boolean doSelectRepository = this.radSelectRepository.getSelection();
        
        // Enable the product version controls, when needed.
        this.cboProductType.setEnabled( doSelectProduct );
        this.cboProductVersion.setEnabled( doSelectProduct );
        
        // Enable the repository location controls, when needed.
        this.txtRepositoryLocation.setEnabled( doSelectRepository );
        this.btnBrowse_repository.setEnabled( doSelectRepository );
        }
    
    /*
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    @Override
    protected void okPressed()
        {
        // At most one flag ends up true because the radios are exclusive; callers use the flags to
        // decide which getters to read.
        this.isProductSelected = this.radSelectProduct.getSelection();
        this.isRepositorySelected = this.radSelectRepository.getSelection();
        
        // The finally block makes super.okPressed(), which sets the OK return code and closes the
        // dialog, run even if storing the setting throws.
        try
            {
            if ( this.radSelectRepository.getSelection() )
                {
                // The text is taken exactly as typed, and the same string is saved so that the
                // next Browse starts there.
                this.repository = this.txtRepositoryLocation.getText();
                this.settings.put( "REPOSITORY_DIR", this.repository );
                }
            }
        finally
            {
            super.okPressed();
            }
        }
    
    }
