/*
 * A modal dialog with a read-only combo of the given task labels and OK and Cancel buttons. The
 * selected field is set to the first option when the dialog area is built and is updated on each
 * combo selection. openAndGetSelection blocks in open and returns that label on OK, or null
 * otherwise.
 */
package renbetec.ai;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class TaskSelectorDialog extends Dialog {

    /**
     * Must be non-empty, because createDialogArea reads options[0] as the default.
     */
    private String[] options;
    private String selected;

    public TaskSelectorDialog(Shell parentShell, String[] options) {
        super(parentShell);
        this.options = options;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(1, false));

        Label label = new Label(container, SWT.NONE);
        label.setText("Select a modernization task:");

        Combo combo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
        combo.setItems(options);
        combo.select(0); // default selection
        combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // The listener keeps selected in step with the combo, since the combo is gone by the time
        // open returns.
        combo.addListener(SWT.Selection, e -> selected = combo.getText());

        selected = options[0]; // initialize with default

        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "OK", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }

    @Override
    protected void okPressed() {
        super.okPressed();
    }

    public String openAndGetSelection() {
        // Cancel or closing the window gives null.
        if (open() == Dialog.OK) {
            return selected;
        }
        return null;
    }
}
