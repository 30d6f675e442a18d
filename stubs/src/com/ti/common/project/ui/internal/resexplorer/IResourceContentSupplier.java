/* Stand-in for the host IDE framework's resource explorer content supplier interface
 * (com.ti.common.project.ui.internal.resexplorer.IResourceContentSupplier): a supplier lists the
 * installed products' resource folders that the resource explorer shows.
 */
package com.ti.common.project.ui.internal.resexplorer;

import com.ti.common.project.core.Version;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;

/**
 * Supplies content for the resource explorer.
 */
public interface IResourceContentSupplier {

    /**
     * Returns the sources of content to show.
     */
    List<ResourceContentSource> getContentSources();

    /**
     * Returns whether this supplier's content replaces the content found at the given location
     * by other means (e.g. another version of the same product).
     */
    boolean overridesExternalContribution(IPath externalContributionLocation);

    /**
     * One source of content: a product installation and its resource folders.
     */
    public static class ResourceContentSource {

        /** The product type's id. */
        public final String id;

        /** The product type's name. */
        public final String name;

        /** The product's version. */
        public final Version version;

        /** The product's installation folder. */
        public final IPath root;

        /** The resource folders shown for the product. */
        public final List<IPath> locations = new ArrayList<IPath>();

        /** A file that describes the content, or {@code null} if the source has none. */
        public IPath contentFile;

        /**
         * Creates a source with no locations yet.
         */
        public ResourceContentSource(String id, String name, Version version, IPath root) {
            this.id = id;
            this.name = name;
            this.version = version;
            this.root = root;
        }

        /** Adds a resource folder. */
        public void addLocation(IPath location) {
            locations.add(location);
        }
    }
}
