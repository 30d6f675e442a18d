/* Stand-in for the host IDE framework's project service factory
 * (com.ti.common.project.core.internal.services.ProjectServiceFactory). */
package com.ti.common.project.core.internal.services;

/**
 * Gives the project services.
 */
public final class ProjectServiceFactory {
    public static final ProjectServiceFactory INSTANCE = new ProjectServiceFactory();

    private final AProjectModificationService projectModificationService = new ProjectModificationService();

    private ProjectServiceFactory() {
    }

    public AProjectModificationService getProjectModificationService() {
        return projectModificationService;
    }
}
