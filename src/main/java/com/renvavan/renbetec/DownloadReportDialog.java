/*
 * Shows the CSV report path in a small dialog and offers to open that file. The OK button is
 * labelled Open Report and hands the path to the desktop's default program for the file type
 * through Program.launch, and the dialog then closes as on any OK. Cancel only closes.
 */
package com.renvavan.renbetec;

import java.nio.file.Path;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Simple modal dialog shown after modernization which allows the user to
 * immediately open the generated CSV report in their default viewer.
 */
public class DownloadReportDialog extends TrayDialog {

    /**
     * Set once by the constructor and used twice: in the label text and as the argument to
     * Program.launch.
     */
    private final Path csv;

    public DownloadReportDialog(Shell shell, Path csv) {
        super(shell);
        this.csv = csv;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("RenbeTec AI");
    }

    @Override
    protected Point getInitialSize() {
        // A fixed 400 by 150 pixel size, and because isResizable returns false the user cannot
        // enlarge it.
        return new Point(400, 150);
    }

    @Override
    protected boolean isResizable() {
        return false;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(1, false));

        Label label = new Label(area, SWT.WRAP);
        // The path is joined through Path.toString, so it appears in the platform's own path form.
        label.setText("Modernization complete!\nReport at: " + csv);

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Open Report", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void buttonPressed(int id) {
        if (id == IDialogConstants.OK_ID) {
            // The launch runs before super.buttonPressed, which for OK sets the return code and
            // closes the dialog.
            Program.launch(csv.toString());
        }
        super.buttonPressed(id);
    }
}
