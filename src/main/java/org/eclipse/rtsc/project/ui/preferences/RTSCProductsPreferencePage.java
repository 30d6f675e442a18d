/*
 * Shows the installed RTSC products in the base build-tools tree, grouped under their product
 * types, and adds an autodiscovery checkbox plus Install New and Uninstall buttons. Install passes
 * a chosen directory to ExtensionSiteDiscoveryManager, and Uninstall passes the product
 * descriptors selected in treeTools. Both operations run in a ProgressMonitorDialog. When the
 * manager reports that a restart is needed, a workbench job asks the user to restart. A selection
 * listener on treeTools enables Uninstall only while a product descriptor is selected.
 */
package org.eclipse.rtsc.project.ui.preferences;

import com.ti.common.project.ui.internal.preferences.ABuildToolsPreferencePage;
import com.ti.common.ui.internal.CommonUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.osgi.util.NLS;
import org.eclipse.rtsc.project.core.extdiscovery.ExtensionSiteDiscoveryManager;
import org.eclipse.rtsc.project.ui.RTSCProjectUIImages;
import org.eclipse.rtsc.project.ui.RTSCProjectUIMessages;
import org.eclipse.rtsc.project.ui.RTSCProjectUIPlugin;
import org.eclipse.rtsc.project.ui.RTSCProjectUIPreferences;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDescriptor;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductType;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.WorkbenchJob;

/**
 * A preference page that deals with RTSC products.
 */
public class RTSCProductsPreferencePage extends ABuildToolsPreferencePage {
	/**
	 * Identifier of this page; its prefix is not this class's package.
	 */
	public static final String PAGE_ID = "org.eclipse.rtsc.xdctools.managedbuild.ui.preferences.RTSCProductsPreferencePage"; //$NON-NLS-1$
	
	@Override
	protected RTSCProductDiscoveryManager getToolDiscoveryManager() {
		// The tree content provider below also reads this same singleton directly rather than
		// through this method.
		return RTSCProductDiscoveryManager.INSTANCE;
	}
	
	@Override
	protected Control createContents(Composite parent) {
		// The base contents are built first, so the spacer and checkbox that follow are placed
		// after them in the same parent.
		Control contents = super.createContents(parent);

		CommonUIUtil.createSpace(parent);
		
		// Fallback name used in the checkbox text when the running platform defines no product.
		String productName = "Eclipse"; //$NON-NLS-1$
		if (Platform.getProduct() != null) productName = Platform.getProduct().getName();
		
		final Button chkEnableAutodiscovery = new Button(parent, SWT.CHECK);
		chkEnableAutodiscovery.setText(NLS.bind(RTSCProjectUIMessages.extensionSitesPage_autoDiscover, productName));
		// The checkbox starts from the stored preference, and each toggle writes the preference
		// immediately rather than waiting for OK or Apply.
		chkEnableAutodiscovery.setSelection(RTSCProjectUIPreferences.isAutodiscoveryEnabled());
		chkEnableAutodiscovery.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				RTSCProjectUIPreferences.setAutodiscoveryEnabled(chkEnableAutodiscovery.getSelection());
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Default selection goes through the same handler so both events store the value.
				widgetSelected(e);
			}
		});
		
		// The checkbox is a sibling in parent, not a child of the returned control.
		return contents;
	}

	@Override
	protected ATreeContentProvider createToolsTreeContentProvider() {
		// Tree shape: the roots are product types and their children are product descriptors, both
		// read from the discovery manager on each call.
		return new ATreeContentProvider(this) {
			@Override
			public Object[] getElements(Object inputElement) {
				return RTSCProductDiscoveryManager.INSTANCE.getProductTypes().toArray();
			}
			@Override
			public boolean hasChildren(Object element) {
				// Only product types expand; descriptors are leaves.
				if (element instanceof RTSCProductType) { return true; }
				return false;
			}
			@Override
			public Object[] getChildren(Object element) {
				if (element instanceof RTSCProductType) {
					// Descriptors are fetched fresh for each expansion, so a refreshed discovery
					// shows up without rebuilding the provider.
					Set<RTSCProductDescriptor> products = RTSCProductDiscoveryManager.INSTANCE.getProducts((RTSCProductType)element, true);
					return products.toArray(new RTSCProductDescriptor[products.size()]);
				}
				// Only reached for non-type elements, which hasChildren already reports as leaves.
				return null;
			}
		};
	}
	
	@Override
	protected ATreeLabelProvider createToolsTreeLabelProvider() {
		return new ATreeLabelProvider(this, false) {
			@Override
			public StyledString getStyledText(Object element) {
				if (element instanceof RTSCProductType) {
					// Types are labelled by their name; descriptors fall through to the base label
					// provider.
					return new StyledString(((RTSCProductType)element).getName());
				}
				return super.getStyledText(element);
			}
			
			@Override
			public Image getImage(Object element) {
				if (element instanceof RTSCProductType) {
					// Types get the product-type icon; other elements use the base image.
					return RTSCProjectUIImages.getImage("icons/obj16/productType.gif"); //$NON-NLS-1$
				}
				return super.getImage(element);
			}
		};
	}
	
	@Override
	protected String getLabel_discoveryPath() {
		// These four getters supply the page-specific texts to the overridden base hooks.
		return RTSCProjectUIMessages.rtscProductsPreferencePage_discoveryPath_label;
	}
	@Override
	protected String getLabel_discoveredTools() {
		return RTSCProjectUIMessages.rtscProductsPreferencePage_installedProducts_label;
	}
	@Override
	protected String getLabel_addToDiscoveryPathDialog_message() {
		return RTSCProjectUIMessages.rtscProductsPreferencePage_addToDiscoveryPathDialog_msg;
	}
	@Override
	protected String getLabel_refreshButton() {
		return RTSCProjectUIMessages.rtscProductsPreferencePage_btn_refresh;
	}
	
	@Override
	protected void createExtraButtons(Composite buttonArea) {
		// The spacer separates these buttons from the ones above them in buttonArea.
		CommonUIUtil.createSpace(buttonArea);
		
		final Button btnInstall = new Button(buttonArea, SWT.PUSH);
		btnInstall.setText("&Install New..."); //$NON-NLS-1$
		GridData gdInstall = new GridData(SWT.END, SWT.CENTER, false, false);
		// The width hint is computed from the button's own text.
		gdInstall.widthHint = CommonUIUtil.computeWidthHint(btnInstall);
		btnInstall.setLayoutData(gdInstall);
		btnInstall.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dialog = new DirectoryDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), SWT.APPLICATION_MODAL);
				dialog.setText(RTSCProjectUIMessages.rtscProductsPreferencePage_dlg_installProduct_title);
				dialog.setMessage(RTSCProjectUIMessages.rtscProductsPreferencePage_dlg_installProduct_msg);
				// The dialog opens at the default filter directory.
				dialog.setFilterPath(getDefaultFilterDir().toString());
				// A null result means the user cancelled the dialog.
				final String dirString = dialog.open();
				if (dirString == null) {
					return; // canceled
				}
				
				try {
					// A one-element array lets the anonymous runnable hand its result back.
					// ProgressMonitorDialog.run blocks until the forked, non-cancelable operation
					// ends, so the value is set before it is read below.
					final boolean[] restartNeeded = new boolean[1];
					new ProgressMonitorDialog(getShell()).run(true, false, new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor) throws InvocationTargetException {
							try {
								// The chosen directory becomes a one-element ordered set of paths;
								// the manager's return value says whether a restart is needed.
								restartNeeded[0] = ExtensionSiteDiscoveryManager.INSTANCE.createAndAddExtensionSites(
										new LinkedHashSet<IPath>(Arrays.asList(new Path(dirString))),
										null, monitor);
							} catch (CoreException cx) {
								// run may only throw InvocationTargetException, so the
								// CoreException is wrapped here and unwrapped in the catch below.
								throw new InvocationTargetException(cx);
							}
						};
					});
					
					// Request the restart from a UI job scheduled after the operation has finished.
					if (restartNeeded[0]) {
						// The restart prompt goes through a UI job that is scheduled only after
						// the progress dialog has returned.
						new WorkbenchJob("") {
							public IStatus runInUIThread(IProgressMonitor monitor) {
								CommonUIUtil.requestRestart(getShell(), true);
								return Status.OK_STATUS;
							}
						}.schedule();
					}
				} catch (InvocationTargetException x) {
					// A wrapped CoreException shows its status in an error dialog; any other cause
					// is only logged.
					if (x.getCause() instanceof CoreException) {
						ErrorDialog.openError(getShell(), CommonUIMessages.messageBox_summaryTitle,
								CommonUIMessages.messageBox_summaryMessage, ((CoreException)x.getCause()).getStatus());
					} else {
						RTSCProjectUIPlugin.log(x);
					}
				} catch (InterruptedException x) {
					// An interruption is logged and no restart is requested.
					RTSCProjectUIPlugin.log(x);
				}
			}
		});
		
		final Button btnUninstall = new Button(buttonArea, SWT.PUSH);
		btnUninstall.setText("&Uninstall"); //$NON-NLS-1$
		btnUninstall.setEnabled(false); // disabled until you select a product
		GridData gdUninstall = new GridData(SWT.END, SWT.CENTER, false, false);
		gdUninstall.widthHint = CommonUIUtil.computeWidthHint(btnUninstall);
		btnUninstall.setLayoutData(gdUninstall);
		btnUninstall.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IProduct product = Platform.getProduct();
				// Same fallback as the checkbox text when no product is defined.
				String productName = product != null ? product.getName() : "Eclipse"; //$NON-NLS-1$
				boolean doUninstall = MessageDialog.openConfirm(getShell(),
						RTSCProjectUIMessages.rtscProductsPreferencePage_dlg_uninstallProduct_title,
						NLS.bind(RTSCProjectUIMessages.rtscProductsPreferencePage_dlg_uninstallProduct_msg, productName));
				if (!doUninstall) {
					return;
				}
						
				try {
					final Set<RTSCProductDescriptor> productsToUninstall = new HashSet<RTSCProductDescriptor>();
					// Only descriptors are collected; selected product types are skipped and
					// duplicates collapse in the set. For example, selecting one type and two
					// products yields a set of two.
					for (Object element : ((IStructuredSelection)treeTools.getSelection()).toArray()) {
						if (element instanceof RTSCProductDescriptor) {
							productsToUninstall.add((RTSCProductDescriptor)element);
						}
					}
					
					final boolean[] restartNeeded = new boolean[1];
					// Same forked, non-cancelable run and result hand-back as Install.
					new ProgressMonitorDialog(getShell()).run(true, false, new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor) throws InvocationTargetException {
							try {
								restartNeeded[0] = ExtensionSiteDiscoveryManager.INSTANCE.uninstallProducts(productsToUninstall, monitor);
							} catch (CoreException cx) {
								throw new InvocationTargetException(cx);
							}
						};
					});
					
					// Request the restart from a UI job scheduled after the operation has finished.
					if (restartNeeded[0]) {
						new WorkbenchJob("") {
							public IStatus runInUIThread(IProgressMonitor monitor) {
								CommonUIUtil.requestRestart(getShell(), true);
								return Status.OK_STATUS;
							}
						}.schedule();
					}
				} catch (InvocationTargetException x) {
					if (x.getCause() instanceof CoreException) {
						ErrorDialog.openError(getShell(), CommonUIMessages.messageBox_summaryTitle,
								CommonUIMessages.messageBox_summaryMessage, ((CoreException)x.getCause()).getStatus());
					} else {
						RTSCProjectUIPlugin.log(x);
					}
				} catch (InterruptedException x) {
					RTSCProjectUIPlugin.log(x);
				}
			}
		});
		
		// Enable/disable uninstall button when selection changes
		treeTools.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// The button is enabled if at least one selected element is a product descriptor.
				// Selecting only types leaves it disabled.
				boolean canUninstall = false;
				for (Object element : ((IStructuredSelection)treeTools.getSelection()).toArray()) {
					if (element instanceof RTSCProductDescriptor) {
						canUninstall = true;
						break;
					}
				}
				btnUninstall.setEnabled(canUninstall);
			}
		});
	}
}
