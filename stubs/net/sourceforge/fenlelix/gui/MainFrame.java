/*
 * Stand-in for the outside help-viewer library's MainFrame, which no registry serves (see README):
 * a small help window with only the members the project calls.
 */
package net.sourceforge.fenlelix.gui;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

import net.sourceforge.fenlelix.page.Page;

/**
 * Lists the .htm and .html pages of the help folder and shows the chosen one in a TextArea.
 */
public class MainFrame extends JFrame {

	/** folder the pages are resolved against (see TextArea.update) */
	public static String helpPath = null;

	protected JList mPageList = null;

	protected TextArea mTextArea = new TextArea();

	/**
	 * The second argument (the original library's own setting) is not needed by this stand-in.
	 */
	public MainFrame(String helpFolder, String unused) {
		helpPath = helpFolder;
		String[] names = new File(helpFolder).list((dir, name) -> name.toLowerCase().endsWith(".htm")
				|| name.toLowerCase().endsWith(".html"));
		if (names == null)
			names = new String[0];
		Arrays.sort(names);
		Page[] pages = new Page[names.length];
		for (int i = 0; i < names.length; i++)
			pages[i] = new Page(names[i]);

		mPageList = new JList(pages);
		mPageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mPageList.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting() && mPageList.getSelectedValue() != null)
				mTextArea.update((Page) mPageList.getSelectedValue());
		});

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(mPageList),
				new JScrollPane(mTextArea)), BorderLayout.CENTER);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(800, 600);
		if (pages.length > 0)
			mPageList.setSelectedIndex(0);
	}
}
