/* Stand-in for the host IDE framework's core preference provider interface
 * (com.ti.common.project.ui.internal.preferences.ICorePreferenceProvider), implemented by
 * build-preference contributions that own the code generation tools' preference.
 */
package com.ti.common.project.ui.internal.preferences;

import org.eclipse.core.runtime.IPath;

/**
 * Gives core build preferences.
 */
public interface ICorePreferenceProvider {

    /**
     * Returns the location of the preferred code generation tools, or {@code null}.
     */
    IPath getCodegenToolLocation();
}
