/*
 * Prints a console line when the workbench runs early startup.
 */
package renbetec.ai;

import org.eclipse.ui.IStartup;

public class Startup implements IStartup {
    @Override
    public void earlyStartup() {
        System.out.println("=== Plugin ACTIVE ===");
    }
}
