/*
 * Listens for workspace changes just before each build and reacts to files newly added to
 * managed-build projects. After initialize() registers the single shared instance, resourceChanged
 * walks the delta, and processAddedFile filters each added file and dispatches on its extension or
 * name. In projects that already have the XDC nature, each handler edits every configuration's
 * settings in place and saves the build info. Otherwise, an added .cfg or .tcf file leads to a
 * blocking confirmation dialog on the UI thread. If the user agrees, a workspace operation
 * reinitializes each configuration that lacks an XDCtools or DSP/BIOS version.
 */
package org.eclipse.rtsc.project.ui;

import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.rtsc.builddefinitions.dspbios.initializer.DSPBIOSInitializerCommand;
import org.eclipse.rtsc.builddefinitions.xdc.initializer.XDCInitializerCommand;
import org.eclipse.rtsc.xdctools.buildDefinitions.DSPBIOS.tools.DSPBIOSToolDiscoveryManager;
import org.eclipse.rtsc.xdctools.buildDefinitions.DSPBIOS.util.DSPBIOSManagedBuildCoreUtils;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.tools.XDCToolDiscoveryManager;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.util.XDCManagedBuildCoreUtils;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProduct;
import org.eclipse.swt.widgets.Display;

/**
 * Monitors files added to projects and, when a .cfg or .tcf file is added,
 * converts the project's build configurations to use XDCtools or the DSP/BIOS
 * tools
 */
public class RTSCProjectConversionMonitor implements IResourceChangeListener {
	/**
	 * The only instance, since the constructor is private; it receives no events until
	 * initialize() is called on it.
	 */
	public static RTSCProjectConversionMonitor INSTANCE = new RTSCProjectConversionMonitor();
	
	private static final String CONFIG_BLD_FILE = "config.bld"; //$NON-NLS-1$
	
	private RTSCProjectConversionMonitor() {
	}
	
	public void initialize() {
		// Only PRE_BUILD events are requested, so added files are processed as a build starts
		// rather than as each file appears.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.PRE_BUILD);
	}
	
	@Override
	public void resourceChanged(IResourceChangeEvent event) {
        // A build with nothing changed since the last one comes without a delta.
        if (event.getDelta() == null)
            return;
        try {
        	// Returning true makes the visitor descend into a resource's children, and returning
        	// false prunes that subtree.
        	event.getDelta().accept(new IResourceDeltaVisitor() {
                public boolean visit(IResourceDelta delta) throws CoreException {
                    IResource resource = delta.getResource();
                    // A project that has just been opened or closed is skipped with all its
                    // children, so files that appear on opening are not taken as newly added.
                    if (resource.getType() == IResource.PROJECT && (delta.getFlags() & IResourceDelta.OPEN) != 0) {
                        return false;
                    }
                    else if (resource.getType() != IResource.FILE) {
                        // The root and folders are always descended into so that nested added
                        // files are reached.
                        return true;
                    }
                    else if (delta.getKind() != IResourceDelta.ADDED) {
                        // Changed or removed files are ignored; only ADDED files are processed.
                        return false;
                    }
                    
                    processAddedFile((IFile)resource);
                    
                    return false;
                }
            });
        }
        catch (CoreException cx) {
        	// A CoreException from any handler ends the whole walk, so later added files in the
        	// same delta are not processed; it is logged rather than rethrown.
        	RTSCProjectUIPlugin.log(cx);
        }
	}
	
	private void processAddedFile(IFile file) throws CoreException {
		// Generated files and files excluded from the build never trigger changes.
		if (CTIProjectCoreUtils.isGeneratedResource(file) || CTIProjectCoreUtils.isExcludedFromBuild(file)) {
			return;
		}
		else if (!CommonCorePlugin.getDefault().getIDEServices().handlesProject(file.getProject())) {
			return;
		}
		
		IProject project = file.getProject();
		final IManagedProject mProject = CTIProjectCoreUtils.getManagedProject(project);
		// Projects without a managed build are left alone.
		if (mProject == null) {
			return;
		}
		else if ("cfg".equalsIgnoreCase(file.getFileExtension())) { //$NON-NLS-1$
			processAddedFile_CFG(file, project, mProject);
		}
		else if ("tcf".equalsIgnoreCase(file.getFileExtension())) { //$NON-NLS-1$
			processAddedFile_TCF(file, project, mProject);
		}
		else if (CONFIG_BLD_FILE.equalsIgnoreCase(file.getName())) {
			processAddedFile_CONFIG_BLD(file, project, mProject);
		}
	}

	private void processAddedFile_CFG(IFile file, IProject project, IManagedProject mProject) throws CoreException {
		// A file with exactly this name, case-sensitive, never causes exclusion or conversion.
		if ("SaleOS.cfg".equals(file.getName())) { //$NON-NLS-1$
			return;
		}
		
		// If the added file is a .cfg file, check if this is an XDC project
		// and, if so, exclude all other .cfg files from the build that are contained in the project
		if (file.getProject().hasNature("org.eclipse.rtsc.xdctools.buildDefinitions.XDC.xdcNature")) { //$NON-NLS-1$
			boolean saveNeeded = false;
			// members() returns only direct children of the project, so .cfg files inside folders
			// are not excluded.
			for (IResource resource : file.getProject().members()) {
				if (!(resource instanceof IFile) || resource.equals(file) || !"cfg".equalsIgnoreCase(resource.getFileExtension())) { //$NON-NLS-1$
					continue;
				}
				for (IConfiguration configuration : mProject.getConfigurations()) {
					if (CTIProjectCoreUtils.isExcludedFromBuild(resource, configuration)) {
						continue;
					}
					// The call sits before || so it still runs for every configuration after
					// saveNeeded is already true.
					saveNeeded = CTIProjectCoreUtils.excludeFromBuild(resource, configuration, true)||saveNeeded;
				}
			}
			
			if (saveNeeded) {
				CTIProjectCoreUtils.saveBuildInfo(project);
			}
			// XDC projects never reach the conversion path below.
			return;
		}
		
		ICProjectDescription projectDescription = CoreModel.getDefault().getProjectDescription(project);
		if (projectDescription == null) {
			return;
		}

		final Version xdcToolVersion = XDCToolDiscoveryManager.getHighestAvailableVersion();
		// Version.ZERO is compared by identity as the "nothing found" result.
		if (xdcToolVersion == Version.ZERO) {
			// No version of XDCtools installed!
			return;
		}

		// Blocks this thread until the user answers the dialog.
		if (!confirmNatureChange(file)) {
			// User has declined to have this project converted to XDCTools.
			return;
		}
		
		// Gather the recommended products that should be configured on the new projects
		final Set<ProductReference> products = new LinkedHashSet<ProductReference>();
		// The XDC and DSP/BIOS types are skipped; for each other type with products, the first
		// product the set yields is added if it adapts to RTSCProduct. The LinkedHashSet keeps
		// that order and drops duplicate references.
		for (IProductType productType : ProductDiscoveryManager.INSTANCE.getProductTypes()) {
			if (productType == XDCToolDiscoveryManager.XDC_PRODUCT_TYPE ||
				productType == DSPBIOSToolDiscoveryManager.DSPBIOS_PRODUCT_TYPE) {
				continue;
			}
			Set<IProduct> availableProducts = ProductDiscoveryManager.INSTANCE.getProducts(productType);
			if (!availableProducts.isEmpty()) {
				RTSCProduct highestVersionedProduct = RTSCProduct.getAdapter(availableProducts.iterator().next());
				if (highestVersionedProduct != null) {
					products.add(new ProductReference(highestVersionedProduct));
				}
			}
		}
		
		// Create the initializer arguments
		final Map<String, Object> args = XDCInitializerCommand.createArguments(xdcToolVersion,
				null, null, null,
				"debug", //$NON-NLS-1$
				products, null, null, null, false);
		
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		// All conversions run as one workspace operation under a modify rule on the project;
		// AVOID_UPDATE holds back change notifications until it ends.
		ws.run(new IWorkspaceRunnable() {
			@Override
			public void run(IProgressMonitor monitor) throws CoreException {
		        /*
		         *  Convert each configuration that has no XDCtools version configured
		         */
				for (IConfiguration configuration : mProject.getConfigurations()) {
					Version currentXDCToolVersion = XDCManagedBuildCoreUtils.getXDCToolVersion(configuration);
					// A null version marks an unconverted configuration; configurations that
					// already have XDCtools are untouched.
					if (currentXDCToolVersion == null) {
						// Create a new configuration description of the appropriate type 
						ICConfigurationDescription configurationDescription = projectDescription.getConfigurationById(configuration.getId());
						IConfiguration baseConfiguration = CTIProjectCoreUtils.getRootSuperClass(configuration);
						String obsoleteConfigurationId = CTIProjectCoreUtils.generateChildId(baseConfiguration);
						ICConfigurationDescription t_configurationDescription = configurationDescription;
						// A temporary copy of the configuration is created under a newly generated
						// id and passed as the existing source to the initializer obtained for the
						// original description.
						ICConfigurationDescription s_configurationDescription = projectDescription.createConfiguration(obsoleteConfigurationId,
								configuration.getName(), configurationDescription);
						IConfiguration s_configuration = ManagedBuildManager.getConfigurationForDescription(s_configurationDescription);

						// Initialize the new configuration with products defaults
						CommonProjectCorePlugin.getDefault().getConfigurationInitializer(t_configurationDescription)
							.initializeFromExisting(s_configuration, true, args);
						// Removing the temporary copy leaves only the original configuration id in
						// the project.
						projectDescription.removeConfiguration(s_configurationDescription);
					}
				}

				// The edited description is applied once after the loop, then the build info is
				// saved.
				CoreModel.getDefault().setProjectDescription(project, projectDescription);
				CTIProjectCoreUtils.saveBuildInfo(project);
			}
		}, ws.getRuleFactory().modifyRule(project), IWorkspace.AVOID_UPDATE, null);
	}
	
	/**
	 * Follows the same two paths as the .cfg handler: in-place option edits for XDC projects,
	 * otherwise a confirmed conversion to the DSP/BIOS tools.
	 */
	private void processAddedFile_TCF(IFile file, IProject project, IManagedProject mProject) throws CoreException {
		// If the added file is a .tcf file, check if this is an XDC project
		// and, if so, enable 'Read input .tcf file' for all build configurations
		if (file.getProject().hasNature("org.eclipse.rtsc.xdctools.buildDefinitions.XDC.xdcNature")) { //$NON-NLS-1$
			boolean saveNeeded = false;
			for (IConfiguration configuration : mProject.getConfigurations()) {
				ITool xdcTool = XDCManagedBuildCoreUtils.getXDCTool(configuration);
				// Configurations without an XDC tool or its read-.tcf option are skipped.
				if (xdcTool == null) {
					continue;
				}
				IOption readTCFOption = XDCManagedBuildCoreUtils.getReadTCFOption(xdcTool);
				if (readTCFOption == null) {
					continue;
				}
				try {
					CTIProjectCoreUtils.setBuildOption(xdcTool, readTCFOption, Boolean.TRUE);
				} catch (BuildException bx) {
					RTSCProjectUIPlugin.log(null, bx);
				}
				// saveNeeded becomes true even when setBuildOption threw and was logged.
				saveNeeded = true;
			}
			
			if (saveNeeded) {
				CTIProjectCoreUtils.saveBuildInfo(project);
			}
			return;
		}
		
		ICProjectDescription projectDescription = CoreModel.getDefault().getProjectDescription(project);
		if (projectDescription == null) {
			return;
		}

		final Version biosToolVersion = DSPBIOSToolDiscoveryManager.getHighestAvailableToolVersion();
		// No DSP/BIOS tools installed means nothing to convert to.
		if (biosToolVersion == Version.ZERO) {
			// No version of DSP/BIOS tools installed!
			return;
		}

		if (!confirmNatureChange(file)) {
			// User has declined to have this project converted to DSP/BIOS tools.
			return;
		}
		
		// Create the initializer arguments
		final Map<String, Object> args = DSPBIOSInitializerCommand.createArguments(biosToolVersion);
		
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		ws.run(new IWorkspaceRunnable() {
			@Override
			public void run(IProgressMonitor monitor) throws CoreException {
		        /*
		         *  Convert each configuration that has no DSP/BIOS version configured
		         */
				for (IConfiguration configuration : mProject.getConfigurations()) {
					Version currentBIOSToolVersion = DSPBIOSManagedBuildCoreUtils.getDSPBIOSVersion(configuration);
					// Only configurations with no DSP/BIOS version are reinitialized, using the
					// same temporary-copy steps as the XDC conversion.
					if (currentBIOSToolVersion == null) {
						// Create a new configuration description of the appropriate type 
						ICConfigurationDescription configurationDescription = projectDescription.getConfigurationById(configuration.getId());
						IConfiguration baseConfiguration = CTIProjectCoreUtils.getRootSuperClass(configuration);
						String obsoleteConfigurationId = CTIProjectCoreUtils.generateChildId(baseConfiguration);
						ICConfigurationDescription t_configurationDescription = configurationDescription;
						ICConfigurationDescription s_configurationDescription = projectDescription.createConfiguration(obsoleteConfigurationId,
								configuration.getName(), configurationDescription);
						IConfiguration s_configuration = ManagedBuildManager.getConfigurationForDescription(s_configurationDescription);

						// Initialize the new configuration with products defaults
						CommonProjectCorePlugin.getDefault().getConfigurationInitializer(t_configurationDescription)
							.initializeFromExisting(s_configuration, true, args);
						projectDescription.removeConfiguration(s_configurationDescription);
					}
				}

				CoreModel.getDefault().setProjectDescription(project, projectDescription);
				CTIProjectCoreUtils.saveBuildInfo(project);
			}
		}, ws.getRuleFactory().modifyRule(project), IWorkspace.AVOID_UPDATE, null);
	}
	
	/**
	 * Acts only on XDC projects; in any other project, an added config.bld changes nothing.
	 */
	private void processAddedFile_CONFIG_BLD(final IFile file, final IProject project, final IManagedProject mProject) throws CoreException {
		// If the added file is a config.bld file, check if this is an XDC project
		// and, if so, set it as the build configuration file for all build configurations
		if (file.getProject().hasNature("org.eclipse.rtsc.xdctools.buildDefinitions.XDC.xdcNature")) { //$NON-NLS-1$
			// For a file at folder/config.bld this is "folder/config.bld", which is combined with
			// the PROJECT_ROOT macro so the option does not hold an absolute path.
			IPath configBldFilePath = file.getProjectRelativePath();
			boolean saveNeeded = false;
			for (IConfiguration configuration : mProject.getConfigurations()) {
				ITool xdcTool = XDCManagedBuildCoreUtils.getXDCTool(configuration);
				if (xdcTool == null) {
					continue;
				}
				IOption buildConfigurationFileOption = XDCManagedBuildCoreUtils.getXDCBuildConfigurationFileOption(xdcTool);
				if (buildConfigurationFileOption == null) {
					continue;
				}
				try {
					CTIProjectCoreUtils.setBuildOption(xdcTool, buildConfigurationFileOption, CTIProjectCoreUtils.createMacroRef("PROJECT_ROOT", configBldFilePath.toString())); //$NON-NLS-1$
				} catch (BuildException bx) {
					RTSCProjectUIPlugin.log(null, bx);
				}
				// As with .tcf, a failed option update still marks the build info for saving.
				saveNeeded = true;
			}
			
			if (saveNeeded) {
				CTIProjectCoreUtils.saveBuildInfo(project);
			}
			return;
		}
	}
	
	private static boolean confirmNatureChange(final IFile addedFile) {
		// A one-element array lets the anonymous Runnable hand back its answer, since it cannot
		// assign a captured local.
		final boolean[] result = new boolean[1];

		// syncExec runs the dialog on the UI thread and waits, so the caller gets the answer
		// before deciding whether to convert.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				// openQuestion returns true only for Yes; closing the dialog counts as a refusal.
				result[0] = MessageDialog.openQuestion(Display.getCurrent().getActiveShell(),
					RTSCProjectUIMessages.rtscProjectConversionMonitor_confirmTitle,
					MessageFormat.format(RTSCProjectUIMessages.rtscProjectConversionMonitor_confirmMessage,
							addedFile.getName(),
							addedFile.getProject().getName()));
			}
		});

		return result[0];
	}
}
