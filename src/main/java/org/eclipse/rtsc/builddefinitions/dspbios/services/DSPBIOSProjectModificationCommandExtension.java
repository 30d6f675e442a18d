package org.eclipse.rtsc.builddefinitions.dspbios.services;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.services.IProjectModificationCommand;
import com.ti.common.project.core.internal.services.IProjectModificationCommandExtension;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.rtsc.builddefinitions.dspbios.initializer.DSPBIOSInitializerCommand;

/**
 * Project-modification command extension that records a DSP/BIOS version in every configuration
 * of the modified project.
 */
public class DSPBIOSProjectModificationCommandExtension implements IProjectModificationCommandExtension {

    /** The DSP/BIOS version to record; <code>null</code> or zero records none. */
    public Version biosVersion;

    /**
     * Creates the extension.
     */
    public DSPBIOSProjectModificationCommandExtension() {
    }

    @Override
    public void apply(IProjectModificationCommand cmd, IConfiguration configuration) throws CoreException {
        new DSPBIOSInitializerCommand().apply(configuration, DSPBIOSInitializerCommand.createArguments(biosVersion));
    }
}
