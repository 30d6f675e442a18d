/*
 * Runs when the workbench starts and sets up three shared managers in turn: the project conversion
 * monitor, the RTSC product discovery manager, and then the delegates of the extension site
 * discovery manager.
 */
package org.eclipse.rtsc.project.ui;

import com.ti.common.ui.IStartupParticipant;

import org.eclipse.rtsc.project.core.extdiscovery.ExtensionSiteDiscoveryManager;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;

/**
 * RTSC Project Plugin Startup
 *
 */
public class RTSCProjectUIStartup implements IStartupParticipant 
{

    /**
     * Constructor
     */
    public RTSCProjectUIStartup() {
    }

    /**
     * @see com.ti.common.ui.IStartupParticipant#startup(StartupGroup) 
     */
    public void startup(StartupGroup group) 
    {
        RTSCProjectConversionMonitor.INSTANCE.initialize();   // singleton
        RTSCProductDiscoveryManager.INSTANCE.initialize();    // singleton
        ExtensionSiteDiscoveryManager.INSTANCE.initializeDelegates();
    }

}
