package org.brineto.enerfy;

import java.util.List;

/**
 * A package of templates as the server's appTemplates answer lists it.
 */
public class AppPackage {

	private int mPackageId;
	private List<AppTemplate> mTemplates;

	public int getPackageId() {
		return mPackageId;
	}

	public void setPackageId(int packageId) {
		mPackageId = packageId;
	}

	/**
	 * Null until setTemplates is called; this is the stored list itself, so changes to it show in
	 * the package.
	 */
	public List<AppTemplate> getTemplates() {
		return mTemplates;
	}

	// kept, not copied: the caller fills the list afterwards
	public void setTemplates(List<AppTemplate> templates) {
		mTemplates = templates;
	}
}
