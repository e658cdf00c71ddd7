/*
 * Shows a custom modal alert over a parent shell, with a lavender gradient background, the plugin
 * logo if one is found, a wrapping message and an OK button. show builds the window, centres it on
 * the parent, opens it fully transparent and starts a timer-driven fade-in. It then returns
 * without running an event loop, so callers continue immediately. Fonts and the logo image are
 * created for each alert and released when its shell is disposed.
 */
package renbetec.ai;

import com.renvavan.renbetec.ActivatorProject;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class RenbeTecAIAlert {
    public static void show(Shell parent, String title, String message) {
        Display display = parent.getDisplay();

        // APPLICATION_MODAL blocks input to the application's other windows while the alert is
        // open.
        Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.NO_REDRAW_RESIZE);
        shell.setText("RenbeTecAI – " + title);
        shell.setSize(480, 220);
        shell.setLayout(new GridLayout(1, false));
        // INHERIT_FORCE makes children take the shell's background, so the gradient shows behind
        // them.
        shell.setBackgroundMode(SWT.INHERIT_FORCE);

        // add soft gradient background
        shell.addPaintListener(e -> {
            // Colors are created and disposed within each paint, so no color outlives a repaint.
            Rectangle rect = shell.getClientArea();
            Color top = new Color(display, 230, 215, 255);   // lavender mist
            Color bottom = new Color(display, 160, 130, 220); // deep orchid
            e.gc.setForeground(top);
            e.gc.setBackground(bottom);
            e.gc.fillGradientRectangle(0, 0, rect.width, rect.height, true);
            top.dispose();
            bottom.dispose();
        });

        // Body layout
        Composite content = new Composite(shell, SWT.NONE);
        content.setLayout(new GridLayout(2, false));
        content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // The labels copy this transparent background, so the gradient painted on the shell shows
        // through them too.
        content.setBackground(display.getSystemColor(SWT.COLOR_TRANSPARENT));

        // Logo
        Label logo = new Label(content, SWT.NONE);
        ImageDescriptor descriptor = ActivatorProject.getImageDescriptor("icons/plugin-logo.png");
        // A missing icon leaves the logo label empty rather than failing.
        Image img = (descriptor != null) ? descriptor.createImage() : null;
        if (img != null)
            logo.setImage(img);
        logo.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
        logo.setBackground(content.getBackground());

        // Message
        Label msg = new Label(content, SWT.WRAP);
        msg.setText(message);
        // This font and the button font belong to this alert alone and are freed by the dispose
        // listener.
        Font msgFont = new Font(display, "Segoe UI", 11, SWT.NORMAL);
        msg.setFont(msgFont);
        msg.setBackground(content.getBackground());
        msg.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));

        // Buttons
        Composite btnBar = new Composite(shell, SWT.NONE);
        btnBar.setLayoutData(new GridData(SWT.END, SWT.BOTTOM, true, false));
        btnBar.setLayout(new RowLayout());

        Button okBtn = new Button(btnBar, SWT.PUSH);
        okBtn.setText("✅ OK");
        Font btnFont = new Font(display, "Segoe UI", 10, SWT.BOLD);
        okBtn.setFont(btnFont);
        // However the alert closes, its fonts and logo are released with it.
        shell.addDisposeListener(e -> {
            msgFont.dispose();
            btnFont.dispose();
            if (img != null && !img.isDisposed())
                img.dispose();
        });

        okBtn.addListener(SWT.Selection, e -> {
            // The dispose listener checks isDisposed again, so disposing the image here and there
            // never frees it twice.
            if (img != null && !img.isDisposed())
                img.dispose();
            shell.close();
        });

        centerShell(parent, shell);
        // Alpha 0 before open keeps the window invisible until fadeIn raises it.
        shell.setAlpha(0);
        shell.open();

        // soft fade-in animation
        fadeIn(shell);
    }

    private static void centerShell(Shell parent, Shell shell) {
        Rectangle parentBounds = parent.getBounds();
        Rectangle shellBounds = shell.getBounds();
        // A parent at x 0 with width 1000 and the 480-wide alert give x 260; a parent narrower
        // than the alert gives a position to the left of the parent.
        int x = parentBounds.x + (parentBounds.width - shellBounds.width) / 2;
        int y = parentBounds.y + (parentBounds.height - shellBounds.height) / 2;
        shell.setLocation(x, y);
    }

    private static void fadeIn(Shell shell) {
        Display display = shell.getDisplay();
        // A single-element array lets the anonymous runnable update the counter.
        final int[] alpha = { 0 };
        display.timerExec(10, new Runnable() {
            @Override
            public void run() {
                // Alpha goes 0, 15, ..., 255 in 18 steps about 10 ms apart, then stops at 270; a
                // closed shell ends the fade early.
                if (alpha[0] <= 255 && !shell.isDisposed()) {
                    shell.setAlpha(alpha[0]);
                    alpha[0] += 15;
                    display.timerExec(10, this);
                }
            }
        });
    }
}
