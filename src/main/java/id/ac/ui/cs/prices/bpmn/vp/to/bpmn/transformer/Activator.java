/*
 * Holds the OSGi bundle context in a static field: start stores it, stop clears it, and getContext
 * returns it to other code, which gets null before start or after stop.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * OSGi activator that keeps the bundle context while the bundle is running.
 */
public class Activator implements BundleActivator {

    private static BundleContext context;

    public static BundleContext getContext() {
        return context;
    }

    /**
     * Called whenever the OSGi framework starts our bundle
     */
    @Override
    public void start(BundleContext bc) {
        context = bc;
    }

    /**
     * Called whenever the OSGi framework stops our bundle
     */
    @Override
    public void stop(BundleContext bc) {
        context = null;
    }
}
