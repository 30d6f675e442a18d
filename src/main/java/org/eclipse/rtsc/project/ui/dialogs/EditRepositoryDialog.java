/*
 * Shows a modal dialog for editing one repository directory: a text box prefilled with the
 * constructor's path, plus a Browse button that opens a folder chooser. The chooser starts at the
 * typed path, or at the "REPOSITORY_DIR" value saved in the settings section it shares with
 * DetailedProductSelectionDialog. Pressing OK copies the text into repository and saves it under
 * that key, and callers then read the result through getRepository.
 */
package org.eclipse.rtsc.project.ui.dialogs;

import com.ti.common.ui.util.CommonUIUtil;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.rtsc.project.ui.RTSCProjectUIPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Repository Location Edit dialog
 *
 */
public class EditRepositoryDialog extends Dialog
    {
    /** Repository location text box. */
    private Text txtRepositoryLocation;
    
    /** Repository location path. */
    private String repository;
    
    /** Dialog settings. */
    private IDialogSettings settings;
    
    /** 
     * Constructor.
     * @param shell the parent shell for this dialog.
     */
    public EditRepositoryDialog( final Shell shell, final String repository )
       {
       super( shell );
       
       // Used to prefill the text box, and also returned unchanged by getRepository if the dialog
       // is cancelled, because only okPressed overwrites it.
       this.repository = repository;
       
       // Find the dialog settings.
       IDialogSettings pluginDialogSettings = RTSCProjectUIPlugin.getDefault().getDialogSettings();
       // Shares this named section with DetailedProductSelectionDialog, so both dialogs read and
       // write the same REPOSITORY_DIR value; on first use getSection returns null and the section
       // is created.
       this.settings = pluginDialogSettings.getSection( RTSCSettingsPage.SECT__RTSC_SETTINGS_PAGE );
       if ( this.settings == null )
           {
           this.settings = pluginDialogSettings.addNewSection( RTSCSettingsPage.SECT__RTSC_SETTINGS_PAGE );
           }
       }
    
    /** @return The repository location specified by the user. */
    public String getRepository()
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
       newShell.setText( "Edit Repository Location" );
       }

    /*
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea( final Composite parent )
       {
       Composite clientArea = (Composite)super.createDialogArea( parent );
       
       GridLayout gl = (GridLayout)clientArea.getLayout();
       // Two columns hold the text box and the Browse button side by side, while the message and
       // spacer labels span both columns.
       gl.numColumns = 2;
       
       GridData gd = (GridData)clientArea.getLayoutData();
       gd.widthHint = 600;
       
       Label lbl = new Label( clientArea, SWT.WRAP );
       lbl.setText( "Please browse to a repository location in the file-system. This repository will automatically be registered for future use." );
       lbl.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 2, 1 ) );
       
       // Space
       Label space = new Label( clientArea, SWT.None );
       space.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 2, 1 ) );
       
       // Repository location text box.
       this.txtRepositoryLocation = new Text( clientArea, SWT.BORDER );
       this.txtRepositoryLocation.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
       
       // Repository Browse button.
       Button btnBrowse = new Button( clientArea, SWT.PUSH );
       btnBrowse.setText( "Browse..." );
       btnBrowse.setLayoutData( new GridData( CommonUIUtil.computeWidthHint( btnBrowse ), SWT.DEFAULT ) );
       btnBrowse.addSelectionListener( new SelectionAdapter()
           {
           public void widgetSelected( SelectionEvent e )
               {
               DirectoryDialog dialog = new DirectoryDialog( PlatformUI.getWorkbench().getDisplay().getActiveShell(), SWT.APPLICATION_MODAL );
               dialog.setText( "Browse for Repository Location" );
               dialog.setMessage( "Please browse to the repository directory." );
               
               // Initialize the dialog.
               String currentDir = txtRepositoryLocation.getText();
               // Text that is empty or only whitespace makes the chooser start at the last saved
               // REPOSITORY_DIR instead.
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
               // A null result means the chooser was cancelled, so the current text is kept.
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
        // Runs after the text box exists, which is why createDialogArea calls it last.
        this.txtRepositoryLocation.setText( repository );
        }
    
    /*
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    @Override
    protected void okPressed()
        {
        // The text is stored as typed, without any check that the folder exists, and the saved
        // value becomes the next Browse start folder.
        this.repository = this.txtRepositoryLocation.getText();
        this.settings.put( "REPOSITORY_DIR", this.repository );
        
        super.okPressed();
        }
    
    }
