package org.eclipse.rtsc.project.core.extdiscovery;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Discovers the extension sites of the installed RTSC products on behalf of the user and offers
 * them for installation.
 * <p>
 * Delegates are registered at the extension point
 * {@value ExtensionSiteDiscoveryManager#DELEGATES_EXTENSION_POINT} (element {@code delegate},
 * attribute {@code class}). {@link ExtensionSiteDiscoveryManager#initializeDelegates()} creates
 * each registered delegate once when the workbench starts and calls {@link #initialize()};
 * {@link ExtensionSiteDiscoveryManager#disposeDelegates()} calls {@link #dispose()}.
 */
public interface IExtensionSiteDiscoveryDelegate {

    /**
     * Starts the delegate's work at startup, e.g. the clean-up of deleted sites and the automatic
     * discovery. Only the first call has an effect.
     */
    void initialize();

    /**
     * Stops the delegate's pending work.
     */
    void dispose();

    /**
     * Schedules a discovery of extension sites, which offers the sites it finds.
     *
     * @param inNonIntrusiveMode
     *            true if the user is to be asked only about sites that have not been offered
     *            before, false to offer the sites in any case
     * @return the scheduled job, or null if no discovery can be run
     */
    Job scheduleDiscovery(boolean inNonIntrusiveMode);
}
