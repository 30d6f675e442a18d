/*
 * Preference page that shows a link to the RTSC products page above a BuildPreferencePageViewer
 * and forwards page events to that viewer. init builds the viewer on a dialog settings section
 * named after this class. createContents lays out the link, a spacer and the viewer's controls.
 * OK, Restore Defaults, visibility changes and disposal are passed on to the viewer. init has to
 * run first, since every other override dereferences pageViewer without a check.
 */
package org.eclipse.rtsc.project.ui.preferences;

import com.ti.common.project.ui.internal.preferences.BuildPreferencePageViewer;
import com.ti.common.ui.util.CommonUIUtil;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.rtsc.project.ui.RTSCProjectUIMessages;
import org.eclipse.rtsc.project.ui.RTSCProjectUIPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

public class RTSCPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	private BuildPreferencePageViewer pageViewer;

	@Override
	public void init(IWorkbench workbench) {
		IDialogSettings workbenchSettings = RTSCProjectUIPlugin.getDefault().getDialogSettings();
		// The section is looked up by class name and created on first use, so later openings of
		// the page reuse the same stored dialog settings.
		IDialogSettings dialogSettings = workbenchSettings.getSection(getClass().getName());
		if (dialogSettings == null) {
			dialogSettings = workbenchSettings.addNewSection(getClass().getName());
		}
		pageViewer = new BuildPreferencePageViewer(dialogSettings);
	}

	@Override
	public void dispose() {
		try {
			// The finally block ensures the superclass is disposed even when disposing the viewer
			// throws.
			pageViewer.dispose();
		} finally {
			super.dispose();
		}
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		// The reset comes after super.createControl, which builds the page contents through
		// createContents, so the viewer's widgets exist by the time it is reset.
		pageViewer.reset();
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		pageViewer.setVisible(visible);
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite content = new Composite(parent, SWT.NONE);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout glContent = new GridLayout();
		glContent.marginWidth = 0;
		glContent.marginHeight = 0;
		content.setLayout(glContent);

		Link link = new Link(content, SWT.WRAP);
		link.setText(RTSCProjectUIMessages.rtscPreferencePage_lnk_gotoProductsPage);
		// The link spans three columns and keeps at least 350 pixels of width, so the wrapping
		// text is not squeezed into a narrow column.
		GridData gdNote = new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1);
		gdNote.minimumWidth = 350;
		link.setLayoutData(gdNote);
		// Selecting the link asks the hosting container to switch to the products page; the cast
		// requires this page to be shown inside a workbench preference container.
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				((IWorkbenchPreferenceContainer)getContainer()).openPage(RTSCProductsPreferencePage.PAGE_ID, null);
			}
		});

		CommonUIUtil.createSpace(content);

		pageViewer.createContents(content);

		return content;
	}

	@Override
	public boolean performOk() {		
		// The viewer stores its values, and the page always returns true, so OK never keeps the
		// dialog open.
		pageViewer.persistUserData();
		return true;
	}

	@Override
	public void performDefaults() {
        // Restoring defaults is handled entirely by the viewer.
        pageViewer.resetToDefaults();
	}
}
