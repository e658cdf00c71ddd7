/*
 * Checks that each of the five command ids, prefixed with "renbetec.ai.commands.", is defined in
 * the workbench command service and has an active handler.
 */
package renbetec.ai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.commands.Command;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.junit.jupiter.api.Test;

public class PluginIT {

    @Test
    public void commandsAreDefinedAndHandled() {
        ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
        for (String id : new String[] { "modernizeCode", "modernizeProject17", "modernizeProject",
                "modernizeProject25", "revertModernization" }) {
            Command command = commands.getCommand("renbetec.ai.commands." + id);
            assertTrue(command.isDefined(), id);
            // The handler state is read on the display thread through Workbench.ui, and the id
            // doubles as the assertion message.
            assertTrue(Workbench.ui(command::isHandled), id);
        }
    }
}
