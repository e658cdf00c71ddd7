/*
 * Holds the plug-in's running instance for static access and looks up images in the bundle named
 * by PLUGIN_ID. The OSGi framework calls start and then stop, and getDefault returns null before
 * start and after stop.
 */
package com.renvavan.renbetec;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class ActivatorProject extends AbstractUIPlugin {
    public static final String PLUGIN_ID = "renbetec.ai";
    private static ActivatorProject instance;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Set only after super.start returns, so getDefault never hands out an instance whose base
        // plug-in is not yet started.
        instance = this;
        System.out.println("=== RenbeTec.AI Plugin Started ===");
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Cleared before super.stop, so callers see null while the plug-in shuts down.
        instance = null;
        super.stop(context);
    }

    public static ActivatorProject getDefault() {
        return instance;
    }

    /**
     * Returns the image at the given bundle-relative path, or null when the bundle has none there.
     */
    public static ImageDescriptor getImageDescriptor(String path) {
        return ResourceLocator.imageDescriptorFromBundle(PLUGIN_ID, path).orElse(null);
    }
}
