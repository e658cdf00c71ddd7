package renbetec.ai;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the original code beside the modernized code, which stays editable. Replace (OK) is
 * enabled once updateResult has delivered a result.
 */
public class ModernizePreviewDialog extends TitleAreaDialog {
    private final String originalCode;
    private SourceViewer originalViewer;
    private SourceViewer modernViewer;
    private boolean replaceConfirmed;
    private String modernCode;

    public ModernizePreviewDialog(Shell parentShell, String originalCode) {
        super(parentShell);
        this.originalCode = originalCode;
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayout(new GridLayout(2, true));
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        new Label(container, SWT.NONE).setText("Original code");
        new Label(container, SWT.NONE).setText("Modernized code");
        originalViewer = createViewer(container, originalCode, false);
        modernViewer = createViewer(container, "", true);
        return area;
    }

    private SourceViewer createViewer(Composite parent, String code, boolean editable) {
        SourceViewer viewer = new SourceViewer(parent, null, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        new SimpleJavaViewerConfig().apply(viewer, new Document(code));
        viewer.setEditable(editable);
        viewer.getTextWidget().setFont(JFaceResources.getTextFont());
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.widthHint = 420;
        data.heightHint = 320;
        viewer.getControl().setLayoutData(data);
        return viewer;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Replace", true).setEnabled(false);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    public void updateResult(String original, String modernized, String explanation) {
        originalViewer.getDocument().set(original);
        modernViewer.getDocument().set(modernized);
        setMessage(explanation.isEmpty() ? "Review the modernized code, then press Replace." : explanation);
        getButton(IDialogConstants.OK_ID).setEnabled(true);
    }

    @Override
    protected void okPressed() {
        // The widgets are gone once open() returns, so the reviewed code is kept here.
        modernCode = modernViewer.getDocument().get();
        replaceConfirmed = true;
        super.okPressed();
    }

    public boolean isReplaceConfirmed() {
        return replaceConfirmed;
    }

    public String getModernCode() {
        return modernCode;
    }
}
