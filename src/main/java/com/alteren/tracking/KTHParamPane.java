/*
 * Builds and drives a Swing form for one client's test settings: clinician, hearing technology and
 * notes for each ear, story text file, presentation mode, duration, repetitions and first line. An
 * existing client is chosen from the `.def` files in the working folder. A new client is named
 * from first name, last name and client number fields. `saveValues(File)` serializes the settings
 * into `<name>.def` with an `ObjectOutputStream`, and `loadValues(File)` reads them back in the
 * same order. The `initialize` chain sets the new-client flag and default story before building
 * the layout, because the layout and the lazy getters read both of them. The story list is drawn
 * from the folder of the default story file.
 */
package com.alteren.tracking;

import com.alteren.util.FileUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class KTHParamPane extends JPanel {

	private Window mFrame = null;
	private JComboBox jName = null;
	private JTextField jNameNew = null;
	private JTextField jAid = null;
	private JButton jTextFileBut = null;
	private JComboBox jTextFileList = null;
	private JTextField jDuration = null;
	private JTextField jRepetitions = null;
	private JComboBox jPres = null;
	private JComboBox jLeftAid = null;
	private JComboBox jRightAid = null;
	private JTextField jLeftAidInfo = null;
	private JTextField jRightAidInfo = null;
	private JTextField jClinician = null;
	private JTextField jFirstName = null;
	private JTextField jLastName = null;
	private JTextField jClientNum = null;
	private JPanel jNamePanel = null;
	/**
	 * Folder that holds the `.def` client files; `getJName` lists it and the load and save methods
	 * join it with `name + EXT`.
	 */
	private File mWorkingDir = null;
	private JTextField jFirstLine = null;

	public JTextField getJFirstLine() {
		if (jFirstLine == null) {
			jFirstLine = new JTextField("1");
			jFirstLine.setPreferredSize(new Dimension(40, 20));
			jFirstLine.setHorizontalAlignment(JTextField.CENTER);
		}
		return jFirstLine;
	}

	/**
	 * `EXT` is matched case-insensitively when client files are listed, but it is appended as
	 * written when file names are built.
	 */
	public static String EXT = ".def";

	/**
	 * The parent folder of `mDefaultTextFile` is the story folder used by the list, the browse
	 * button and the list's selection listener.
	 */
	private File mDefaultTextFile = null;
	/**
	 * `mTextFile` is the story file saved with the client; it is set by list selection,
	 * `setDefaultValues` or loading.
	 */
	private File mTextFile = null;
	/**
	 * `mNewClient` is fixed before the layout is built and decides whether the name row is a combo
	 * of existing clients or the three-field name panel.
	 */
	private boolean mNewClient = false;

	/**
	 * `KeyVerifier` rejects any typed character found in `mInvalidKeys`: it beeps, shows the
	 * disallowed set in an error dialog and consumes the event so the character never reaches the
	 * field.
	 */
	private class KeyVerifier extends KeyAdapter {
		private String mInvalidKeys = "";
		private Component mParent = null;

		public KeyVerifier(Component comp, String invalidKeys) {
			mInvalidKeys = invalidKeys;
			mParent = comp;
		}

		public void keyTyped(KeyEvent event) {
			char c = event.getKeyChar();
			// Each disallowed character is compared in turn, and the first match ends the check.
			for (int i = 0; i < mInvalidKeys.length(); i++) {
				if (c == mInvalidKeys.charAt(i)) {
					Toolkit.getDefaultToolkit().beep();
					JOptionPane.showMessageDialog(mParent, "The following characters are not allowed:\n   "
							+ mInvalidKeys, "Invalid Character", JOptionPane.ERROR_MESSAGE);
					event.consume();
					return;
				}
			}
		}
	}

	/**
	 * `getNameString` returns the client name used as the file base name; null means no usable
	 * name, whether nothing is selected or the text is blank.
	 */
	public String getNameString() {
		String s = null;
		if (isNewClient()) {
			s = jFirstName.getText().trim();
			// The last-name and number parts are added only when they are non-blank. For example,
			// "Ann", "Lee" and "7" give "Ann_Lee-[7]", while "Ann" alone gives "Ann".
			if (jLastName.getText().trim().length() > 0) {
				s += "_" + jLastName.getText().trim();
			}
			if (jClientNum.getText().trim().length() > 0) {
				s += "-[" + jClientNum.getText().trim() + "]";
			}
			// The name is rebuilt character by character, turning quote, `*`, `/`, `<`, `>`,
			// backslash, `|`, `?`, comma and period into `-`. For example, "J.R." becomes "J-R-",
			// so the only period in the file name is the one before `EXT`.
			String s1 = s;
			s = "";
			for (int i = 0; i < s1.length(); i++) {
				char c = s1.charAt(i);
				switch (c) {
				case '\"':
				case '*':
				case '/':
				case '<':
				case '>':
				case '\\':
				case '|':
				case '?':
				case ',':
				case '.':
					s += '-';
					break;
				default:
					s += c;
				}
			}

		} else {
			// In existing-client mode the name is whatever item the combo holds, which is null
			// when nothing is selected.
			s = (String) getJName().getSelectedItem();
		}
		if (s == null) {
			return null;
		}
		// A blank name is treated like null; `saveValues()` and `loadValues()` turn a null name
		// into an `IOException`.
		if (s.trim().length() < 1) {
			return null;
		}
		return s.trim();
	}

	public KTHParamPane() {
		initialize(null, null);
	}

	public KTHParamPane(File wDir) {
		initialize(null, wDir);
	}

	public KTHParamPane(Window frame, File wDir) {
		initialize(frame, wDir);
	}

	public KTHParamPane(Window frame, File wDir, File defText) {
		initialize(frame, wDir, defText);
	}

	public KTHParamPane(Window frame, File wDir, File defText, boolean isnew) {
		initialize(frame, wDir, defText, isnew);
	}

	/**
	 * Input cells anchor west and stretch horizontally with weight 1, so they take up the extra
	 * width.
	 */
	private GridBagConstraints getInputGBC(int x, int y, int span) {
		GridBagConstraints gb = new GridBagConstraints();
		gb.gridx = x;
		gb.gridy = y;
		gb.weightx = 1;
		gb.anchor = GridBagConstraints.WEST;
		gb.fill = GridBagConstraints.HORIZONTAL;
		gb.gridwidth = span;
		return gb;
	}

	/**
	 * Label cells keep their natural size, have no weight and get 4-pixel insets on the left and
	 * right.
	 */
	private GridBagConstraints getLabelGBC(int x, int y, int span) {
		GridBagConstraints gb = new GridBagConstraints();
		gb.gridx = x;
		gb.gridy = y;
		gb.gridwidth = span;
		gb.anchor = GridBagConstraints.WEST;
		gb.fill = GridBagConstraints.NONE;
		gb.weightx = 0;
		gb.insets = new Insets(0, 4, 0, 4);
		return gb;
	}

	private JLabel getSpacer(int x, int y) {
		JLabel l = new JLabel("");
		l.setPreferredSize(new Dimension(x, y));
		return l;
	}

	JLabel getVSpacer(int ht) {
		return getSpacer(1, ht);
	}

	/**
	 * Each `initialize` overload stores its own argument and then delegates, so `mNewClient` and
	 * `mDefaultTextFile` are set before the two-argument version builds the form.
	 */
	public void initialize(Window frame, File wDir, File defText, boolean isnew) {
		mNewClient = isnew;
		initialize(frame, wDir, defText);
	}

	private void initialize(Window frame, File wDir, File defText) {
		mDefaultTextFile = defText;
		initialize(frame, wDir);
	}

	private void initialize(Window frame, File wDir) {
		mFrame = frame;
		if (wDir == null) {
			// Without a working folder, it falls back to the parent folder of the file that
			// `FileUtils` reports for this panel.
			mWorkingDir = new com.alteren.util.FileUtils(this).getFile().getParentFile();
		} else {
			mWorkingDir = wDir;
		}
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JLabel lbl = null;
		setLayout(new GridBagLayout());

		// The spacers at (0,0) and (100,100) pad the top-left corner and the bottom-right corner
		// past every other cell.
		add(getSpacer(5, 5), getLabelGBC(0, 0, 1));
		add(getSpacer(5, 5), getLabelGBC(100, 100, 1));
		int row = 0;
		lbl = new JLabel("Client ");
		add(lbl, getLabelGBC(1, row, 3));
		// The name widget is chosen once here, so switching modes later does not change the
		// layout.
		if (!isNewClient()) {
			add(getJName(), getInputGBC(2, row, 2));
		} else {
			add(getJNamePanel(), getInputGBC(2, row, 2));
		}

		lbl = new JLabel("(Working Folder: " + mWorkingDir + ")");
		row++;
		add(lbl, getLabelGBC(2, row, 2));

		JLabel vSpacer = getVSpacer(8);
		row++;
		add(vSpacer, getLabelGBC(1, row, 1));

		lbl = new JLabel("Clinician");
		row++;
		add(lbl, getLabelGBC(1, row, 1));
		add(getJClinician(), getInputGBC(2, row, 2));

		JLabel vSpacer1 = getVSpacer(8);
		row++;
		add(vSpacer1, getLabelGBC(1, row, 1));

		lbl = new JLabel("Hearing Technology (Left Ear)");
		row++;
		add(lbl, getLabelGBC(1, row, 1));
		// The aid combos use label constraints so they keep their natural width, and the info
		// field in column 3 takes the rest of the row.
		add(getJLeftAid(), getLabelGBC(2, row, 1));
		add(getJLeftAidInfo(), getInputGBC(3, row, 1));

		JLabel vSpacer2 = getVSpacer(4);
		row++;
		add(vSpacer2, getLabelGBC(1, row, 1));

		lbl = new JLabel("Hearing Technology (Right Ear)");
		row++;
		add(lbl, getLabelGBC(1, row, 1));
		add(getJRightAid(), getLabelGBC(2, row, 1));
		add(getJRightAidInfo(), getInputGBC(3, row, 1));

		JLabel vSpacer3 = getVSpacer(8);
		row++;
		add(vSpacer3, getLabelGBC(1, row, 1));

		lbl = new JLabel("Story Text File: ");
		row++;
		add(lbl, getLabelGBC(1, row, 1));
		add(getJTextFileList(), getInputGBC(2, row, 2));

		JLabel vSpacer4 = getVSpacer(4);
		row++;
		add(vSpacer4, getLabelGBC(1, row, 1));

		JButton jTextFileBut = getJTextFileBut();
		row++;
		add(jTextFileBut, getInputGBC(2, row, 2));

		JLabel vSpacer5 = getVSpacer(8);
		row++;
		add(vSpacer5, getLabelGBC(1, row, 1));

		lbl = new JLabel("Presentation Mode:      ");
		row++;
		add(lbl, getLabelGBC(1, row, 1));
		add(getJPres(), getLabelGBC(2, row, 2));

		JLabel vSpacer6 = getVSpacer(8);
		row++;
		add(vSpacer6, getLabelGBC(1, row, 1));

		lbl = new JLabel("Test Duration (minutes):      ");
		row++;
		add(lbl, getLabelGBC(1, row, 1));
		add(getJDuration(), getLabelGBC(2, row, 2));

		JLabel vSpacer7 = getVSpacer(8);
		row++;
		add(vSpacer7, getLabelGBC(1, row, 1));
		lbl = new JLabel("Number of Repetitions Allowed:      ");
		row++;
		add(lbl, getLabelGBC(1, row, 1));
		add(getJRepetitions(), getLabelGBC(2, row, 2));

		JLabel vSpacer8 = getVSpacer(8);
		row++;
		add(vSpacer8, getLabelGBC(1, row, 1));
		lbl = new JLabel("First Line:      ");
		row++;
		add(lbl, getLabelGBC(1, row, 1));
		add(getJFirstLine(), getLabelGBC(2, row, 2));

		// Defaults are applied last because `setDefaultValues` uses `jRepetitions`, `jDuration`
		// and `jFirstLine` directly, and only the getters above create those fields.
		setDefaultValues();
	}

	JComboBox getJPres() {
		if (jPres == null) {
			String[] modes = { "Auditory Only", "Visual Only", "Auditory and Visual" };
			jPres = new JComboBox(modes);
			jPres.setEditable(false);
			jPres.setSelectedIndex(0);
		}
		return jPres;
	}

	JTextField getJClinician() {
		if (jClinician == null) {
			jClinician = new JTextField();
			jClinician.addKeyListener(new KeyVerifier(jClinician, ","));
		}
		return jClinician;
	}

	/**
	 * Tests for the same file that `saveValues()` would write for the current name.
	 */
	public boolean nameExists() {
		File fil = new File(mWorkingDir, getNameString() + EXT);
		return fil.exists();
	}

	protected JPanel getJNamePanel() {
		if (jNamePanel == null) {
			jNamePanel = new JPanel();
			jNamePanel.setLayout(new GridBagLayout());

			GridBagConstraints gbc = new GridBagConstraints();

			gbc.fill = GridBagConstraints.HORIZONTAL;
			// With a relative `gridx`, each add goes into the next column, so the text fields form
			// row 0 and their captions form row 1.
			gbc.gridx = GridBagConstraints.RELATIVE;
			gbc.insets = new Insets(0, 5, 0, 0);
			gbc.weightx = .45;
			gbc.gridy = 0;
			jFirstName = new JTextField();
			jNamePanel.add(jFirstName, gbc);
			jLastName = new JTextField();
			jNamePanel.add(jLastName, gbc);
			gbc.gridy = 1;
			jNamePanel.add(new JLabel("First"), gbc);
			jNamePanel.add(new JLabel("Last"), gbc);
			gbc.weightx = .1;
			jNamePanel.add(new JLabel("Client#"), gbc);
			gbc.gridy = 0;
			jClientNum = new JTextField();
			jNamePanel.add(jClientNum, gbc);

			// All three name fields block the same set, which covers every character
			// `getNameString` replaces plus the colon.
			jFirstName.addKeyListener(new KeyVerifier(jNamePanel, ".,:|/\\\"*?<>"));
			jLastName.addKeyListener(new KeyVerifier(jNamePanel, ".,:|/\\\"*?<>"));
			jClientNum.addKeyListener(new KeyVerifier(jNamePanel, ".,:|/\\\"*?<>"));

		}
		return jNamePanel;
	}

	public boolean isNewClient() {
		return mNewClient;
	}

	/**
	 * In new-client mode `jFirstName` exists only after `getJNamePanel` has run, which
	 * `initialize` does.
	 */
	public void setFocusToName() {
		if (isNewClient()) {
			jFirstName.requestFocus();
		} else {
			getJName().requestFocus();
		}
	}

	/**
	 * `getJName` fills the combo from the `.def` files in the working folder, with the extension
	 * cut off, and starts with no selection so that picking a client fires the listener.
	 */
	JComboBox getJName() {
		if (jName == null) {
			File[] files = mWorkingDir.listFiles(new FileFilter() {
				public boolean accept(File file) {
					if (file.getName().toLowerCase().endsWith(EXT)) {
						return true;
					}
					return false;
				}
			});
			// `listFiles` returns null for a missing or unreadable folder; the empty array then
			// gives an empty list.
			if (files == null) {
				files = new File[0];
			}
			String[] names = new String[files.length];
			for (int i = 0; i < names.length; i++) {
				String s = files[i].getName();
				// The cut is at the first ".def" in the lowercased name, so "Ann.DEF" gives "Ann".
				s = s.substring(0, s.toLowerCase().indexOf(EXT));
				names[i] = s;
			}
			jName = new JComboBox(names);
			jName.setEditable(false);
			jName.setSelectedItem(null);
			jName.setName("Name");
			jName.setPreferredSize(new Dimension(300, 20));

			jName.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent event) {
					// Only SELECTED events are handled, so the DESELECTED event that comes with
					// each change is ignored.
					if (event.getStateChange() != ItemEvent.SELECTED) {
						return;
					}
					// A non-negative index means a listed client, whose settings are then loaded
					// from its file.
					if (jName.getSelectedIndex() >= 0) {
						try {
							loadValues();
							repaint();
						} catch (Exception e) {
							JOptionPane.showMessageDialog(KTHParamPane.this, "Corrupt or missing param file\n"
									+ e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
							e.printStackTrace();
						}

					} else if (getNameString() != null) {
						// `OK_OPTION` and `YES_OPTION` are both 0 in Swing, so pressing OK goes on
						// to create the client.
						if (JOptionPane.showConfirmDialog(KTHParamPane.this, "Create new client '"
								+ jName.getSelectedItem() + "'?", "Continue?", JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
							// Cancelling clears the selection and returns focus to the combo.
							jName.setSelectedItem(null);
							jName.requestFocus();
							repaint();
						} else {
							try {
								// A new client starts from the defaults, and its file is written
								// at once.
								setDefaultValues();
								saveValues();
								repaint();
							} catch (Exception e) {
								JOptionPane.showMessageDialog(KTHParamPane.this, "Could not create client file"
										+ "\n" + e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
								e.printStackTrace();
							}
						}
					}
				}
			});

		}
		return jName;
	}

	/**
	 * mDefaultTextFile, named with ".txt", gives the folder the story list is read from. Without
	 * it the list is empty.
	 */
	JComboBox getJTextFileList() {
		if (jTextFileList == null) {
			jTextFileList = new JComboBox();
			populateTextFileList();
			jTextFileList.setEditable(false);
			// The default story is preselected only if its file exists; otherwise the list starts
			// with nothing selected.
			if (mDefaultTextFile != null && mDefaultTextFile.exists()) {
				String s = mDefaultTextFile.getName();
				s = s.substring(0, s.toLowerCase().indexOf(".txt"));
				jTextFileList.setSelectedItem(s);
			} else {
				jTextFileList.setSelectedItem(null);
			}
			jTextFileList.setName("TextFile");
			jTextFileList.setPreferredSize(new Dimension(300, 20));

			jTextFileList.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent event) {
					if (event.getStateChange() != ItemEvent.SELECTED) {
						return;
					}
					// The story file is rebuilt from the default story's folder, the selected name
					// and ".txt". The first line goes back to 1 because a line number refers to
					// the previous story.
					File f = new File(mDefaultTextFile.getParentFile(), jTextFileList.getSelectedItem() + ".txt");
					setTextFile(f);
					jFirstLine.setText("1");
				}
			});
		}
		return jTextFileList;
	}

	/**
	 * `populateTextFileList` replaces the whole model, which drops the current selection; callers
	 * reselect afterwards. `jTextFileList` must already exist when it is called.
	 */
	private void populateTextFileList() {
		File[] files = mDefaultTextFile == null ? null : mDefaultTextFile.getParentFile().listFiles(new FileFilter() {
			public boolean accept(File file) {
				if (file.getName().toLowerCase().endsWith(".txt")) {
					return true;
				}
				return false;
			}
		});
		if (files == null) {
			files = new File[0];
		}
		String[] names = new String[files.length];
		for (int i = 0; i < names.length; i++) {
			String s = files[i].getName();
			s = s.substring(0, s.toLowerCase().indexOf(".txt"));
			names[i] = s;
		}
		jTextFileList.setModel(new DefaultComboBoxModel(names));
	}

	JTextField getJAid() {
		if (jAid == null) {
			jAid = new JTextField();
		}
		return jAid;
	}

	/**
	 * `getAidString` builds a one-line summary. For example, left "Hearing Aid" with info "loaner"
	 * and right "None" with blank info give "L: Hearing Aid (loaner); R: None " with a trailing
	 * space. Info text is wrapped in parentheses untrimmed.
	 */
	public String getAidString() {
		String lai = getJLeftAidInfo().getText();
		if (lai.trim().length() > 0) {
			lai = "(" + lai + ")";
		}
		String rai = getJRightAidInfo().getText();
		if (rai.trim().length() > 0) {
			rai = "(" + rai + ")";
		}
		return "L: " + getJLeftAid().getSelectedItem() + " " + lai + "; " + "R: " + getJRightAid().getSelectedItem()
				+ " " + rai;
	}

	JComboBox createAidList() {
		String[] ops = { "Hearing Aid", "Cochlear Implant", "None" };
		JComboBox b = new JComboBox(ops);
		// Index 2 is "None"; `setDefaultValues` relies on that position.
		b.setSelectedIndex(2);
		b.setEditable(false);
		return b;
	}

	JComboBox getJLeftAid() {
		if (jLeftAid == null) {
			jLeftAid = createAidList();
		}
		return jLeftAid;
	}

	JComboBox getJRightAid() {
		if (jRightAid == null) {
			jRightAid = createAidList();
		}
		return jRightAid;
	}

	JTextField getJLeftAidInfo() {
		if (jLeftAidInfo == null) {
			jLeftAidInfo = new JTextField();
			jLeftAidInfo.addKeyListener(new KeyVerifier(jLeftAidInfo, ","));
		}
		return jLeftAidInfo;
	}

	JTextField getJRightAidInfo() {
		if (jRightAidInfo == null) {
			jRightAidInfo = new JTextField();
			jRightAidInfo.addKeyListener(new KeyVerifier(jRightAidInfo, ","));
		}
		return jRightAidInfo;
	}

	/**
	 * The browse button copies each chosen `.txt` file into the story folder. A failed copy is
	 * reported and the loop moves on to the next file, then the list is rebuilt and the current
	 * story reselected.
	 */
	protected JButton getJTextFileBut() {
		if (jTextFileBut == null) {
			jTextFileBut = new JButton();
			jTextFileBut.setText("Browse for New Stories");
			jTextFileBut.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					JFileChooser fc = new JFileChooser();
					fc.setMultiSelectionEnabled(true);
					fc.setFileFilter(new javax.swing.filechooser.FileFilter() {

						public String getDescription() {
							return "Text Files";
						}

						public boolean accept(File file) {
							// Directories are accepted so the user can move through folders in the
							// chooser.
							if (!file.getName().toLowerCase().endsWith(".txt") && !file.isDirectory()) {
								return false;
							}
							return true;
						}
					});
					if (fc.showOpenDialog(KTHParamPane.this) == JFileChooser.APPROVE_OPTION) {
						File[] files = fc.getSelectedFiles();
						File dir = mDefaultTextFile.getParentFile();
						for (int i = 0; i < files.length; i++) {
							try {
								com.alteren.util.FileUtils.copyFile(files[i], new File(dir, files[i].getName()));
							} catch (IOException e) {
								JOptionPane.showMessageDialog(KTHParamPane.this, "Could not copy file \""
										+ files[i].getPath() + "\"\n" + e.toString(), "Error",
										JOptionPane.ERROR_MESSAGE);
								e.printStackTrace();
							}
						}
						populateTextFileList();
						// The rebuilt model loses the selection, so the saved story is selected
						// again by its base name.
						if (mTextFile != null && mTextFile.exists()) {
							String s = mTextFile.getName();
							s = s.substring(0, s.toLowerCase().indexOf(".txt"));
							getJTextFileList().setSelectedItem(s);
						}
					}
				}
			});
		}
		return jTextFileBut;
	}

	JTextField getJDuration() {
		if (jDuration == null) {
			jDuration = new JTextField();
			jDuration.setText("5");
			jDuration.setPreferredSize(new Dimension(40, 20));
			jDuration.setHorizontalAlignment(JTextField.CENTER);
		}
		return jDuration;
	}

	JTextField getJRepetitions() {
		if (jRepetitions == null) {
			jRepetitions = new JTextField();
			jRepetitions.setPreferredSize(new Dimension(40, 20));
			jRepetitions.setText("2");
			jRepetitions.setHorizontalAlignment(JTextField.CENTER);
		}
		return jRepetitions;
	}

	/**
	 * Resolves the name to `<name>.def` in the working folder.
	 */
	public boolean loadValues(String name) throws IOException, ClassNotFoundException {
		return loadValues(new File(mWorkingDir, name + EXT));
	}

	public void saveValues() throws IOException {
		if (getNameString() != null) {
			saveValues(getNameString());
		} else {
			throw new IOException("No name specified");
		}
	}

	public boolean loadValues() throws IOException, ClassNotFoundException {
		if (getNameString() != null) {
			return loadValues(getNameString());
		} else {
			throw new IOException("No name specified");
		}
	}

	public void saveValues(String name) throws IOException {
		saveValues(new File(mWorkingDir, name + EXT));
	}

	/**
	 * Reads in the exact order `saveValues(File)` writes: five objects (clinician, left aid, right
	 * aid, left info, right info), the story `File`, then the ints for repetitions, duration,
	 * first line and presentation index.
	 */
	public boolean loadValues(File f) throws IOException, ClassNotFoundException {
		FileInputStream fin = new FileInputStream(f);
		try {
			ObjectInputStream in = new ObjectInputStream(fin);
			jClinician.setText((String) in.readObject());
			jLeftAid.setSelectedItem(in.readObject());
			jRightAid.setSelectedItem(in.readObject());
			jLeftAidInfo.setText((String) in.readObject());
			jRightAidInfo.setText((String) in.readObject());

			// The story is restored as a `File` object, and the list selects it by base name only.
			mTextFile = (File) in.readObject();
			String s = mTextFile.getName();
			s = s.substring(0, s.toLowerCase().indexOf(".txt"));
			jTextFileList.setSelectedItem(s);
			jRepetitions.setText(String.valueOf(in.readInt()));
			jDuration.setText(String.valueOf(in.readInt()));
			int fl = in.readInt();
			// A stored first line below 1 is raised to 1, as it also is when saving.
			if (fl < 1) {
				fl = 1;
			}
			jFirstLine.setText(String.valueOf(fl));
			// The client name is the file name up to its first period; for example,
			// "Ann_Lee-[7].def" gives "Ann_Lee-[7]".
			jName.setSelectedItem(f.getName().substring(0, f.getName().indexOf(".")));
			// The presentation index is read last to match the write order.
			getJPres().setSelectedIndex(in.readInt());
		} finally {
			// The stream is closed even when a read fails; fields already set before the failure
			// keep their new values.
			fin.close();
		}
		return true;
	}

	/**
	 * `setDefaultValues` resets the form to the values a new client starts with; `mTextFile` is
	 * reset to the default story even when that is null.
	 */
	public void setDefaultValues() {
		getJLeftAid().setSelectedIndex(2);
		getJRightAid().setSelectedIndex(2);
		getJLeftAidInfo().setText("");
		getJRightAidInfo().setText("");
		setTextFile(mDefaultTextFile);
		String s = null;
		if (mDefaultTextFile != null) {
			s = mDefaultTextFile.getName();
			s = s.substring(0, s.toLowerCase().indexOf(".txt"));
		}
		// A null name clears the list selection.
		getJTextFileList().setSelectedItem(s);
		jRepetitions.setText("2");
		jDuration.setText("5");
		jFirstLine.setText("1");
		getJPres().setSelectedIndex(0);

	}

	/**
	 * Writes the client file in the order loadValues(File) reads it. Only the direct parent folder
	 * is created, not missing ancestors. The numbers are read before the file is opened, so a field
	 * that is not a number leaves the old file as it was.
	 */
	public void saveValues(File f) throws IOException {
		if (!f.getParentFile().exists() && !f.getParentFile().mkdir()) {
			throw new IOException("Could not create client settings directory");
		}

		int reps = Integer.parseInt(jRepetitions.getText());
		int dur = Integer.parseInt(jDuration.getText());
		int fl = Integer.parseInt(jFirstLine.getText());
		// Opening the stream truncates any existing file, so every value has to be written again
		// below.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
		try {
			out.writeObject(jClinician.getText());
			out.writeObject(jLeftAid.getSelectedItem());
			out.writeObject(jRightAid.getSelectedItem());
			out.writeObject(jLeftAidInfo.getText());
			out.writeObject(jRightAidInfo.getText());
			// The story `File` object itself is serialized, not just its name.
			out.writeObject(getTextFile());

			out.writeInt(reps);
			out.writeInt(dur);
			if (fl < 1) {
				fl = 1;
			}
			out.writeInt(fl);
			out.writeInt(getJPres().getSelectedIndex());
			out.close();
		} catch (IOException e) {
			out.close();
			throw e;
		}
	}

	private void chooseTextFile() {
	}

	/**
	 * Shows the panel alone in a frame in new-client mode, with the working folder and default
	 * story given as fixed paths.
	 */
	public static void main(String[] args) throws Exception {
		JFrame f = new JFrame();
		KTHParamPane p = new KTHParamPane(null, new File("c:/"), new File("c:/def.txt"), true);
		f.setContentPane(p);
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
			}
		});
		f.pack();
		f.setVisible(true);
	}

	public File getWorkingDir() {
		return mWorkingDir;
	}

	/**
	 * Packing the owning window lets it resize to fit the content after loads or new-client
	 * creation, which call this method.
	 */
	public void repaint() {
		if (mFrame != null) {
			mFrame.pack();
		}
		super.repaint();
	}

	public File getTextFile() {
		return mTextFile;
	}

	/**
	 * `setTextFile` only changes the saved story file and leaves the list selection as it is.
	 */
	public void setTextFile(File textFile) {
		this.mTextFile = textFile;
	}

}
