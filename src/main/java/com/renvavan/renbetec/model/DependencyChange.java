/*
 * Immutable value for one dependency upgrade, which ModernizationReport writes as an old→new
 * coordinate with the scope in the details column.
 */
package com.renvavan.renbetec.model;

/**
 * Captures one dependency upgrade: old vs new coordinate and dependency scope.
 */
public class DependencyChange {
    private final String oldCoordinate;
    private final String newCoordinate;
    /**
     * Written into the CSV as is, so a comma in it adds a column.
     */
    private final String scope;

    public DependencyChange(String oldCoordinate, String newCoordinate, String scope) {
        this.oldCoordinate = oldCoordinate;
        this.newCoordinate = newCoordinate;
        this.scope        = scope;
    }

    public String getOldCoordinate() { return oldCoordinate; }
    public String getNewCoordinate() { return newCoordinate; }
    public String getScope()         { return scope; }
}
