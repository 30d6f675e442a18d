package org.eclipse.rtsc.project.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.PlatformUI;

/**
 * Manager of the images used by the RTSC Project UI.
 */
public class RTSCProjectUIImages {
	
	public static final String IMG__REPOSITORIES              = "icons/obj16/repositories.gif"; //$NON-NLS-1$
	public static final String IMG__REPOSITORY                = "icons/obj16/repository.gif"; //$NON-NLS-1$
	
	public static final String IMG__ORDER                     = "icons/obj16/order.gif"; //$NON-NLS-1$
	
	/**
	 * The registry is created when the class loads, so the workbench display must already exist.
	 * Its images are disposed with that display.
	 */
	private static ImageRegistry registry = new ImageRegistry(PlatformUI.getWorkbench().getDisplay());
	
	/**
	 * Lookups go through the descriptors' equals and hashCode, so equal overlay descriptors share
	 * one key and one image.
	 */
	private static Map<ImageDescriptor, String> descriptorsToKeys = new HashMap<ImageDescriptor, String>();
	private static Integer dynamicKey = 0;
	
	/**
     * Composite image with overlay.
     */
    private static class OverlayImageDescriptor extends CompositeImageDescriptor {
        private Point size;
        private Image base;
        private Image overlay;
        private int hashCode;
         
        /**
         * The image overlay.
         * 
         * @param base The base image to use
         * @param overlay The image to overlay bottom-left of base
         */
        public OverlayImageDescriptor(Image base, Image overlay) {
            this.base = base;
            this.overlay = overlay;
            // The composite takes the base image's size. The overlay is drawn inside it.
            this.size = new Point(base.getImageData().width,base.getImageData().height);
            // The hash combines both images so that it agrees with equals, which compares base and
            // overlay.
            hashCode = base.hashCode() ^ overlay.hashCode();
        }
         
        @Override
        public int hashCode() {
            return hashCode;
        }
 
        @Override
        public boolean equals(Object obj) {
            if( this == obj )
                return true;
            if( obj == null )
                return false;
            if( getClass() != obj.getClass() )
                return false;
            OverlayImageDescriptor other = (OverlayImageDescriptor) obj;     
            if (base.equals(other.base) && overlay.equals(other.overlay)) {
                return true;
            }
            return false;
        }
         
        @Override
        protected Point getSize() {
            return size;
        }
 
        @Override
        protected void drawCompositeImage(int width, int height) {
            drawImage(base.getImageData(), 0, 0);
            // The overlay sits at the left edge with its bottom aligned to the base's bottom. For
            // example, a 16-pixel base with a 7-pixel overlay gives y = 16 - 7 = 9.
            drawImage(overlay.getImageData(), 0, size.y - overlay.getImageData().height);
        }
    }
	
	private RTSCProjectUIImages() {
	}
	
	/**
	 * Get the 'pluginRelativePath' image from the registry.
	 * 
	 * This actually gets the image descriptor for it, and creates an image from
	 * that.  The image is cached by the class so that if it is called more than
	 * once, the same image is used thus prevent multiple image objects from being
	 * created.
	 * 
	 * As long as this method is used to get images, the image does not need to 
	 * be disposed by the caller.  The entire set of images will be disposed when 
	 * the workbench is ended.
	 * 
	 * @param pluginRelativePath path of the image, relative to the plugin.
	 * @return the cached or newly created image.
	 */
	public static Image getImage(String pluginRelativePath) {
	    Image image = registry.get(pluginRelativePath);
	    if (image == null) {
            // The image is created once per path and cached. Callers must not dispose it.
            image = RTSCProjectUIPlugin.getImageDescriptor(pluginRelativePath).createImage();
            registry.put(pluginRelativePath, image);
	    }
        return image;
	}
	
	/**
	 * Get the image for a descriptor, registering it under a generated key on first use.
	 */
	public static Image getImage(ImageDescriptor descriptor) {
	    String key = descriptorsToKeys.get(descriptor);
	    if (key == null) {
    	    // Post-increment hands out keys "0", "1", "2" and so on, and a key is never reused.
    	    descriptorsToKeys.put(descriptor, key = Integer.toString(dynamicKey++));
    	    // Storing the descriptor defers image creation to the registry.get call below.
    	    registry.put(key, descriptor);
	    }
	    return registry.get(key);
	}
	
	/**
	 * Get an image with an overlay.
	 * 
	 * @param basePath The path of the base image to use
	 * @param overlayPath  The path of the image to use as an overlay
	 * @return The image with overlay
	 */
	public static Image getImageWithOverlay(String basePath, String overlayPath) {
	    Image base = getImage(basePath);
	    return getImageWithOverlay(base, overlayPath);
	}
	
	/**
	 * Get an image with an overlay.
	 * 
	 * @param base The base image to use
	 * @param overlayPath  The path of the image to use as an overlay
	 * @return The image with overlay
	 */
	public static Image getImageWithOverlay(Image base, String overlayPath) {
	    // Each call builds a new descriptor, but equal base and overlay images map to the same
	    // key, so the composite image is created only once.
	    return getImage(new OverlayImageDescriptor(base,getImage(overlayPath)));
	}
}
