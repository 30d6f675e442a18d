/* Stand-in for the host IDE framework's startup service: it calls every startup participant
 * registered at the stand-in extension point com.ti.common.stubs.startupParticipants
 * (<participant class="..."/>). It is itself registered with org.eclipse.ui.startup.
 */
package com.ti.common.ui.internal;

import com.ti.common.project.core.internal.events.ProjectStateNotifier;
import com.ti.common.ui.IStartupParticipant;
import com.ti.common.ui.IStartupParticipant.StartupGroup;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.ui.IStartup;

/**
 * Calls {@link IStartupParticipant#startup(StartupGroup)} of every registered participant, with
 * the group {@link StartupGroup#WORKBENCH}, once the workbench has started.
 */
public class StartupParticipantRunner implements IStartup {

    /** The extension point at which participants are registered. */
    public static final String EXTENSION_POINT = "com.ti.common.stubs.startupParticipants"; //$NON-NLS-1$

    @Override
    public void earlyStartup() {
        ProjectStateNotifier.install();
        for (final IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
            if (!"participant".equals(element.getName())) { //$NON-NLS-1$
                continue;
            }
            // A failing participant is logged by the safe runner and does not stop the others.
            SafeRunner.run(new ISafeRunnable() {
                @Override
                public void run() throws Exception {
                    Object participant = element.createExecutableExtension("class"); //$NON-NLS-1$
                    ((IStartupParticipant) participant).startup(StartupGroup.WORKBENCH);
                }
            });
        }
    }
}
