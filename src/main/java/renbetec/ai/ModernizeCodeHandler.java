/*
 * Runs the modernize command: it checks for a text editor with a non-empty selection, asks which
 * task to run, and shows a preview dialog while AIService works asynchronously. When the future
 * completes, the reply is split into explanation and code on the UI thread and shown beside the
 * original. If the user confirms, the new code is written over the original selection and marked
 * with an annotation. A failure closes the preview and shows an alert instead. execute returns at
 * once, and all later steps run through Display.asyncExec.
 */
package renbetec.ai;

import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IPainter;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewerExtension2;
import org.eclipse.jface.text.ITextViewerExtension4;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.texteditor.DefaultMarkerAnnotationAccess;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class ModernizeCodeHandler extends AbstractHandler {
    /**
     * Serves both as the annotation type of the highlight and as the widget data key that records
     * that the painter is installed.
     */
    private static final String MARKER_ID = "renbetec.ai.modernizeMarker";
    /**
     * One service per handler instance, reused by every execution of the command.
     */
    private final AIService aiService = new AIService();

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        IEditorPart part = HandlerUtil.getActiveEditor(event);
        Shell shell = window.getShell();

        if (!(part instanceof ITextEditor)) {
            RenbeTecAIAlert.show(shell, "No Java Editor Detected",
                    "📄 Please open a Java source file before using RenbeTecAI.");
            return null;
        }
        ITextEditor editor = (ITextEditor) part;

        ISelection sel = editor.getSelectionProvider().getSelection();
        // An empty selection is refused because the selected text is both what gets sent and what
        // is later replaced.
        if (!(sel instanceof ITextSelection) || ((ITextSelection) sel).getLength() == 0) {
            RenbeTecAIAlert.show(shell, "No Code Selected",
                    "⚠️ Kindly select the entire class or method block you want to refactor.\n\nPartial selections may lead to incorrect results.");
            return null;
        }

        // The chosen label string itself is passed to the service as taskType.
        String[] options = { "Upgrade to Java 17", "Upgrade to Java 21",
                "Upgrade to Java 25", "Fix Bugs", "Scan Vulnerabilities" };
        TaskSelectorDialog selector = new TaskSelectorDialog(shell, options);
        String taskType = selector.openAndGetSelection();
        // null means the selector was cancelled or closed.
        if (taskType == null)
            return null;

        // The selection's offset and length are captured now and used for the replacement after
        // the reply arrives.
        ITextSelection textSel = (ITextSelection) sel;
        String originalCode = textSel.getText();

        ModernizePreviewDialog preview = new ModernizePreviewDialog(shell, originalCode);
        // Posted to the display so the preview appears while the request is pending; create()
        // builds the dialog so the title and message can be set before its shell is shown.
        Display.getDefault().asyncExec(() -> {
            preview.create();
            preview.setTitle("🧐 Norvale Labs – Java Code Modernizer");
            preview.setMessage("✨ Sit back! RenbeTec.AI is upgrading your code ...");
            preview.getShell().open();
        });

        CompletableFuture<String> future = aiService.getModernizationSuggestion(originalCode, taskType);
        // The callback may run off the UI thread, so all widget work is posted to the display.
        future.thenAccept(fullResult -> Display.getDefault().asyncExec(() -> {
            // If the user closed the preview while waiting, the result is dropped.
            if (preview.getShell() == null || preview.getShell().isDisposed())
                return;

            String explanation = "";
            String modernized = fullResult;

            // split the leading explanation text from the code block
            int codeStart = -1;
            // The code starts at the earliest of these keywords anywhere in the reply and ends at
            // the last closing brace, and text after that brace is dropped. For "Here is the
            // fix:\npublic class A {}", codeStart is 17, the explanation becomes "Here is the
            // fix:" and the code becomes "public class A {}".
            for (String keyword : new String[] { "package ", "import ", "public", "class " }) {
                int idx = fullResult.indexOf(keyword);
                if (idx != -1 && (codeStart == -1 || idx < codeStart))
                    codeStart = idx;
            }
            int codeEnd = fullResult.lastIndexOf("}");

            // Without a keyword, or without a brace after it, the whole reply is treated as code
            // with no explanation.
            if (codeStart != -1 && codeEnd > codeStart) {
                explanation = fullResult.substring(0, codeStart).trim();
                modernized = fullResult.substring(codeStart, codeEnd + 1).trim();
            }

            if (!explanation.isEmpty()) {
                // The explanation is kept as a block comment at the top, so it goes into the
                // editor too if the code is applied.
                modernized = "/*\n" + explanation + "\n*/\n\n" + modernized;
            }

            preview.updateResult(originalCode, modernized, explanation);
            // The confirmation and the possibly edited code are read only after open returns.
            preview.open();

            if (preview.isReplaceConfirmed()) {
                if (applyReplacement(editor, textSel, preview.getModernCode(), shell))
                    MessageDialog.openInformation(shell, "🎉 Code Replacement Completed",
                            "🧠 Developer, please review your updated code.");
            }
        })).exceptionally(ex -> {
            Display.getDefault().asyncExec(() -> {
                if (preview.getShell() != null && !preview.getShell().isDisposed()) {
                    preview.close();
                }
                RenbeTecAIAlert.show(shell, "Modernization Failed", "❌ An error occurred: " + unwrap(ex));
            });
            return null;
        });

        return null;
    }

    /**
     * Any failure, including offsets that no longer fit the document, is shown as an alert instead
     * of being thrown, and false is returned.
     */
    private boolean applyReplacement(ITextEditor editor, ITextSelection sel, String modernCode, Shell shell) {
        try {
            IDocumentProvider dp = editor.getDocumentProvider();
            IDocument doc = dp.getDocument(editor.getEditorInput());
            // The offsets come from the selection captured when the command ran.
            doc.replace(sel.getOffset(), sel.getLength(), modernCode);
            // The new text starts at the old offset and spans its own length: offset 100, old
            // length 40 and 55 new characters give a highlight from 100 to 155.
            highlight(editor, new Position(sel.getOffset(), modernCode.length()));
            return true;
        } catch (Exception e) {
            RenbeTecAIAlert.show(shell, "Replacement Failed", "⚠️ Could not apply the modernized code: " + e.getMessage());
            return false;
        }
    }

    private void highlight(ITextEditor editor, Position pos) {
        IDocumentProvider dp = editor.getDocumentProvider();
        IAnnotationModel model = dp.getAnnotationModel(editor.getEditorInput());
        if (model == null)
            return;

        // Earlier highlights of this type are removed so that only the latest replacement is
        // marked.
        Iterator<Annotation> it = model.getAnnotationIterator();
        while (it.hasNext()) {
            Annotation a = it.next();
            if (MARKER_ID.equals(a.getType())) {
                model.removeAnnotation(a);
            }
        }

        Annotation ann = new Annotation(MARKER_ID, false, "Modernized");
        model.addAnnotation(ann, pos);

        ITextOperationTarget op = editor.getAdapter(ITextOperationTarget.class);
        // Without a source viewer, the annotation stays in the model but no painter is set up.
        if (!(op instanceof ISourceViewer))
            return;
        ISourceViewer viewer = (ISourceViewer) op;
        // The painter added at the first replacement stays on the viewer and paints later ones.
        if (viewer.getTextWidget().getData(MARKER_ID) != null)
            return;

        AnnotationPainter painter = new AnnotationPainter(viewer, new DefaultMarkerAnnotationAccess());
        Color yellow = Display.getDefault().getSystemColor(SWT.COLOR_YELLOW);
        painter.addAnnotationType(MARKER_ID);
        painter.setAnnotationTypeColor(MARKER_ID, yellow);
        // Registered both as a drawn type and as a highlight type, so the range also gets a yellow
        // background.
        painter.addHighlightAnnotationType(MARKER_ID);
        // The widget data is set only inside this branch, so for a viewer without painter support
        // this setup is attempted again on each replacement.
        if (viewer instanceof ITextViewerExtension2) {
            ((ITextViewerExtension2) viewer).addPainter(painter);
            // The background is drawn through the text presentation, and the annotation, added
            // before the painter existed, is painted once now.
            ((ITextViewerExtension4) viewer).addTextPresentationListener(painter);
            painter.paint(IPainter.CONFIGURATION);
            viewer.getTextWidget().setData(MARKER_ID, painter);
        }
    }

    /**
     * A CompletionException wrapping an exception with the message "timeout" yields "timeout"; an
     * exception with no message falls back to toString.
     */
    private String unwrap(Throwable ex) {
        if (ex instanceof CompletionException && ex.getCause() != null) {
            return ex.getCause().getMessage();
        }
        return ex.getMessage() != null ? ex.getMessage() : ex.toString();
    }
}
