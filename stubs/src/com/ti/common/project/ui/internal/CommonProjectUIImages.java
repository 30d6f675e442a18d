/* Stand-in for the host IDE framework's project UI image helper
 * (com.ti.common.project.ui.internal.CommonProjectUIImages). Images are read from this stand-in
 * bundle's icons/ folder; overlays are drawn with JFace's DecorationOverlayIcon.
 */
package com.ti.common.project.ui.internal;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Shared images of the project UI, by bundle-relative path (e.g. {@code icons/obj16/product.gif}).
 * Images are owned here and must not be disposed by callers. Must be used in the UI thread.
 */
public final class CommonProjectUIImages {

    /** Images by path. */
    private static ImageRegistry registry;

    /** Overlaid images by base image (identity) and overlay path. */
    private static final Map<Image, Map<String, Image>> overlaid = new IdentityHashMap<Image, Map<String, Image>>();

    private CommonProjectUIImages() {
    }

    /**
     * Returns the descriptor of the image at the given path of this bundle.
     *
     * @return The descriptor; the "missing image" descriptor if there is no such file.
     */
    public static ImageDescriptor getImageDescriptor(String path) {
        return ResourceLocator.imageDescriptorFromBundle(CommonProjectUIImages.class, path)
                .orElse(ImageDescriptor.getMissingImageDescriptor());
    }

    /**
     * Returns the image at the given path of this bundle.
     */
    public static Image getImage(String path) {
        ImageRegistry images = getRegistry();
        Image image = images.get(path);
        if (image == null) {
            images.put(path, getImageDescriptor(path));
            image = images.get(path);
        }
        return image;
    }

    /**
     * Returns the image at {@code basePath} with the overlay at {@code overlayPath} drawn in its
     * bottom left corner.
     */
    public static Image getImageWithOverlay(String basePath, String overlayPath) {
        return getImageWithOverlay(getImage(basePath), overlayPath);
    }

    /**
     * Returns the given image with the overlay at {@code overlayPath} drawn in its bottom left
     * corner. The result may again be given as the base of another overlay.
     */
    public static Image getImageWithOverlay(Image base, String overlayPath) {
        getRegistry();
        Map<String, Image> byOverlay = overlaid.get(base);
        if (byOverlay == null) {
            byOverlay = new HashMap<String, Image>();
            overlaid.put(base, byOverlay);
        }
        Image image = byOverlay.get(overlayPath);
        if (image == null || image.isDisposed()) {
            image = new DecorationOverlayIcon(base, getImageDescriptor(overlayPath), IDecoration.BOTTOM_LEFT).createImage();
            byOverlay.put(overlayPath, image);
        }
        return image;
    }

    /**
     * Returns the registry, creating it on first use; everything is disposed with the display.
     */
    private static ImageRegistry getRegistry() {
        if (registry == null) {
            Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
            registry = new ImageRegistry(display);
            display.disposeExec(new Runnable() {
                @Override
                public void run() {
                    for (Map<String, Image> images : overlaid.values()) {
                        for (Image image : images.values()) {
                            image.dispose();
                        }
                    }
                    overlaid.clear();
                    registry = null;
                }
            });
        }
        return registry;
    }
}
