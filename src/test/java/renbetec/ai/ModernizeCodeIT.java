package renbetec.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static renbetec.ai.Workbench.press;
import static renbetec.ai.Workbench.requests;
import static renbetec.ai.Workbench.texts;
import static renbetec.ai.Workbench.ui;
import static renbetec.ai.Workbench.waitForShell;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ModernizeCodeIT {
    private static final String METHOD = "public void f() { java.util.List<String> a = new java.util.ArrayList<String>(); }";
    private static final String COMMAND = "renbetec.ai.commands.modernizeCode";
    private ITextEditor editor;

    @BeforeEach
    public void openEditor() throws Exception {
        Workbench.startAI();
        requests.clear();
        Workbench.status = 200;
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("code");
        if (!project.exists())
            project.create(null);
        project.open(null);
        IFile file = project.getFile("A.java");
        byte[] content = ("class A {\n    " + METHOD + "\n}\n").getBytes(StandardCharsets.UTF_8);
        if (file.exists())
            file.setContents(new ByteArrayInputStream(content), true, false, null);
        else
            file.create(new ByteArrayInputStream(content), true, null);
        editor = ui(() -> {
            try {
                IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                page.closeAllEditors(false);
                return (ITextEditor) IDE.openEditor(page, file, "org.eclipse.ui.DefaultTextEditor");
            } catch (PartInitException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private String text() {
        return ui(() -> editor.getDocumentProvider().getDocument(editor.getEditorInput()).get());
    }

    private void select(int offset, int length) {
        ui(() -> {
            editor.selectAndReveal(offset, length);
            return null;
        });
    }

    @Test
    public void replacesTheSelectionWithTheReviewedCode() {
        Workbench.reply = "Upgrade to Java 17: diamond used.\n" + METHOD.replace("ArrayList<String>", "ArrayList<>")
                + "\nThat is all.";
        select(text().indexOf(METHOD), METHOD.length());
        Workbench.execute(COMMAND);
        press(waitForShell("", "OK"), "OK");
        press(waitForShell("", "Replace"), "Replace");
        press(waitForShell("Code Replacement Completed", "OK"), "OK");

        assertEquals("class A {\n    /*\nUpgrade to Java 17: diamond used.\n*/\n\n"
                + METHOD.replace("ArrayList<String>", "ArrayList<>") + "\n}\n", text());
        assertTrue(requests.get(0).contains("Task: Upgrade to Java 17"), requests.get(0));
        assertTrue(requests.get(0).contains("ArrayList<String>()"), requests.get(0));
    }

    @Test
    public void emptySelectionAlertsAndSendsNothing() {
        select(0, 0);
        Workbench.execute(COMMAND);
        press(waitForShell("No Code Selected", "✅ OK"), "✅ OK");
        assertTrue(requests.isEmpty());
    }

    @Test
    public void failedRequestAlertsAndKeepsTheCode() {
        Workbench.status = 500;
        select(text().indexOf(METHOD), METHOD.length());
        String before = text();
        Workbench.execute(COMMAND);
        press(waitForShell("", "OK"), "OK");
        Shell alert = waitForShell("Modernization Failed", "✅ OK");
        assertTrue(ui(() -> texts(alert)).contains("HTTP 500"), ui(() -> texts(alert)));
        press(alert, "✅ OK");
        assertEquals(before, text());
    }
}
