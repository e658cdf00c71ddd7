package com.renvavan.renbetec.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for all code patches and dependency changes returned by the AI modernization service.
 * Provides methods to add changes and export them as CSV.
 */
public class ModernizationReport {
    private final List<CodePatch> codePatches     = new ArrayList<>();
    private final List<DependencyChange> depChanges = new ArrayList<>();

    public void addCodePatch(CodePatch patch) {
        this.codePatches.add(patch);
    }

    public void addDependencyChange(DependencyChange change) {
        this.depChanges.add(change);
    }

    /**
     * This returns an unmodifiable snapshot, so later additions don't appear in it. List.copyOf
     * throws if any element is null.
     */
    public List<CodePatch> getCodePatches() {
        return List.copyOf(codePatches);
    }

    public List<DependencyChange> getDependencyChanges() {
        return List.copyOf(depChanges);
    }

    /**
     * Renders this report (code patches and dependency changes) as CSV (Type, Path/Coord, Details).
     */
    public String toCsv() {
        StringBuilder sb = new StringBuilder();
        // Code rows are written before dependency rows, and the rows follow insertion order.
        sb.append("Type,Path/Coord,Details\n");
        for (CodePatch p : codePatches) {
            sb.append("Code,")
              .append(p.getFilePath()).append(",")
              .append(p.getSummary().replace(",", " "))
              .append("\n");
        }
        for (DependencyChange d : depChanges) {
            sb.append("Dependency,")
              .append(d.getOldCoordinate()).append("→")
              .append(d.getNewCoordinate()).append(",")
              .append(d.getScope())
              .append("\n");
        }
        return sb.toString();
    }
}
