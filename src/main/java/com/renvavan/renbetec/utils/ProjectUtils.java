package com.renvavan.renbetec.utils;

import com.renvavan.renbetec.model.CodePatch;
import com.renvavan.renbetec.model.DependencyChange;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Workspace helpers for project modernization: finding the project, patching files with backups,
 * updating pom.xml files and reverting from the backups.
 */
public final class ProjectUtils {
    private static final Pattern DEPENDENCY = Pattern.compile("<dependency>.*?</dependency>", Pattern.DOTALL);
    private static final String[] COORDINATE_TAGS = { "groupId", "artifactId", "version" };

    private ProjectUtils() {
    }

    /** The project of the first selected element that adapts to a resource, else null. */
    public static IProject getSelectedProject(ISelection selection) {
        if (selection instanceof IStructuredSelection structured && !structured.isEmpty()) {
            IResource resource = Adapters.adapt(structured.getFirstElement(), IResource.class);
            return resource == null ? null : resource.getProject();
        }
        return null;
    }

    public static List<IFile> collectJavaFiles(IProject project) throws CoreException {
        List<IFile> files = new ArrayList<>();
        project.accept(resource -> {
            if (resource instanceof IFile file && "java".equals(file.getFileExtension()))
                files.add(file);
            return true;
        });
        return files;
    }

    /**
     * Copies the file as it is to backupRoot/filePath, unless a backup of an earlier run is kept
     * there, then writes the patch's content.
     */
    public static void applyPatchWithBackup(IProject project, CodePatch patch, IProgressMonitor monitor,
            File backupRoot) throws CoreException, IOException {
        IFile file = project.getFile(patch.getFilePath());
        Path current = file.getLocation().toFile().toPath();
        Path backup = backupRoot.toPath().resolve(patch.getFilePath());
        if (Files.exists(current) && !Files.exists(backup)) {
            Files.createDirectories(backup.getParent());
            Files.copy(current, backup);
        }
        write(file, patch.getNewContent().getBytes(StandardCharsets.UTF_8), monitor);
    }

    /** Applies the changes to the pom.xml of every open project in the workspace. */
    public static void updateBuildFiles(List<DependencyChange> changes, IProgressMonitor monitor) throws CoreException {
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            if (!project.isOpen())
                continue;
            IFile pom = project.getFile("pom.xml");
            pom.refreshLocal(IResource.DEPTH_ZERO, monitor);
            if (!pom.exists())
                continue;
            String content = pom.readString();
            String updated = rewritePom(content, changes);
            if (!updated.equals(content))
                write(pom, updated.getBytes(StandardCharsets.UTF_8), monitor);
        }
    }

    /**
     * Gives every dependency whose groupId, artifactId and version match a change's old
     * coordinate the new coordinate; the rest of the text stays as it was.
     */
    static String rewritePom(String pom, List<DependencyChange> changes) {
        Matcher matcher = DEPENDENCY.matcher(pom);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String dependency = matcher.group();
            for (DependencyChange change : changes) {
                String[] from = change.getOldCoordinate().split(":");
                String[] to = change.getNewCoordinate().split(":");
                boolean matches = from.length == 3 && to.length == 3;
                for (int i = 0; matches && i < 3; i++)
                    matches = dependency.contains(element(COORDINATE_TAGS[i], from[i]));
                if (matches) {
                    for (int i = 0; i < 3; i++)
                        dependency = dependency.replace(element(COORDINATE_TAGS[i], from[i]), element(COORDINATE_TAGS[i], to[i]));
                    break;
                }
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(dependency));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** Puts every backed-up file back into the project, then removes the backups. */
    public static void revertBackup(IProject project, File backupRoot, IProgressMonitor monitor)
            throws CoreException, IOException {
        if (!backupRoot.isDirectory())
            throw new FileNotFoundException("No backups to restore in " + backupRoot);
        Path root = backupRoot.toPath();
        List<Path> backups;
        try (Stream<Path> walk = Files.walk(root)) {
            backups = walk.sorted(Comparator.reverseOrder()).toList();
        }
        for (Path backup : backups) {
            if (Files.isRegularFile(backup))
                write(project.getFile(root.relativize(backup).toString()), Files.readAllBytes(backup), monitor);
        }
        // Children come before their folders in reverse order, so each folder is empty when deleted.
        for (Path backup : backups)
            Files.delete(backup);
        project.refreshLocal(IResource.DEPTH_ONE, monitor);
    }

    private static String element(String tag, String value) {
        return "<" + tag + ">" + value + "</" + tag + ">";
    }

    /** Writes through the workspace, creating the file and its folders when new. */
    private static void write(IFile file, byte[] content, IProgressMonitor monitor) throws CoreException {
        file.refreshLocal(IResource.DEPTH_ZERO, monitor);
        createFolders(file.getParent(), monitor);
        file.write(content, true, false, true, monitor);
    }

    private static void createFolders(IContainer container, IProgressMonitor monitor) throws CoreException {
        if (container instanceof IFolder folder && !folder.exists()) {
            createFolders(folder.getParent(), monitor);
            folder.create(true, true, monitor);
        }
    }
}
