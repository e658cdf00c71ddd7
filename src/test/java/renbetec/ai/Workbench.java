/*
 * Static fields link the helpers: startAI runs one local HTTP stub that appends each request body
 * to requests and answers with the current status and reply. execute queues a command on the UI
 * thread and stores any exception in failure, which waitForFailure polls. waitForShell, press and
 * find locate and drive SWT dialogs, reading widgets inside ui. Tests set status and reply before
 * running a command, then wait for a dialog or a failure.
 */
package renbetec.ai;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helpers: runs commands as the menu does, presses dialog buttons from the test thread, and
 * plays the AI service on the port that RENBETEC_AI_URL names in the test run.
 */
public final class Workbench {
    /**
     * Request bodies decoded as UTF-8 in arrival order; this class never clears the list.
     */
    public static final List<String> requests = new ArrayList<>();
    /**
     * Volatile so the server thread sees values the test thread sets.
     */
    public static volatile int status = 200;
    public static volatile String reply = "";
    public static volatile Exception failure;
    private static HttpServer server;

    public static synchronized void startAI() throws IOException {
        // Synchronized check makes repeated calls reuse the single server.
        if (server != null)
            return;
        // A backlog of 0 lets the system choose its default queue length.
        server = HttpServer.create(new InetSocketAddress("localhost", 18765), 0);
        server.createContext("/", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JsonObject message = new JsonObject();
            message.addProperty("content", reply);
            // For reply "ok" the body is {"choices":[{"message":{"content":"ok"}}]}; JsonObject
            // escapes quotes and newlines in reply.
            byte[] body = ("{\"choices\":[{\"message\":" + message + "}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public static <T> T ui(Supplier<T> action) {
        AtomicReference<T> result = new AtomicReference<>();
        // syncExec blocks until the supplier has run, so the reference is set before it is read.
        Display.getDefault().syncExec(() -> result.set(action.get()));
        return result.get();
    }

    /**
     * Starts the command on the UI thread and returns at once, since its dialogs block there. What
     * the command throws is kept in failure.
     */
    public static void execute(String commandId) {
        // Cleared before queueing so waitForFailure cannot see an exception left by an earlier
        // command.
        failure = null;
        Display.getDefault().asyncExec(() -> {
            try {
                PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null);
            } catch (Exception e) {
                failure = e;
                e.printStackTrace();
            }
        });
    }

    public static Exception waitForFailure() {
        // 300 polls of 100 ms give a limit of about 30 seconds.
        for (int i = 0; i < 300 && failure == null; i++)
            sleep(100);
        // fail throws, so its generic return only satisfies the expression type.
        return failure != null ? failure : fail("The command did not fail");
    }

    /** Waits for an open shell whose title contains the text and that holds an enabled button labelled so. */
    public static Shell waitForShell(String title, String button) {
        for (int i = 0; i < 300; i++) {
            // The whole search runs in one ui call because shells may only be touched on the
            // display thread.
            Shell found = ui(() -> Arrays.stream(Display.getDefault().getShells())
                    .filter(s -> s.isVisible() && s.getText().contains(title) && find(s, button) != null)
                    .findFirst().orElse(null));
            if (found != null)
                return found;
            sleep(100);
        }
        return fail("No dialog '" + title + "' with an enabled button '" + button + "'");
    }

    public static void press(Shell shell, String button) {
        ui(() -> {
            // Fires the selection listeners directly, as a click would, without moving focus.
            find(shell, button).notifyListeners(SWT.Selection, new Event());
            return null;
        });
    }

    public static String texts(Control control) {
        // Depth-first, so a label "A" followed by a composite holding label "B" yields "A\nB\n".
        String own = control instanceof Label l ? l.getText() + "\n" : "";
        if (control instanceof Composite c)
            for (Control child : c.getChildren())
                own += texts(child);
        return own;
    }

    private static Button find(Control control, String label) {
        // Ampersands are mnemonic markers, so "&OK" matches "OK"; disabled buttons never match.
        if (control instanceof Button b && b.getText().replace("&", "").equals(label) && b.isEnabled())
            return b;
        if (control instanceof Composite c)
            for (Control child : c.getChildren()) {
                Button found = find(child, label);
                if (found != null)
                    return found;
            }
        return null;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's loop can still notice it.
            Thread.currentThread().interrupt();
        }
    }
}
