/* Stand-in for the host IDE framework's startup participant interface
 * (com.ti.common.ui.IStartupParticipant). Participants are registered at the stand-in extension
 * point com.ti.common.stubs.startupParticipants and called by
 * com.ti.common.ui.internal.StartupParticipantRunner when the workbench starts.
 */
package com.ti.common.ui;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Code that runs when the workbench starts.
 */
public interface IStartupParticipant {

    /**
     * Startup groups. Each group is also a scheduling rule, so jobs that carry the same group as
     * their rule run one after another.
     */
    enum StartupGroup implements ISchedulingRule {
        /** Participants called once the workbench has started (the group the runner uses). */
        WORKBENCH,
        /** Work about installing or discovering products and extension sites. */
        APP_CENTER;

        @Override
        public boolean contains(ISchedulingRule rule) {
            return rule == this;
        }

        @Override
        public boolean isConflicting(ISchedulingRule rule) {
            return rule == this;
        }
    }

    /**
     * Called once when the workbench starts, outside the UI thread.
     *
     * @param group
     *            The group being started.
     */
    void startup(StartupGroup group);
}
