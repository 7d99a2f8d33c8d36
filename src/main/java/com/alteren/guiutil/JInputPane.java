/*
 * Builds a two-column Swing form of named input fields, shows it in a modal OK/Cancel dialog, and
 * reads the entered values back by name. Each Item subclass holds a value object and one
 * component: refreshComponent copies the value into the component, and update copies the component
 * state back into the value. addItem stores the item in a name-sorted map and lays out its label
 * and component on the next GridBag row. The dialog's OK action runs updateItems before it closes,
 * and a ValidateException from any item asks the user whether to accept the input anyway.
 * writeData and readData stream name/value pairs in that same sorted order, so a file can only be
 * read back into a pane that has the same item names.
 */
package com.alteren.guiutil;

import com.alteren.util.FileUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The panel itself is the form, so every row added by the add methods lands directly on it.
 */
public class JInputPane extends JPanel implements Serializable {
	static final long serialVersionUID = 20051227002L;

	/**
	 * Positions taken by addLabel, and column values taken by addComponent.
	 */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int CENTER = 2;

	/**
	 * Maps each item name to its Item; TreeMap keeps natural String order, which fixes the order
	 * used by updateItems, writeData and readData.
	 */
	protected TreeMap mData = new TreeMap();
	protected JPanel mInputPane = new JPanel();
	protected JPanel mButtonPane = new JPanel();
	/**
	 * Next free GridBag row; each add method that places something takes this row and then
	 * increments it.
	 */
	protected int mLastRow = 0;
	protected File mWorkingFolder = null;
	protected String mOKButtonText = "OK";
	protected String mCancelButtonText = "Cancel";
	/**
	 * Font from setFonts, applied to components added later and to the dialog buttons.
	 */
	protected Font mFont = null;
	/**
	 * Result of the last dialog: true once OK is pressed, false after Cancel, Escape, or a fresh
	 * getDialog call.
	 */
	protected boolean mOK = false;
	/**
	 * Escape listener from the most recent getDialog call, kept so the next call can remove it
	 * from the children before adding its own.
	 */
	protected transient KeyListener mEscapeListener = null;

	public boolean isOK() {
		return mOK;
	}

	/**
	 * Carries the item whose update failed, so the OK handler can name that field in its prompt.
	 */
	public static class ValidateException extends Exception {
		protected Item mItem = null;

		public ValidateException(Item item, String msg) {
			super(msg);
			mItem = item;
		}

		public String getItemName() {
			return mItem.getName();
		}
	}

	/**
	 * Field holding a File; the read-only text field opens a file chooser on click, and the value
	 * is taken from the chooser's selection.
	 */
	public static class FileItem extends Item implements Serializable {
		static final long serialVersionUID = 20051227002L;

		protected boolean mShowFullPath = false;
		protected JFileChooser mChooser = new JFileChooser();

		protected class MM extends MouseAdapter implements Serializable {
			static final long serialVersionUID = 20051227002L;

			/**
			 * When the chooser is not approved, the earlier selection is restored, so that update,
			 * which reads the chooser, keeps the file chosen before the dialog opened.
			 */
			public void mouseClicked(MouseEvent event) {
				File oldFile = mChooser.getSelectedFile();
				if (mChooser.showDialog(getComponent(), "Select") == JFileChooser.APPROVE_OPTION) {
					((JTextField) getComponent()).setText(getFieldText(mChooser.getSelectedFile()));
				} else {
					mChooser.setSelectedFile(oldFile);
				}
			}
		}

		protected MouseAdapter mMouseAdapter = new MM();

		public FileItem(String name, File f, int wid) {
			super(name, f, wid);
			mChooser.setDialogTitle("Select File");
			mChooser.setMultiSelectionEnabled(false);
		}

		public JFileChooser getChooser() {
			return mChooser;
		}

		/**
		 * Display text: a file at /tmp/a.txt shows as "a.txt", or as "/tmp/a.txt" when the full
		 * path is shown.
		 */
		protected String getFieldText(File f) {
			if (f == null)
				return "<click to select file>";
			if (mShowFullPath)
				return f.getPath();
			else
				return f.getName();
		}

		protected void refreshComponent() {
			File f = fileValue();
			((JTextField) getComponent()).setText(getFieldText(f));
			// With no file, the chooser has no selection and opens in the program directory.
			if (f == null) {
				mChooser.setSelectedFile(null);
				mChooser.setCurrentDirectory(FileUtils.getProgramDir());
			} else {
				mChooser.setSelectedFile(fileValue());
			}
		}

		/**
		 * The field cannot be typed in, so the chooser is the only way to change the file.
		 */
		protected JComponent createComponent() {
			JTextField f = new JTextField();
			f.setEditable(false);
			f.setBackground(Color.WHITE);
			f.addMouseListener(mMouseAdapter);
			return f;
		}

		public File fileValue() {
			if (getObject() == null)
				return null;
			else
				return (File) getObject();
		}

		/**
		 * Reads the chooser, not the text field; setObject reaches the chooser through
		 * refreshComponent, so both routes stay in step.
		 */
		public void update() throws ValidateException {
			mObject = mChooser.getSelectedFile();
		}

		public boolean isShowFullPath() {
			return mShowFullPath;
		}

		/**
		 * Redraws the field text at once, so the item must already have a component, that is, it
		 * must have been added to a pane.
		 */
		public void setShowFullPath(boolean showFullPath) {
			mShowFullPath = showFullPath;
			((JTextField) getComponent()).setText(getFieldText(fileValue()));
		}
	}

	/**
	 * Field holding a Color, shown as the text field's background; clicking opens a color dialog.
	 */
	public static class ColorItem extends Item implements Serializable {
		static final long serialVersionUID = 20051227002L;

		protected JColorChooser mChooser = new JColorChooser();

		protected class MM extends MouseAdapter implements Serializable {
			static final long serialVersionUID = 20051227002L;

			public void mouseClicked(MouseEvent event) {
				Color oldColor = mChooser.getColor();

				Color newColor = JColorChooser.showDialog(getComponent(), "Select", oldColor);
				// A null result means the dialog was cancelled
				if (newColor != null) {
					((JTextField) getComponent()).setBackground(newColor);
					mChooser.setColor(newColor);
				}
			}
		}

		protected MouseAdapter mMouseAdapter = new MM();

		public ColorItem(String name, Color c, int wid) {
			super(name, c, wid);
		}

		protected JComponent createComponent() {
			JTextField f = new JTextField();
			f.setText("");
			f.setEditable(false);
			f.addMouseListener(mMouseAdapter);
			return f;
		}

		/**
		 * Sets the field background and the chooser together, as the click handler does, so update
		 * can read either one.
		 */
		protected void refreshComponent() {
			Color c = (Color) getObject();
			((JTextField) getComponent()).setBackground(c);
			mChooser.setColor(c);
		}

		public Color colorValue() {
			return (Color) getObject();
		}

		/**
		 * Reads the color back from the field background.
		 */
		public void update() throws ValidateException {
			mObject = ((JTextField) getComponent()).getBackground();
		}
	}

	/**
	 * Radio-button choice whose value is the Integer index of the selected button; as a
	 * NumberItem, its numeric getters return that index.
	 */
	public static class ToggleItem extends NumberItem implements Serializable {
		static final long serialVersionUID = 20051227002L;

		protected JRadioButton[] mButtons = null;
		protected int mOrientation = javax.swing.BoxLayout.X_AXIS;

		/**
		 * The initial index must be a valid button index: with values {"A","B","C"}, 1 selects "B"
		 * and 3 throws. An empty array always throws.
		 */
		public ToggleItem(String name, String[] values, int ival) {
			super(name, ival);
			if (ival < 0 || ival >= values.length)
				throw new IllegalArgumentException("Value out of range");
			mButtons = new JRadioButton[values.length];
			for (int i = 0; i < values.length; i++) {
				mButtons[i] = new JRadioButton(values[i]);
			}
		}

		/**
		 * The ButtonGroup keeps at most one button selected; mOrientation X_AXIS lays the buttons
		 * out in a row.
		 */
		protected JComponent createComponent() {
			JPanel p = new JPanel();
			p.setLayout(new javax.swing.BoxLayout(p, mOrientation));
			ButtonGroup group = new ButtonGroup();
			for (int i = 0; i < mButtons.length; i++) {
				p.add(mButtons[i]);
				group.add(mButtons[i]);
			}

			return p;
		}

		protected void refreshComponent() {
			mButtons[intValue()].setSelected(true);
		}

		/**
		 * Stores the first selected index; if no button is selected, the previous value is kept.
		 */
		public void update() throws ValidateException {
			for (int i = 0; i < mButtons.length; i++) {
				if (mButtons[i].isSelected()) {
					mObject = new Integer(i);
					break;
				}
			}
		}

		/**
		 * Returns the label of the selected button, for example "B" for index 1, rather than the
		 * number.
		 */
		public String stringValue() {
			return mButtons[intValue()].getText();
		}
	}

	public static class BooleanItem extends Item implements Serializable {
		static final long serialVersionUID = 20051227002L;

		/**
		 * The checkbox shows the name as its own text, so addItem adds no separate label; width 0
		 * means sizeComponent never widens it.
		 */
		public BooleanItem(String name, boolean obj) {
			super(name, new Boolean(obj), 0);
			setPaintsOwnLabel(true);
		}

		protected JComponent createComponent() {
			JCheckBox box = new JCheckBox();
			box.setText(getName());
			return box;
		}

		protected void refreshComponent() {
			((JCheckBox) getComponent()).setSelected(booleanValue());
		}

		public boolean booleanValue() {
			return ((Boolean) mObject).booleanValue();
		}

		/**
		 * The numeric getters map true to 1 and false to 0.
		 */
		public double doubleValue() {
			return booleanValue() ? 1 : 0;
		}

		public File fileValue() {
			return null;
		}

		public float floatValue() {
			return booleanValue() ? 1 : 0;
		}

		public int intValue() {
			return booleanValue() ? 1 : 0;
		}

		public long longValue() {
			return booleanValue() ? 1 : 0;
		}

		public void update() throws ValidateException {
			mObject = new Boolean(((JCheckBox) getComponent()).isSelected());
		}
	}

	/**
	 * Slider that maps the range mMin..mMax onto integer positions 0..mSteps and keeps the Number
	 * subclass of the initial value.
	 */
	public static class NumberSlider extends NumberItem implements Serializable {
		static final long serialVersionUID = 20051227002L;

		protected float mMin = Float.NaN;
		protected float mMax = Float.NaN;
		protected boolean mDiscrete = false;
		/**
		 * Positions for a continuous slider; the default 1000 gives a resolution of (max - min) /
		 * 1000.
		 */
		protected int mSteps = 1000;
		protected JSlider mSlider = null;
		protected JLabel mValLabel = null;

		/**
		 * The position count comes from the step size: min 0, max 10 and step 0.5 give round(20) =
		 * 20 positions, and ticks snap to each one.
		 */
		public NumberSlider(String name, Number val, float min, float max, float step) {
			super(name, val);
			mMin = min;
			mMax = max;
			mDiscrete = true;
			mSteps = Math.round((max - min) / step);
			setSpansColumns(true);
			setPaintsOwnLabel(true);
		}

		public NumberSlider(String name, Number val, float min, float max) {
			super(name, val);
			mMin = min;
			mMax = max;
			setSpansColumns(true);
			setPaintsOwnLabel(true);
		}

		/**
		 * With no value given, the slider starts at the midpoint as a Float: min 0 and max 10 give
		 * 5.0f.
		 */
		public NumberSlider(String name, float min, float max, float step) {
			super(name, min + (max - min) / 2);
			mMin = min;
			mMax = max;
			mDiscrete = true;
			mSteps = Math.round((max - min) / step);
			setSpansColumns(true);
			setPaintsOwnLabel(true);
		}

		public NumberSlider(String name, float min, float max) {
			super(name, min + (max - min) / 2);
			mMin = min;
			mMax = max;
			setSpansColumns(true);
			setPaintsOwnLabel(true);
		}

		/**
		 * Linear map from a position to a value: with min 0, max 10 and 20 steps, position 7 gives
		 * 0 + 0.35 * 10 = 3.5.
		 */
		protected double stepToValue(int step) {
			double ratio = (double) step / (double) mSteps;
			return mMin + ratio * (mMax - mMin);
		}

		/**
		 * Inverse of stepToValue, rounded to the nearest position: 3.6 gives ratio 0.36, then 7.2,
		 * then position 7.
		 */
		protected int valueToStep(double val) {
			double ratio = (val - mMin) / (mMax - mMin);
			return Math.round((float) ratio * mSteps);
		}

		/**
		 * Labels appear only at the two ends and show min and max; the change listener keeps the
		 * value label current while the slider is dragged.
		 */
		protected JComponent createComponent() {
			JSlider slider = new JSlider(0, mSteps);
			slider.setSnapToTicks(mDiscrete);
			slider.setPaintTicks(false);
			if (mDiscrete)
				slider.setMinorTickSpacing(1);
			Hashtable labels = new Hashtable();
			JLabel lbl0 = new JLabel(String.valueOf(mMin));
			JLabel lbl1 = new JLabel(String.valueOf(mMax));
			labels.put(new Integer(0), lbl0);
			labels.put(new Integer(mSteps), lbl1);
			slider.setLabelTable(labels);
			slider.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent event) {
						updateValueLabel();
					}
			});
			mSlider = slider;
			mValLabel = new JLabel();
			// Stores the font without applying it to the panel itself
			JPanel b = new JPanel() {
				Font font;

				public void setFont(Font font) {
					this.font = font;
				}

				public Font getFont() {
					return font;
				}
			};
			b.setLayout(new BoxLayout(b, BoxLayout.Y_AXIS));
			b.add(mSlider);
			mSlider.setAlignmentX(0.5f);
			mValLabel.setAlignmentX(0.5f);
			mValLabel.setHorizontalAlignment(SwingConstants.CENTER);
			b.add(mValLabel);
			b.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), getName()));
			// Runs before addItem calls setComponent, so this only stores the width and the sizing
			// happens afterwards. A discrete slider with 20 steps asks for 30 characters.
			if (mDiscrete)
				setCharWidth(1 * mSteps + 10);
			else
				setCharWidth(30);
			return b;
		}

		protected void refreshComponent() {
			mSlider.setValue(valueToStep(doubleValue()));
			updateValueLabel();
		}

		/**
		 * Converts the position back to the value's own type; Integer and Long round, so 3.5
		 * becomes 4. Any other Number type keeps its value.
		 */
		public void update() {
			double dval = stepToValue(mSlider.getValue());
			if (mObject instanceof Integer) {
				mObject = new Integer(Math.round((float) dval));
			} else if (mObject instanceof Long) {
				mObject = new Long(Math.round(dval));
			} else if (mObject instanceof Float) {
				mObject = new Float((float) dval);
			} else if (mObject instanceof Double) {
				mObject = new Double(dval);
			}
		}

		/**
		 * Shows up to three decimals: 3.14159 appears as "3.142" and 5.0 as "5".
		 */
		final void updateValueLabel() {
			double val = stepToValue(mSlider.getValue());
			DecimalFormat fmt = new DecimalFormat("#.###");
			mValLabel.setText(fmt.format(val));
		}
	}

	/**
	 * Text-field number; the Number subclass chosen at construction decides how update parses the
	 * text.
	 */
	public static class NumberItem extends Item implements Serializable {
		static final long serialVersionUID = 20051227002L;
		public static final int DEFAULT_WIDTH = 50;

		public NumberItem(String name, Number obj) {
			super(name, obj, DEFAULT_WIDTH);
		}

		public NumberItem(String name, int obj) {
			super(name, new Integer(obj), DEFAULT_WIDTH);
		}

		public NumberItem(String name, long obj) {
			super(name, new Long(obj), DEFAULT_WIDTH);
		}

		public NumberItem(String name, float obj) {
			super(name, new Float(obj), DEFAULT_WIDTH);
		}

		public NumberItem(String name, double obj) {
			super(name, new Double(obj), DEFAULT_WIDTH);
		}

		public int intValue() {
			return ((Number) mObject).intValue();
		}

		public long longValue() {
			return ((Number) mObject).longValue();
		}

		public float floatValue() {
			return ((Number) mObject).floatValue();
		}

		public double doubleValue() {
			return ((Number) mObject).doubleValue();
		}

		/**
		 * Any nonzero value counts as true, and so does NaN, since NaN == 0.0 is false.
		 */
		public boolean booleanValue() {
			if (doubleValue() == 0.0)
				return false;
			else
				return true;
		}

		public File fileValue() {
			return null;
		}

		protected JComponent createComponent() {
			return new JTextField(getObject().toString());
		}

		protected void refreshComponent() {
			((JTextField) getComponent()).setText(getObject().toString());
		}

		/**
		 * Parses by the current type, so typing "3.5" into an Integer item fails and the old value
		 * stays. Number types other than the four listed keep their value.
		 */
		public void update() throws ValidateException {
			String text = ((JTextField) getComponent()).getText();
			try {
				if (mObject instanceof Integer) {
					mObject = new Integer(text);
				} else if (mObject instanceof Long) {
					mObject = new Long(text);
				} else if (mObject instanceof Float) {
					mObject = new Float(text);
				} else if (mObject instanceof Double) {
					mObject = new Double(text);
				}
			} catch (NumberFormatException e) {
				throw new ValidateException(this, "Must be a number");
			}
		}
	}

	public static class StringItem extends Item implements Serializable {
		static final long serialVersionUID = 20051227002L;

		public StringItem(String name, String text, int width) {
			super(name, text, width);
		}

		public JComponent createComponent() {
			return new JTextField(stringValue());
		}

		public void refreshComponent() {
			((JTextField) getComponent()).setText(stringValue());
		}

		public void update() throws ValidateException {
			mObject = ((JTextField) getComponent()).getText();
		}
	}

	/**
	 * Read-only label; update does nothing, so its value changes only through setObject.
	 */
	public static class InfoItem extends Item {
		public InfoItem(String name, Object o, int wid) {
			super(name, o, wid);
		}

		protected JComponent createComponent() {
			return new JLabel();
		}

		public void update() throws ValidateException {
		}

		protected void refreshComponent() {
			((JLabel) getComponent()).setText(getObject().toString());
		}
	}

	/**
	 * Base of every field: holds the name, the value object and the component. The pane relies on
	 * three hooks: createComponent once, refreshComponent for value to component, and update for
	 * component to value.
	 */
	public static abstract class Item implements Serializable {
		static final long serialVersionUID = 20051227002L;

		protected String mName = null;
		/**
		 * Private and set only by setComponent; subclasses reach it through getComponent.
		 */
		private JComponent mComponent = null;
		protected Object mObject = null;
		/**
		 * Minimum width measured in "X" characters; 0 or less turns the widening off.
		 */
		protected int mCharWid = 20;
		protected boolean mPaintsOwnLabel = false;
		protected boolean mSpansColumns = false;

		/**
		 * An item that spans both columns always counts as painting its own label, so addItem
		 * never puts a label beside it.
		 */
		public boolean isPaintsOwnLabel() {
			if (isSpansColumns()) return true;
			return mPaintsOwnLabel;
		}

		public boolean isSpansColumns() {
			return mSpansColumns;
		}

		public void setSpansColumns(boolean b) {
			mSpansColumns = b;
		}

		public void setPaintsOwnLabel(boolean b) {
			mPaintsOwnLabel = b;
		}

		public Item(String name, Object obj, int wid) {
			mName = name;
			mObject = obj;
			mCharWid = wid;
		}

		public abstract void update() throws ValidateException;

		protected abstract JComponent createComponent();

		protected abstract void refreshComponent();

		public String getName() {
			return mName;
		}

		public JComponent getComponent() {
			return mComponent;
		}

		public void setCharWidth(int wid) {
			mCharWid = wid;
			sizeComponent();
		}

		public int getCharWidth() {
			return mCharWid;
		}

		public String stringValue() {
			if (mObject == null)
				return "";
			return mObject.toString();
		}

		public Object getObject() {
			return mObject;
		}

		/**
		 * A non-null value must have exactly the class of the current one: a Float passed to an
		 * Integer item throws ClassCastException. This is also how readData rejects a changed
		 * type. The component is refreshed afterwards, so it must already exist.
		 */
		public void setObject(Object o) {
			if (o != null && mObject != null) {
				if (!o.getClass().equals(mObject.getClass()))
					throw new ClassCastException();
			}
			mObject = o;
			refreshComponent();
		}

		/**
		 * These generic getters parse the string form and throw NumberFormatException on text that
		 * is not a number; typed subclasses override them.
		 */
		public int intValue() {
			return Integer.parseInt(stringValue());
		}

		public long longValue() {
			return Long.parseLong(stringValue());
		}

		public float floatValue() {
			return Float.parseFloat(stringValue());
		}

		public double doubleValue() {
			return Double.parseDouble(stringValue());
		}

		/**
		 * Boolean.valueOf gives true only for "true", ignoring case.
		 */
		public boolean booleanValue() {
			return Boolean.valueOf(stringValue()).booleanValue();
		}

		public File fileValue() {
			String s = stringValue();
			if (s == null)
				return null;
			else
				return new File(s);
		}

		/**
		 * Measures the preferred width of a text field that holds chars copies of "X" in the
		 * component's font; the component must be set.
		 */
		public int charsToPixels(int chars) {
			String s = "";
			for (int i = 0; i < chars; i++) {
				s += "X";
			}
			JTextField test = new JTextField(s);
			test.setFont(getComponent().getFont());
			test.validate();
			return test.getPreferredSize().width;
		}

		/**
		 * Only ever widens, never narrows: the preferred width is raised to the measured width
		 * when that is larger.
		 */
		protected void sizeComponent() {
			if (mComponent == null)
				return;
			if (mCharWid > 0) {
				int nw = charsToPixels(mCharWid);
				if (nw > mComponent.getPreferredSize().width) {
					Dimension d = mComponent.getPreferredSize();
					d.width = nw;
					mComponent.setPreferredSize(d);
				}
			}
		}

		/**
		 * The font is applied before refreshing and sizing, so charsToPixels measures with the
		 * final font.
		 */
		protected JComponent setComponent(JComponent c, Font f) {
			if (f != null)
				setFontRecursively(c, f);
			mComponent = c;
			refreshComponent();
			sizeComponent();
			return c;
		}
	}

	public JInputPane() {
		super();
		initialize();
	}

	/**
	 * Points mInputPane at the panel itself and starts the working folder at the program
	 * directory.
	 */
	private void initialize() {
		mInputPane = this;
		mInputPane.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		mInputPane.setLayout(new GridBagLayout());
		setWorkingFolder(FileUtils.getProgramDir());
	}

	/**
	 * Removes every item and component and restarts at row 0, so names used before can be added
	 * again.
	 */
	public void clearItems() {
		mData.clear();
		mInputPane.removeAll();
		mLastRow = 0;
	}

	/**
	 * Each lookup by name returns a default for an unknown name (empty string, 0, false or null)
	 * instead of throwing.
	 */
	public String stringValue(String name) {
		if (!mData.containsKey(name))
			return "";
		return ((Item) mData.get(name)).stringValue();
	}

	public int intValue(String name) {
		if (!mData.containsKey(name))
			return 0;
		return ((Item) mData.get(name)).intValue();
	}

	public long longValue(String name) {
		if (!mData.containsKey(name))
			return 0L;
		return ((Item) mData.get(name)).longValue();
	}

	public float floatValue(String name) {
		if (!mData.containsKey(name))
			return 0f;
		return ((Item) mData.get(name)).floatValue();
	}

	public double doubleValue(String name) {
		if (!mData.containsKey(name))
			return 0d;
		return ((Item) mData.get(name)).doubleValue();
	}

	public boolean booleanValue(String name) {
		if (!mData.containsKey(name))
			return false;
		return ((Item) mData.get(name)).booleanValue();
	}

	public File fileValue(String name) {
		if (!mData.containsKey(name))
			return null;
		return ((Item) mData.get(name)).fileValue();
	}

	public Object objValue(String name) {
		if (!mData.containsKey(name))
			return null;
		return ((Item) mData.get(name)).getObject();
	}

	/**
	 * Updates items in name order. The first failing item throws; items before it keep their new
	 * values and items after it are not updated.
	 */
	public void updateItems() throws ValidateException {
		Iterator iter = mData.keySet().iterator();
		while (iter.hasNext()) {
			Item item = (Item) mData.get(iter.next());
			item.update();
		}
	}

	/**
	 * The dialog is modal, so setVisible blocks until it is disposed; mOK then tells which button
	 * closed it.
	 */
	public boolean showDialog(Frame parent, String title) {
		JDialog d = getDialog(parent, title);
		d.setModal(true);
		d.setVisible(true);
		return isOK();
	}

	/**
	 * Bit flags for getDialog, combined with |: OKOnly | Undecorated is 5.
	 */
	public static int OKOnly = 1;
	public static int NoExitOnOK = 2;
	public static int Undecorated = 4;

	public JDialog getDialog(Frame parent, String title) {
		return getDialog(parent, title, 0, null);
	}

	/**
	 * onOK runs after a successful updateItems and before the dialog closes; with NoExitOnOK the
	 * dialog stays open after OK.
	 */
	public JDialog getDialog(Frame parent, String title,
                             int modes, final Runnable onOK) {
		boolean canCancel = ((modes & OKOnly) == 0);
		final boolean exitOnOk = ((modes & NoExitOnOK) == 0);
		final boolean undecorated = (modes & Undecorated) != 0;

		final JDialog d = new JDialog(parent);
		if (undecorated) d.setUndecorated(true);
		if (!canCancel) d.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		final Action cancelAct = new AbstractAction(getCancelButtonText()) {
			public void actionPerformed(ActionEvent event) {
				d.setName("CANCEL");
				mOK = false;
				d.dispose();
			}
		};
		final Action okAct = new AbstractAction(getOKButtonText()) {
			// mOK becomes true before validation, so the result is OK whenever the user continues
			// past invalid input.
			public void actionPerformed(ActionEvent event) {
				d.setName("OK");
				mOK = true;
				try {
					updateItems();
					if (onOK != null) {
						onOK.run();
					}

					if (exitOnOk) {
						d.dispose();
					}
				} catch (ValidateException e) {
					// Yes closes the dialog with the values updated so far; No leaves it open for
					// correction.
					int rsp = JOptionPane.showConfirmDialog(JInputPane.this,
                            "Invalid input for " + e.getItemName() + "\n" +
                                e.getMessage() + "\n\n" +
                                "Continue anyway?",
                            "Invalid Input",
                            JOptionPane.YES_NO_OPTION);
					if (rsp == JOptionPane.YES_OPTION) {
						d.dispose();
					}
				}
			}
		};
		// Resets the result, so closing the window from its title bar reports false rather than a
		// result from an earlier dialog.
		mOK = false;
		JButton okBut = new JButton(okAct);
		JButton cancelBut = new JButton(cancelAct);

		if (mFont != null) {
			okBut.setFont(mFont);
			cancelBut.setFont(mFont);
		}

		d.setTitle(title);

		// Makes Enter trigger OK.
		d.getRootPane().setDefaultButton(okBut);

		JPanel p = new JPanel();

		if (undecorated) p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEtchedBorder(),
                BorderFactory.createBevelBorder(BevelBorder.RAISED)));

		p.setLayout(new BorderLayout());
		// Adding the pane here takes it out of any earlier container, so it belongs to the most
		// recent dialog.
		p.add(this, BorderLayout.CENTER);

		JPanel bp = new JPanel();

		// Escape runs the cancel action directly, with the dialog as the event source.
		KeyListener kl = new KeyAdapter() {
            @Override
			public void keyPressed(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
					cancelAct.actionPerformed(new ActionEvent(d, ActionEvent.ACTION_FIRST, "ESC"));
				}
			}
		};

		// The Escape listener goes only on direct children of this pane and on the two buttons.
		// Focus inside a nested component, such as a slider panel, does not react to Escape. The
		// listener of an earlier dialog is taken off the children first.
		if (canCancel) {
			for (int i = 0; i < getComponentCount(); i++) {
				Component comp = getComponent(i);
				comp.removeKeyListener(mEscapeListener);
				comp.addKeyListener(kl);
			}
			mEscapeListener = kl;
			okBut.addKeyListener(kl);
			cancelBut.addKeyListener(kl);
		}

		// Glue on both sides centers the buttons; with OKOnly the Cancel button is left out.
		p.add(bp, BorderLayout.SOUTH);
		bp.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		bp.setLayout(new BoxLayout(bp, BoxLayout.X_AXIS));
		bp.add(Box.createHorizontalGlue());
		bp.add(okBut);
		if (canCancel) {
			bp.add(Box.createHorizontalStrut(10));
			bp.add(cancelBut);
		}
		bp.add(Box.createHorizontalGlue());

		d.setContentPane(p);

		// pack sizes the dialog to its preferred sizes; with a null parent, setLocationRelativeTo
		// centers it on the screen.
		d.setModal(true);
		d.pack();
		d.setLocationRelativeTo(parent);

		return d;
	}

	public Item addInfoItem(String name, Object value) {
		return addItem(new InfoItem(name, value, 0));
	}

	public Item addItem(String name) {
		// A name alone gives an empty string field 20 characters wide; the name/value form uses
		// width 0, so no widening.
		return addItem(new StringItem(name, "", 20));
	}

	public Item addItem(String name, String value) {
		return addItem(new StringItem(name, value, 0));
	}

	public Item addItem(String name, String value, int wid) {
		return addItem(new StringItem(name, value, wid));
	}

	public Item addItem(String name, int width) {
		return addItem(new StringItem(name, "", width));
	}

	/**
	 * The typed add methods cast the result of addItem, which is null when the name already
	 * exists.
	 */
	public NumberItem addInt(String name, int n) {
		return (NumberItem) addItem(new NumberItem(name, n));
	}

	public NumberItem addLong(String name, long n) {
		return (NumberItem) addItem(new NumberItem(name, n));
	}

	public NumberItem addFloat(String name, float n) {
		return (NumberItem) addItem(new NumberItem(name, n));
	}

	public NumberItem addDouble(String name, double n) {
		return (NumberItem) addItem(new NumberItem(name, n));
	}

	public BooleanItem addBoolean(String name, boolean b) {
		return (BooleanItem) addItem(new BooleanItem(name, b));
	}

	public FileItem addFile(String name, File f, int wid) {
		return (FileItem) addItem(new FileItem(name, f, wid));
	}

	/**
	 * With no file given, the field shows the "click to select" text and the chooser opens in the
	 * program directory.
	 */
	public FileItem addFile(String name) {
		return (FileItem) addItem(new FileItem(name, null, 0));
	}

	public FileItem addFile(String name, int wid) {
		return (FileItem) addItem(new FileItem(name, null, wid));
	}

	public FileItem addFile(String name, File f) {
		return (FileItem) addItem(new FileItem(name, f, 0));
	}

	/**
	 * Places a label on its own row: LEFT in column 0, RIGHT in column 1, CENTER across both
	 * columns; any other value goes to column 0.
	 */
	public void addLabel(String text, int pos) {
		JLabel label = new JLabel(text);
		if (mFont != null)
			label.setFont(mFont);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = mLastRow;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.anchor = GridBagConstraints.WEST;

		switch (pos) {
			case LEFT:
				gbc.gridx = 0;
				break;
			case RIGHT:
				gbc.gridx = 1;
				break;
			case CENTER:
				gbc.gridx = 0;
				gbc.gridwidth = 2;
				gbc.anchor = GridBagConstraints.CENTER;
				break;
			default:
				gbc.gridx = 0;
		}

		mInputPane.add(label, gbc);
		mLastRow++;
	}

	/**
	 * A duplicate name adds nothing and returns null, keeping the first item. Otherwise the item
	 * is registered, its component is built and set up (font, value, size), and then placed. Its
	 * label goes in column 0 unless it paints its own, and the component goes in column 1 or
	 * across both columns.
	 */
	public Item addItem(Item item) {
		String name = item.getName();
		if (mData.containsKey(name))
			return null;
		mData.put(name, item);
		JComponent comp = item.createComponent();
		item.setComponent(comp, mFont);
		// An item whose component is null is still registered but takes no row.
		if (comp != null) {
			GridBagConstraints gbc = null;
			if (!item.isPaintsOwnLabel()) {
				JLabel lf = new JLabel(item.getName());
				if (mFont != null)
					lf.setFont(mFont);

				gbc = new GridBagConstraints();
				gbc.gridx = 0;
				gbc.gridy = mLastRow;
				gbc.fill = GridBagConstraints.NONE;
				gbc.weightx = 0;
				gbc.insets = new Insets(2, 2, 2, 2);
				gbc.anchor = GridBagConstraints.WEST;

				add(lf, gbc);
			}

			gbc = new GridBagConstraints();

			if (item.isSpansColumns()) {
				gbc.gridx = 0;
				gbc.gridwidth = 2;
			} else {
				gbc.gridx = 1;
			}

			gbc.gridy = mLastRow;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			gbc.insets = new Insets(2, 2, 2, 2);

			mInputPane.add(comp, gbc);

			mLastRow++;
		}
		return item;
	}

	public Item getItem(String name) {
		if (!mData.containsKey(name))
			return null;
		return (Item) mData.get(name);
	}

	/**
	 * Vertical gap of pix pixels across both columns.
	 */
	public void addSpacer(int pix) {
		addComponent(Box.createVerticalStrut(pix));
	}

	public void addComponent(Component c) {
		addComponent(c, -1);
	}

	/**
	 * Column 0 is LEFT and 1 is RIGHT. A negative value or CENTER (2) spans both columns from
	 * column 0; for example, -1 from addComponent(c) spans both.
	 */
	public void addComponent(Component c, int column) {
		if (mFont != null)
			c.setFont(mFont);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = (column == JInputPane.RIGHT ? 1 : 0);
		gbc.gridwidth = ((column < 0) || (column > 1) ? 2 : 1);
		gbc.gridy = mLastRow;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.insets = new Insets(2, 2, 2, 2);

		mInputPane.add(c, gbc);

		mLastRow++;
	}

	/**
	 * Applies the font to every existing child now; items added later get it through mFont.
	 */
	public void setFonts(Font f) {
		super.setFont(f);
		mFont = f;
		setFontRecursively(this, f);
	}

	/**
	 * Adds the listener to c and to every component below it.
	 */
	public static void addKeyListenerRecursively(Component c, KeyListener l) {
		c.addKeyListener(l);
		if (c instanceof Container) {
			for (int i = 0; i < ((Container) c).getComponentCount(); i++) {
				addKeyListenerRecursively(((Container) c).getComponent(i), l);
			}
		}
	}

	public static void setFontRecursively(Component c, Font f) {
		c.setFont(f);
		if (c instanceof Container) {
			for (int i = 0; i < ((Container) c).getComponentCount(); i++) {
				setFontRecursively(((Container) c).getComponent(i), f);
			}
		}
	}

	/**
	 * Small demonstration: shows a form with one color field.
	 */
	public static void main(String[] args) throws Exception {
		JInputPane p = new JInputPane();
		p.addItem(new ColorItem("color", Color.BLUE, 10));
		p.showDialog(null, "Color");
		p.updateItems();
	}

	public String getCancelButtonText() {
		return mCancelButtonText;
	}

	public void setCancelButtonText(String cancelButtonText) {
		mCancelButtonText = cancelButtonText;
	}

	public String getOKButtonText() {
		return mOKButtonText;
	}

	public void setOKButtonText(String buttonText) {
		mOKButtonText = buttonText;
	}

	public File getWorkingFolder() {
		return mWorkingFolder;
	}

	public void setWorkingFolder(File workingFolder) {
		mWorkingFolder = workingFolder;
	}

	/**
	 * The name must belong to an existing item, since getItem returns null for unknown names.
	 */
	public void setData(String s, Object o) {
		getItem(s).setObject(o);
	}

	/**
	 * Deserializes only classes named in the allowed set or in the java.awt.color package; any
	 * other class name fails with InvalidClassException before it is loaded. The stream is closed
	 * even on failure.
	 */
	public void readData(File f) throws IOException, ClassNotFoundException {
		final Set allowed = getReadableClassNames();
		FileInputStream in = new FileInputStream(f);
		try {
			ObjectInputStream s = new ObjectInputStream(in) {
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!allowed.contains(name) && !name.startsWith("java.awt.color.")) {
						throw new InvalidClassException(name, "Unexpected class in data file");
					}
					return super.resolveClass(desc);
				}
			};
			readData(s);
		} finally {
			in.close();
		}
	}

	/**
	 * Fixed value types plus the class chain of each current value: an Integer value adds
	 * java.lang.Integer, java.lang.Number and java.lang.Object.
	 */
	private Set getReadableClassNames() {
		Set names = new HashSet(Arrays.asList(new String[] {
				"java.lang.String", "java.lang.Number", "java.lang.Integer", "java.lang.Long",
				"java.lang.Float", "java.lang.Double", "java.lang.Boolean", "java.io.File",
				"java.awt.Color", "[F" }));
		Iterator iter = mData.values().iterator();
		while (iter.hasNext()) {
			Object o = ((Item) iter.next()).getObject();
			for (Class c = (o == null) ? null : o.getClass(); c != null; c = c.getSuperclass()) {
				names.add(c.getName());
			}
		}
		return names;
	}

	/**
	 * Reads one name/value pair per item in this pane's sorted key order. A missing or different
	 * name throws IOException, and a value of another class throws ClassCastException in
	 * setObject. Items read before the failure keep their new values, and pairs after the last key
	 * are left unread.
	 */
	public void readData(ObjectInputStream s) throws IOException, ClassNotFoundException {
		java.util.Iterator iter = mData.keySet().iterator();
		while (iter.hasNext()) {
			String k = (String) iter.next();
			Item item = (Item) mData.get(k);
			String k1 = (String) s.readObject();
			if ((k1 == null) || (!k.equals(k1))) {
				throw new IOException("Invalid File Format (JInputPane)");
			}
			Object o = s.readObject();
			item.setObject(o);
		}
	}

	/**
	 * The stream is closed even when writing fails.
	 */
	public void writeData(File f) throws IOException {
		ObjectOutputStream s = new ObjectOutputStream(new FileOutputStream(f));
		try {
			writeData(s);
		} finally {
			s.close();
		}
	}

	/**
	 * Writes each name followed by its value in sorted name order, the order readData expects;
	 * every value must be serializable.
	 */
	public void writeData(ObjectOutputStream s) throws IOException {
		java.util.Iterator iter = mData.keySet().iterator();
		while (iter.hasNext()) {
			String k = (String) iter.next();
			Item item = (Item) mData.get(k);
			s.writeObject(k);
			s.writeObject(item.getObject());
		}
	}
}
