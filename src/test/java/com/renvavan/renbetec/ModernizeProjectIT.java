package com.renvavan.renbetec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static renbetec.ai.Workbench.execute;
import static renbetec.ai.Workbench.press;
import static renbetec.ai.Workbench.texts;
import static renbetec.ai.Workbench.ui;
import static renbetec.ai.Workbench.waitForFailure;
import static renbetec.ai.Workbench.waitForShell;

import com.renvavan.renbetec.model.CodePatch;
import com.renvavan.renbetec.model.DependencyChange;
import com.renvavan.renbetec.model.ModernizationReport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.jupiter.api.Test;

import renbetec.ai.Workbench;

public class ModernizeProjectIT {
    private static final String A = "class A { Object a = new java.util.ArrayList<String>(); }\n";
    private static final String B = "class B { Object b = new java.util.HashMap<String, Integer>(); }\n";
    private static final String POM = "<project>\n  <dependencies>\n"
            + "    <dependency><groupId>junit</groupId><artifactId>junit</artifactId><version>4.12</version></dependency>\n"
            + "    <dependency><groupId>g</groupId><artifactId>a</artifactId><version>1.0</version></dependency>\n"
            + "  </dependencies>\n</project>\n";

    private IProject project() throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("legacy");
        if (!project.exists()) {
            project.create(null);
            project.open(null);
            project.getFolder("src").create(true, true, null);
            for (String[] f : new String[][] { { "src/A.java", A }, { "src/B.java", B }, { "pom.xml", POM } })
                project.getFile(f[0]).create(new ByteArrayInputStream(f[1].getBytes(StandardCharsets.UTF_8)), true, null);
        }
        return project;
    }

    private void select(Object... elements) {
        ui(() -> {
            try {
                ISetSelectionTarget explorer = (ISetSelectionTarget) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                        .getActivePage().showView(IPageLayout.ID_PROJECT_EXPLORER);
                explorer.selectReveal(new StructuredSelection(elements));
                return null;
            } catch (PartInitException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static String read(File dir, String path) throws Exception {
        return Files.readString(new File(dir, path).toPath());
    }

    @Test
    public void modernizesAndRevertsTheSelectedProject() throws Exception {
        Workbench.startAI();
        Workbench.status = 200;
        Workbench.reply = "```json\n{\"codePatches\":["
                + "{\"filePath\":\"src/A.java\",\"newContent\":\"class A { Object a = new java.util.ArrayList<>(); }\\n\",\"summary\":\"diamond, A\"},"
                + "{\"filePath\":\"src/B.java\",\"newContent\":\"class B { Object b = new java.util.HashMap<>(); }\\n\",\"summary\":\"diamond\"}],"
                + "\"dependencyChanges\":[{\"oldCoordinate\":\"junit:junit:4.12\",\"newCoordinate\":\"junit:junit:4.13.2\",\"scope\":\"test\"}]}\n```";
        IProject project = project();
        File dir = project.getLocation().toFile();
        select(project);
        execute("renbetec.ai.commands.modernizeProject17");
        Shell confirm = waitForShell("Confirm Modernization", "Yes");
        assertTrue(ui(() -> texts(confirm)).contains("to Java 17?"));
        press(confirm, "Yes");
        press(waitForShell("RenbeTec AI", "Open Report"), "Cancel");

        assertTrue(Workbench.requests.get(Workbench.requests.size() - 1).contains("Java 17"));
        assertEquals("class A { Object a = new java.util.ArrayList<>(); }\n", read(dir, "src/A.java"));
        assertEquals(A, read(dir, ".renbetec_backups/src/A.java"));
        assertEquals(B, read(dir, ".renbetec_backups/src/B.java"));
        assertEquals(POM.replace("4.12", "4.13.2"), read(dir, "pom.xml"));
        assertEquals("Type,Path/Coord,Details\nCode,src/A.java,diamond  A\nCode,src/B.java,diamond\n"
                + "Dependency,junit:junit:4.12→junit:junit:4.13.2,test\n", read(dir, "renbetec-report.csv"));

        execute("renbetec.ai.commands.revertModernization");
        press(waitForShell("Confirm Revert", "Yes"), "Yes");
        press(waitForShell("Revert complete", "OK"), "OK");
        assertEquals(A, read(dir, "src/A.java"));
        assertEquals(B, read(dir, "src/B.java"));
        assertFalse(new File(dir, ".renbetec_backups").exists());
    }

    @Test
    public void failuresAreNotReportedAsSuccess() throws Exception {
        Workbench.startAI();
        Workbench.status = 200;
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("broken");
        project.create(null);
        project.open(null);
        IFile a = project.getFile("A.java");
        IFile pom = project.getFile("pom.xml");
        a.create(new ByteArrayInputStream("class A {}".getBytes(StandardCharsets.UTF_8)), true, null);
        pom.create(new ByteArrayInputStream("<dependency><groupId>g</groupId><artifactId>b</artifactId><version>1</version></dependency>"
                .getBytes(StandardCharsets.UTF_8)), true, null);
        File dir = project.getLocation().toFile();
        select(project);

        // Nothing to restore: the revert fails instead of reporting success.
        execute("renbetec.ai.commands.revertModernization");
        press(waitForShell("Confirm Revert", "Yes"), "Yes");
        assertTrue(String.valueOf(waitForFailure().getCause()).contains("Failed to restore backups"));

        try {
            // A patch that cannot be written: the other patch is applied, and no report is written.
            readOnly(a, true);
            Workbench.reply = "{\"codePatches\":[{\"filePath\":\"A.java\",\"newContent\":\"a\",\"summary\":\"s\"},"
                    + "{\"filePath\":\"B.java\",\"newContent\":\"b\",\"summary\":\"s\"}],\"dependencyChanges\":[]}";
            execute("renbetec.ai.commands.modernizeProject17");
            press(waitForShell("Confirm Modernization", "Yes"), "Yes");
            assertTrue(String.valueOf(waitForFailure().getCause()).contains("read-only"));
            assertEquals("b", read(dir, "B.java"));
            assertFalse(new File(dir, "renbetec-report.csv").exists());

            // A pom.xml that cannot be written.
            readOnly(pom, true);
            Workbench.reply = "{\"codePatches\":[],\"dependencyChanges\":[{\"oldCoordinate\":\"g:b:1\",\"newCoordinate\":\"g:b:2\",\"scope\":\"compile\"}]}";
            execute("renbetec.ai.commands.modernizeProject17");
            press(waitForShell("Confirm Modernization", "Yes"), "Yes");
            assertTrue(String.valueOf(waitForFailure().getCause()).contains("read-only"));
            assertFalse(new File(dir, "renbetec-report.csv").exists());
        } finally {
            readOnly(a, false);
            readOnly(pom, false);
        }
    }

    private static void readOnly(IResource resource, boolean readOnly) throws Exception {
        ResourceAttributes attributes = resource.getResourceAttributes();
        attributes.setReadOnly(readOnly);
        resource.setResourceAttributes(attributes);
    }

    @Test
    public void commandIdsChooseTheJavaVersion() throws Exception {
        select(project());
        for (String[] idAndVersion : new String[][] { { "modernizeProject", "21" }, { "modernizeProject25", "25" } }) {
            execute("renbetec.ai.commands." + idAndVersion[0]);
            Shell confirm = waitForShell("Confirm Modernization", "No");
            assertTrue(ui(() -> texts(confirm)).contains("to Java " + idAndVersion[1] + "?"), idAndVersion[0]);
            press(confirm, "No");
        }
    }

    @Test
    public void withoutASelectedProjectNothingHappens() {
        select();
        execute("renbetec.ai.commands.revertModernization");
        Shell error = waitForShell("RenbeTec AI", "OK");
        assertTrue(ui(() -> texts(error)).contains("No project selected."));
        press(error, "OK");
    }

    @Test
    public void csvListsCodeRowsFirstAndKeepsColumnsApart() {
        ModernizationReport report = new ModernizationReport();
        report.addDependencyChange(new DependencyChange("g:a:1", "g:a:2", "compile"));
        report.addCodePatch(new CodePatch("X.java", "", "a, b"));
        assertEquals("Type,Path/Coord,Details\nCode,X.java,a  b\nDependency,g:a:1→g:a:2,compile\n", report.toCsv());
    }
}
