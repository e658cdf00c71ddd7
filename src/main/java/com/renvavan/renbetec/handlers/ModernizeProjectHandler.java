/*
 * Runs two commands on the project in the current selection: modernizing it to a Java version, or
 * restoring it from backups. Each asks for confirmation and then works inside a cancellable
 * ProgressMonitorDialog off the UI thread. Checked failures are wrapped in
 * InvocationTargetException and rethrown as ExecutionException. Modernizing calls
 * RenbeTecAIService, writes each returned patch with a backup under .renbetec_backups, updates
 * build files, writes renbetec-report.csv in the project folder and then opens
 * DownloadReportDialog. Reverting reads that same backup folder.
 */
package com.renvavan.renbetec.handlers;

import com.renvavan.renbetec.DownloadReportDialog;
import com.renvavan.renbetec.RenbeTecAIService;
import com.renvavan.renbetec.model.CodePatch;
import com.renvavan.renbetec.model.ModernizationReport;
import com.renvavan.renbetec.utils.ProjectUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class ModernizeProjectHandler extends AbstractHandler {
    /**
     * One service instance per handler, shared by every modernize run this handler performs.
     */
    private final RenbeTecAIService ai = new RenbeTecAIService();
    /**
     * Modernize writes backups into this folder and revert reads from it, so both build the same
     * path under the project's file-system location.
     */
    private static final String BACKUP_FOLDER_NAME = ".renbetec_backups";

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // The command id picks the action. The revert id must match exactly, while any id starting
        // with the modernize prefix maps to a version: ...Project17 gives 17, ...Project25 gives
        // 25, and every other such id gives 21.
        String cmdId = event.getCommand().getId();
        if ("renbetec.ai.commands.revertModernization".equals(cmdId)) {
            return revertChanges(event);
        } else if (cmdId.startsWith("renbetec.ai.commands.modernizeProject")) {
            int version = switch (cmdId) {
                case "renbetec.ai.commands.modernizeProject17" -> 17;
                case "renbetec.ai.commands.modernizeProject25" -> 25;
                default -> 21;
            };
            return modernizeProject(event, version);
        }
        // Ids that match neither branch do nothing.
        return null;
    }

    private Object modernizeProject(ExecutionEvent event, int version) throws ExecutionException {
        final Shell shell = HandlerUtil.getActiveShell(event);
        final ISelection sel = HandlerUtil.getCurrentSelection(event);
        // This is null when the selection holds no project, and in that case both commands show an
        // error and stop.
        final IProject project = ProjectUtils.getSelectedProject(sel);
        if (project == null) {
            MessageDialog.openError(shell, "RenbeTec AI", "No project selected.");
            return null;
        }

        boolean confirm = MessageDialog.openQuestion(shell,
            "Confirm Modernization",
            String.format("Modernize '%s' to Java %d?", project.getName(), version));
        if (!confirm) return null;

        final File backupRoot = new File(project.getLocation().toFile(), BACKUP_FOLDER_NAME);
        ProgressMonitorDialog pmd = new ProgressMonitorDialog(shell);

        try {
            // Calling run with fork and cancelable both true runs the lambda off the UI thread
            // with a Cancel button.
            pmd.run(true, true, (IProgressMonitor monitor) -> {
                List<IFile> files;
                try {
                    monitor.beginTask("Scanning for Java files…", IProgressMonitor.UNKNOWN);
                    files = ProjectUtils.collectJavaFiles(project);
                } catch (CoreException e) {
                    throw new InvocationTargetException(e, "Failed to scan Java files");
                }

                // Total work is one unit per file plus four, for the AI call, patching, build
                // files and report. With 10 files the bar has 14 units.
                monitor.beginTask("Modernizing…", files.size() + 4);

                // This loop only advances progress and polls for cancellation, because the AI
                // service is given the project folder rather than this list.
                for (IFile f : files) {
                    if (monitor.isCanceled()) throw new OperationCanceledException();
                    monitor.subTask("Processing " + f.getName());
                    monitor.worked(1);
                }

                monitor.subTask("Calling AI service…");
                ModernizationReport rpt;
                try {
                    rpt = ai.modernizeProjectSafely(project.getLocation().toFile(), version, monitor);
                } catch (IOException e) {
                    throw new InvocationTargetException(e, "AI service I/O error");
                }
                monitor.worked(1);

                monitor.subTask("Applying patches with backup…");
                // Each patch is applied on its own, so one that throws does not stop the rest. A
                // failure is raised once all have been tried, and no report is written then.
                Exception patchFailure = null;
                // getCodePatches returns a copy, so the list cannot change while it is iterated.
                for (CodePatch patch : rpt.getCodePatches()) {
                    try {
                        ProjectUtils.applyPatchWithBackup(project, patch, monitor, backupRoot);
                    } catch (CoreException | IOException e) {
                        // Only the last failure is kept, and earlier ones are overwritten.
                        patchFailure = e;
                    }
                }
                if (patchFailure != null)
                    throw new InvocationTargetException(patchFailure, "Failed to apply patches");
                monitor.worked(1);

                try {
                    // This is reached only when every patch applied without an exception.
                    ProjectUtils.updateBuildFiles(rpt.getDependencyChanges(), monitor);
                } catch (CoreException e) {
                    throw new InvocationTargetException(e, "Failed to update build files");
                }
                monitor.worked(1);

                monitor.subTask("Writing report…");
                // The report sits at the project root, and Files.newBufferedWriter truncates by
                // default, so each run replaces the previous report.
                Path csv = project.getLocation().append("renbetec-report.csv").toFile().toPath();
                try (BufferedWriter w = Files.newBufferedWriter(csv)) {
                    w.write(rpt.toCsv());
                } catch (IOException e) {
                    throw new InvocationTargetException(e, "Failed to write CSV report");
                }
                monitor.worked(1);

                monitor.done();

                // Posted with asyncExec because this lambda runs off the UI thread and SWT widgets
                // must be created on it.
                shell.getDisplay().asyncExec(() -> new DownloadReportDialog(shell, csv).open());
            });
        } catch (InvocationTargetException e) {
            // This unwraps the cause so the command surfaces the original scan, I/O, patch, build
            // file or report exception.
            throw new ExecutionException("Modernization error", e.getCause());
        } catch (InterruptedException e) {
            // A run cancelled from the progress dialog ends here, so cancelling also surfaces as
            // an ExecutionException.
            throw new ExecutionException("Modernization interrupted", e);
        }
        return null;
    }

    private Object revertChanges(ExecutionEvent event) throws ExecutionException {
        final Shell shell = HandlerUtil.getActiveShell(event);
        final ISelection sel = HandlerUtil.getCurrentSelection(event);
        final IProject project = ProjectUtils.getSelectedProject(sel);
        if (project == null) {
            MessageDialog.openError(shell, "RenbeTec AI", "No project selected.");
            return null;
        }
        boolean confirm = MessageDialog.openQuestion(shell,
            "Confirm Revert",
            String.format("Revert RenbeTec modernization changes for project '%s'?", project.getName()));
        if (!confirm) return null;

        ProgressMonitorDialog pmd = new ProgressMonitorDialog(shell);
        File backupRoot = new File(project.getLocation().toFile(), BACKUP_FOLDER_NAME);
        try {
            pmd.run(true, true, m -> {
                try {
                    // The same monitor m is passed through, so restoring reports into this dialog.
                    ProjectUtils.revertBackup(project, backupRoot, m);
                } catch (CoreException | IOException ex) {
                    throw new InvocationTargetException(ex, "Failed to restore backups");
                }
            });
        } catch (InvocationTargetException | InterruptedException e) {
            // Unlike modernize, the wrapper exception itself is kept as the cause here.
            throw new ExecutionException("Revert failed", e);
        }
        // Shown only when run returned without throwing.
        MessageDialog.openInformation(shell, "Revert complete", "Reverted modernization changes successfully.");
        return null;
    }
}
