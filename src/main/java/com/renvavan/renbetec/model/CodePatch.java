package com.renvavan.renbetec.model;

/**
 * Represents a single code patch: the file path, new file content,
 * and a human-readable summary of what changed.
 */
public class CodePatch {
    /**
     * This class is immutable, with every field set once in the constructor. summary must be
     * non-null because toCsv calls replace on it.
     */
    private final String filePath;
    private final String newContent;
    private final String summary;

    public CodePatch(String filePath, String newContent, String summary) {
        this.filePath   = filePath;
        this.newContent = newContent;
        this.summary    = summary;
    }

    public String getFilePath()   { return filePath; }
    public String getNewContent() { return newContent; }
    public String getSummary()    { return summary; }
}
