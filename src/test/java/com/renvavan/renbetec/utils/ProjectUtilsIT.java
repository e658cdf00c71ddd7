package com.renvavan.renbetec.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvavan.renbetec.model.DependencyChange;

import java.util.List;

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
}
