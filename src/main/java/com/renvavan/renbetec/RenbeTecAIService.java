package com.renvavan.renbetec;

import com.renvavan.renbetec.model.CodePatch;
import com.renvavan.renbetec.model.DependencyChange;
import com.renvavan.renbetec.model.ModernizationReport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import renbetec.ai.AIService;

/**
 * Asks the AI service how to bring a whole project to a newer Java version. It changes no file
 * itself: the caller applies the returned report.
 */
public class RenbeTecAIService {
    private final AIService ai = new AIService();

    public ModernizationReport modernizeProjectSafely(File projectDir, int version, IProgressMonitor monitor)
            throws IOException {
        Path root = projectDir.toPath();
        JsonObject files = new JsonObject();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                // Folders whose names start with '.', such as the backups, are left out.
                String relative = root.relativize(p).toString().replace(File.separatorChar, '/');
                if (relative.endsWith(".java") && !relative.startsWith(".") && !relative.contains("/.")
                        && Files.isRegularFile(p))
                    files.addProperty(relative, Files.readString(p));
            }
        }
        JsonObject request = new JsonObject();
        request.add("files", files);
        Path pom = root.resolve("pom.xml");
        request.addProperty("pom.xml", Files.exists(pom) ? Files.readString(pom) : "");

        String reply;
        try {
            reply = ai.ask("Upgrade this Java project to Java " + version + ". Answer with JSON only: "
                    + "{\"codePatches\":[{\"filePath\":\"path as given\",\"newContent\":\"whole new file\",\"summary\":\"one line\"}],"
                    + "\"dependencyChanges\":[{\"oldCoordinate\":\"groupId:artifactId:version\","
                    + "\"newCoordinate\":\"groupId:artifactId:version\",\"scope\":\"compile\"}]}",
                    request.toString()).get();
        } catch (ExecutionException e) {
            throw new IOException(e.getCause().getMessage(), e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for the AI service", e);
        }

        try {
            // Any text around the JSON object, such as a Markdown fence, is dropped.
            JsonObject json = JsonParser.parseString(reply.substring(reply.indexOf('{'), reply.lastIndexOf('}') + 1))
                    .getAsJsonObject();
            ModernizationReport report = new ModernizationReport();
            for (JsonElement e : json.getAsJsonArray("codePatches")) {
                JsonObject p = e.getAsJsonObject();
                report.addCodePatch(new CodePatch(p.get("filePath").getAsString(), p.get("newContent").getAsString(),
                        p.get("summary").getAsString()));
            }
            for (JsonElement e : json.getAsJsonArray("dependencyChanges")) {
                JsonObject d = e.getAsJsonObject();
                report.addDependencyChange(new DependencyChange(d.get("oldCoordinate").getAsString(),
                        d.get("newCoordinate").getAsString(), d.get("scope").getAsString()));
            }
            return report;
        } catch (RuntimeException e) {
            throw new IOException("Unreadable reply from the AI service: " + reply, e);
        }
    }
}
