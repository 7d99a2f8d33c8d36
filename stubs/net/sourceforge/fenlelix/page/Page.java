/*
 * Stand-in for the outside help-viewer library's Page, which no registry serves (see README):
 * only the members the project calls.
 */
package net.sourceforge.fenlelix.page;

/**
 * A help page: a leaf page has a target file, resolved against MainFrame.helpPath.
 */
public class Page {

	private String mTarget = null;

	public Page(String target) {
		mTarget = target;
	}

	public boolean isLeaf() {
		return mTarget != null;
	}

	public String getTarget() {
		return mTarget;
	}

	public String toString() {
		return mTarget;
	}
}
