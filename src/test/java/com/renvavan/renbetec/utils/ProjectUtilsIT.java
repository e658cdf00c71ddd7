package com.renvavan.renbetec.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvavan.renbetec.model.CodePatch;
import com.renvavan.renbetec.model.DependencyChange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.Test;

public class ProjectUtilsIT {

    @Test
    public void pomRewriteChangesOnlyDependenciesMatchingAllThreeParts() {
        String pom = "<project><!-- g:a:1 -->\n<dependencies>\n"
                + "<dependency>\n  <groupId>g</groupId>\n  <artifactId>a</artifactId>\n  <version>1</version>\n</dependency>\n"
                + "<dependency><groupId>g</groupId><artifactId>a</artifactId><version>2</version></dependency>\n"
                + "<dependency><groupId>g</groupId><artifactId>b</artifactId><version>1</version></dependency>\n"
                + "</dependencies></project>";
        String expected = pom.replace("<artifactId>a</artifactId>\n  <version>1</version>",
                "<artifactId>a</artifactId>\n  <version>1.1</version>");
        assertEquals(expected, ProjectUtils.rewritePom(pom, List.of(new DependencyChange("g:a:1", "g:a:1.1", "compile"))));
    }

    @Test
    public void aSecondPatchKeepsTheFirstBackup() throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("backups");
        project.create(null);
        project.open(null);
        project.getFile("A.java").create(new ByteArrayInputStream("1".getBytes()), true, null);
        File backups = new File(project.getLocation().toFile(), ".renbetec_backups");
        ProjectUtils.applyPatchWithBackup(project, new CodePatch("A.java", "2", ""), null, backups);
        ProjectUtils.applyPatchWithBackup(project, new CodePatch("A.java", "3", ""), null, backups);
        assertEquals("1", Files.readString(new File(backups, "A.java").toPath()));
    }
}
