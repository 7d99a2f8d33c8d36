/*
 * Keeps a registry of named actions, each holding a list of Context values (menu or popup name,
 * group-start flag, toggle flag) in its own property map, and builds Swing menus, popups and menu
 * bars from that registry. A build call asks getActions for the actions holding a context equal to
 * the one requested, sorts them by that context's order and then by name, and creates one item per
 * action. Every component made through the create methods is recorded per action, so setEnabled,
 * setSelected and setText can later update all of them together. Mnemonics come from an '&' in an
 * action name or in the menu bar string.
 */
package com.alteren.guiutil;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class ActionSet {
	/**
	 * Returns null for an action that has no components made by this set, so every caller checks
	 * for null before iterating.
	 */
	public Iterator<JComponent> getComponentIterator(Action a) {
		if (mComponentMap.containsKey(a))
			return mComponentMap.get(a).iterator();
		else return null;
	}

	/**
	 * Reaches only components built by this set's create methods, not components bound to the
	 * action elsewhere.
	 */
	public void setEnabled(Action a, boolean enabled) {
		Iterator<JComponent> iter = getComponentIterator(a);
		if (iter != null) while (iter.hasNext())
			iter.next().setEnabled(enabled);
	}

	/**
	 * Only the two check box kinds carry a selection; plain buttons and menu items are skipped.
	 */
	public void setSelected(Action a, boolean selected) {
		Iterator<JComponent> iter = getComponentIterator(a);
		if (iter != null) while (iter.hasNext()) {
			JComponent c = iter.next();
			if (c instanceof JCheckBoxMenuItem)
				((JCheckBoxMenuItem) c).setSelected(selected);
			else if (c instanceof JCheckBox)
				((JCheckBox) c).setSelected(selected);
		}
	}

	/**
	 * JCheckBoxMenuItem is a subclass of JMenuItem, so it must be tested first; otherwise it would
	 * always be relabelled even when all is false.
	 */
	public void setText(Action a, String text, boolean all) {
		Iterator<JComponent> iter = getComponentIterator(a);
		if (iter != null) while (iter.hasNext()) {
			JComponent c = iter.next();
			if (c instanceof JCheckBoxMenuItem) {
				if (all) ((JCheckBoxMenuItem) c).setText(text);
			} else if (c instanceof JCheckBox) {
				if (all) ((JCheckBox) c).setText(text);
			} else if (c instanceof JButton)
				((JButton) c).setText(text);
			else if (c instanceof JMenuItem)
				((JMenuItem) c).setText(text);
		}
	}
	
	/**
	 * Leaves check box labels alone: in testComponentUpdate the button and menu item flip between
	 * "On" and "Off" while both check boxes keep "On".
	 */
	public void setText(Action a, String text) {
		setText(a, text, false);
	}

	/**
	 * The put only matters for a new vector; for an existing action it stores the same vector
	 * again.
	 */
	protected void addComponentToMap(Action a, JComponent c) {
		Vector<JComponent> v = null;
		if (mComponentMap.containsKey(a)) v = mComponentMap.get(a);
		else v = new Vector<JComponent>();
		v.add(c);
		mComponentMap.put(a, v);
	}

	/**
	 * The item is bound to the action, so its label, icon and enabled state follow the action's
	 * properties.
	 */
	public JMenuItem createMenuItem(Action a) {
		JMenuItem i = new JMenuItem(a);
		addComponentToMap(a, i);
		return i;
	}
	
	public JButton createButton(Action a) {
		JButton b = new JButton(a);
		addComponentToMap(a, b);
		return b;
	}
	
	public JCheckBox createCheckBox(Action a) {
		JCheckBox b = new JCheckBox(a);
		addComponentToMap(a, b);
		return b;
	}
	
	public JCheckBoxMenuItem createCheckBoxMenuItem(Action a) {
		JCheckBoxMenuItem b = new JCheckBoxMenuItem(a);
		addComponentToMap(a, b);
		return b;
	}

	public Action getAction(String name) {
		return mMap.get(name);
	}
	
	/**
	 * Returns false when no action is registered under the old name; the stored mnemonic is left
	 * unchanged.
	 */
	public boolean renameAction(String oname, String nname) {
		Action a = getAction(oname);
		if (a == null) return false;
		
		// The shown label and the map key stay in step.
		a.putValue(AbstractAction.NAME, nname);
		mMap.remove(oname);
		mMap.put(nname, a);
		
		return true;
	}

	/**
	 * Drops only the name mapping; the action's recorded components and contexts remain.
	 */
	public boolean removeAction(String name) {
		Action a = getAction(name);
		if (a == null) return false;

		mMap.remove(name);

		return true;
	}

	/**
	 * Contexts are stored as a Vector under ContextKey and the mnemonic under MnemonicKey, both in
	 * the action's own property map.
	 */
	public static abstract class Action extends AbstractAction {
		public Action() {
		}

		public String toString() {
			return (String) this.getValue(AbstractAction.NAME);
		}

		/**
		 * Only the first '&' is removed and the character after it becomes the mnemonic, e.g.
		 * "&goodbye" becomes the name "goodbye" with mnemonic 'g'.
		 */
		private void processNameString() {
			String name = (String) this.getValue(AbstractAction.NAME);
			if (name != null) {
				int ix = name.indexOf("&");
				if (ix >= 0) {
					Character c = new Character(name.charAt(ix + 1));
					String temp = name;
					name = temp.substring(0, ix);
					name += temp.substring(ix + 1);
					this.putValue(AbstractAction.NAME, name);
					this.putValue(MnemonicKey, c);
				}
			}
		}

		/**
		 * Reads the order of the matching context stored on this action, not of the one passed in;
		 * an action without that context sorts as order 0.
		 */
		public int getOrder(Context ctxt) {
			Context sp = getSpecificContext(ctxt);
			if (sp != null) return sp.getOrder();
			else return 0;
		}

		/**
		 * Context equality compares only type and name, so this returns the stored instance, whose
		 * order, group and toggle flags are the ones the build methods use.
		 */
		public Context getSpecificContext(Context ctxt) {
			Vector c = (Vector) this.getValue(ContextKey);
			if (c == null) return null;
			for (int i = 0; i < c.size(); i++)
				if (c.get(i).equals(ctxt))
					return (Context) c.get(i);
			return null;
		}

		/**
		 * The name is stripped here, so the key that add later reads from NAME is already free of
		 * the '&'.
		 */
		public Action(String name, Icon icon) {
			super(name, icon);
			processNameString();
		}

		public Action(String name) {
			this(name, null);
		}

		public void addContext(String c) {
			addContext(c, false);
		}

		/**
		 * When sep is true, a separator is placed before this action's item if the menu already
		 * has items.
		 */
		public void addContext(String c, boolean sep) {
			addContext(new Context(Context.Type.Menu, c, sep, false));
		}

		public void addPopupContext(String n) {
			addContext(new Context(Context.Type.Popup, n, false, false));
		}

		public void addPopupContext(String n, boolean newGroup) {
			addContext(new Context(Context.Type.Popup, n, newGroup, false));
		}

		/**
		 * A context equal by type and name to one already held is ignored, so the flags of the
		 * first one added win.
		 */
		public void addContext(Context ctxt) {
			Vector c = (Vector) this.getValue(ContextKey);
			if (c == null) {
				c = new Vector();
				this.putValue(ContextKey, c);
			}
			if (!c.contains(ctxt)) c.add(ctxt);
		}

		public boolean isInContext(Context ctxt) {
			Vector c = (Vector) this.getValue(ContextKey);
			if (c != null && c.contains(ctxt)) return true;
			else return false;
		}
	};

	/**
	 * The order is the count of equal contexts already held by registered actions: if two actions
	 * already hold Menu "File", the new context gets order 2. Contexts made by Action.addContext
	 * skip this and keep order 0.
	 */
	public Context createContext(Context.Type type, String name, boolean newGroup, boolean toggle) {
		Context c = new Context(type, name, newGroup, toggle);
		Context[] instances = getContextInstances(c);
		c.mOrder = instances.length;
		return c;
	}
	
	public Context createMenuContext(String name, boolean newGroup, boolean toggle) {
		return createContext(Context.Type.Menu, name, newGroup, toggle);
	}
	
	public Context createMenuContext(String name, boolean newGroup) {
		return createMenuContext(name, newGroup, false);
	}

	public Context createMenuContext(String name) {
		return createMenuContext(name, false, false);
	}
	
	public Context createPopupContext(String name, boolean newGroup, boolean toggle) {
		return createContext(Context.Type.Popup, name, newGroup, toggle);
	}
	
	public Context createPopupContext(String name, boolean newGroup) {
		return createPopupContext(name, newGroup, false);
	}
	
	public Context createPopupContext(String name) {
		return createPopupContext(name, false, false);
	}
	
	public void add(Action a) {
		add(a, null);
	}
	
	/**
	 * Throws when the action has no name; an action with the same name replaces the earlier one in
	 * the map.
	 */
	public void add(Action a, Context ctxt) {
		String name = (String) a.getValue(AbstractAction.NAME);
		if (name == null) throw new IllegalArgumentException();
		
		if (ctxt != null) a.addContext(ctxt);
		
		mMap.put(name, a);
	}

	/**
	 * The array follows HashMap iteration order, which is unspecified.
	 */
	public Action[] getActions() {
		Iterator<String> iter = mMap.keySet().iterator();
		Action[] a = new Action[mMap.size()];
		int i = 0;
		while (iter.hasNext()) {
			a[i] = getAction(iter.next());
			i++;
		}
		return a;
	}
	
	/**
	 * With a null context every registered action is returned; Context.equals(null) is false, so
	 * every order is 0 and the actions sort by name alone.
	 */
	public Action[] getActions(final Context c) {
		// Sorts by order first, then by name: orders 0, 0, 1 with names "b", "a", "c" come out as
		// a, b, c.
		TreeSet s = new TreeSet<Action>(new Comparator() {
			public int compare(Object o1, Object o2) {
				Action a1 = (Action) o1;
				Action a2 = (Action) o2;
				
				int rval = 0;
				if (a1.getOrder(c) == a2.getOrder(c)) {
					rval = ((String) a1.getValue(AbstractAction.NAME)).compareTo(((String) a2.getValue(AbstractAction.NAME)));
				} else {
					rval = a1.getOrder(c) - a2.getOrder(c);
				}
				return rval;
			}
		});
		Iterator<String> i = mMap.keySet().iterator();
		while (i.hasNext()) {
			Action a = mMap.get(i.next());
			Vector tc = (Vector) a.getValue(ContextKey);
			if (c == null || (tc != null && tc.contains(c))) s.add(a);
		}
		Action[] out = new Action[s.size()];
		Iterator iter = s.iterator();
		int ii = 0;
		while (iter.hasNext()) {
			out[ii] = (Action) iter.next();
			ii++;
		}

		return out;
	}

	public JMenu buildMenu(String name) {
		return buildMenu(new JMenu(name));
	}

	/**
	 * The menu text serves as the context name. sc cannot be null here, because getActions
	 * returned only actions that hold c.
	 */
	public JMenu buildMenu(JMenu menu) {
		Context c = createMenuContext(menu.getText());
		Action[] a = getActions(c);
		for (int i=0;i<a.length;i++) {
			Context sc = a[i].getSpecificContext(c);
			
			JMenuItem item = (sc.isToggle()?createCheckBoxMenuItem(a[i]):createMenuItem(a[i]));
			Character mnem = (Character) a[i].getValue(MnemonicKey);
			if (mnem != null) item.setMnemonic(mnem.charValue());
			// Checking the item count keeps a group start at the top of the menu from producing a
			// leading separator.
			if (sc.isGroupStart() && menu.getItemCount() > 0)
				menu.add(new JSeparator());
			menu.add(item);
		}
		
		return menu;
	}
	
	public JPopupMenu buildPopup() {
		return buildPopup(null);
	}
	
	/**
	 * A null name matches popup contexts whose name is also null, because equals treats two null
	 * names as equal.
	 */
	public JPopupMenu buildPopup(String name) {
		JPopupMenu menu = new JPopupMenu();
		Context c = createPopupContext(name);
		Action[] a = getActions(c);
		for (int i = 0; i < a.length; i++) {
			Context sc = a[i].getSpecificContext(c);
			
			JMenuItem item = (sc.isToggle()?createCheckBoxMenuItem(a[i]):createMenuItem(a[i]));
			Character mnem = (Character) a[i].getValue(MnemonicKey);
			if (mnem != null) item.setMnemonic(mnem.charValue());
			if (sc.isGroupStart() && menu.getSubElements().length > 0)
				menu.addSeparator();
			menu.add(item);
		}
		return menu;
	}
	
	/**
	 * Splits the string on whitespace; each token finds or creates a menu with the '&'-stripped
	 * text and sets its mnemonic, so "&Menu1 &Menu2" yields Menu1 and Menu2, each with mnemonic
	 * 'M'.
	 */
	private JMenuBar processMnemonics(JMenuBar bar, String txt) {
		StringTokenizer toks = new StringTokenizer(txt);
		while (toks.hasMoreTokens()) {
			String s = toks.nextToken();
			
			int ix = s.indexOf("&");
			Character c = null;
			if (ix >= 0) {
				c = new Character(s.charAt(ix + 1));
				String temp = s;
				s = temp.substring(0, ix);
				s += temp.substring(ix + 1);
			}
			JMenu menu = null;
			for (int j=0;j<bar.getComponentCount()&&menu==null;j++) {
				// Assumes every component of the bar is a JMenu.
				JMenu m = (JMenu) bar.getComponent(j);
				if (m.getText().equals(s)) menu=m;
			}
			if (menu == null) {
				menu = new JMenu(s);
				bar.add(menu);
			}
			if (c != null) menu.setMnemonic(c.charValue());
		}
		return bar;
	}
	
	/**
	 * Collects distinct contexts by type and name, keeping the first instance seen, with that
	 * instance's flags.
	 */
	public Context[] getContexts() {
		Vector v = new Vector();
		Iterator iter = mMap.keySet().iterator();
		while (iter.hasNext()) {
			Action a = mMap.get(iter.next());
			Vector tc = (Vector) a.getValue(ContextKey);
			if (tc != null) for (int i = 0; i < tc.size(); i++)
				if (!v.contains(tc.get(i))) v.add(tc.get(i));
		}
		Context[] out = new Context[v.size()];
		for (int i=0;i<out.length;i++) out[i] = (Context) v.get(i);
		return out;
	}
	
	/**
	 * Keeps one entry per action holding c, since addContext prevents duplicates within a single
	 * action; createContext uses the count as the next order.
	 */
	public Context[] getContextInstances(Context c) {
		Vector v = new Vector();
		Iterator iter = mMap.keySet().iterator();
		while (iter.hasNext()) {
			Action a = mMap.get(iter.next());
			Vector tc = (Vector) a.getValue(ContextKey);
			if (tc != null) for (int i=0;i<tc.size();i++)
				if (c.equals(tc.get(i))) v.add(tc.get(i));
		}
		Context[] out = new Context[v.size()];
		for (int i = 0; i < out.length; i++) out[i] = (Context) v.get(i);
		return out;
	}
	
	public JMenuBar buildMenuBar() {
		return buildMenuBar(null, null);
	}
	
	public JMenuBar buildMenuBar(JMenuBar bar) {
		return buildMenuBar(bar, null);
	}

	public JMenuBar buildMenuBar(String mnems) {
		return buildMenuBar(null, mnems);
	}
	
	/**
	 * The mnemonic string is processed first, so its menus appear left to right in the string's
	 * order; menus for other contexts are appended in HashMap-dependent order.
	 */
	public JMenuBar buildMenuBar(JMenuBar bar, String mnems) {
		if (bar == null) bar = new JMenuBar();
		
		if (mnems != null) processMnemonics(bar, mnems);
		
		Context[] c = getContexts();
		for (int i = 0; i < c.length; i++) {
			if (!c[i].isMenu()) continue; // not a menu context
			
			JMenu menu = null;
			for (int j = 0; j < bar.getComponentCount() && menu == null; j++) {
				JMenu m = (JMenu) bar.getComponent(j);
				// An existing menu with the same text is reused and its new items are appended, so
				// a bar passed in is extended rather than replaced.
				if (m.getText().equals(c[i].getName())) menu = m;
			}
			if (menu == null) {
				bar.add(buildMenu(c[i].getName()));
			} else {
				buildMenu(menu);
			}
		}
		return bar;
	}

	/**
	 * Equality ignores order, group-start and toggle flags, so a freshly created context can be
	 * used to look up the stored one.
	 */
	public static class Context {
		public static enum Type {Undefined, Menu, Popup, Key, Button};
		
		protected static int mLastOrder = 0;
		protected Type mType = Type.Undefined;
		protected String mName = null;
		protected int mOrder = 0;
		protected boolean mSeparator = false;
		protected boolean mToggle = false;
		
		public Context(Type type, String name, boolean newGroup, boolean toggle) {
			mType = type;
			mName = name;
			mSeparator = newGroup;
			mToggle = toggle;
		}
		
		public boolean isGroupStart() {
			return mSeparator;
		}
		
		public boolean isMenu() {
			if (mType == Type.Menu) return true;
			else return false;
		}
		
		public boolean isPopup() {
			if (mType == Type.Popup) return true;
			else return false;
		}
		
		public String getName() {
			return mName;
		}
		
		public int getOrder() {
			return mOrder;
		}
		
		/**
		 * The Button type falls through to the default label.
		 */
		public String toString() {
			String s = "";
			switch(mType) {
				case Menu:
					s += "Menu:";
					break;
				case Popup:
					s += "Popup:";
					break;
				case Key:
					s += "Key:";
					break;
				default:
					s += "Unknown Type:";
					break;
			}
			s += mName;
			return s;
		}
		
		public boolean equals(Object otherobj) {
			if (!(otherobj instanceof Context)) return false;
			
			Context other = (Context) otherobj;
			if (mType != other.mType) return false;
			// Two null names count as equal; a null name against a non-null one does not.
			if (mName == null) if (other.mName == null) return true;
			else return false;
			return mName.equals(other.mName);
		}
		
		public boolean isToggle() {
			return mToggle;
		}
		
		public void setToggle(boolean toggle) {
			mToggle = toggle;
		}
		
		public void setOrder(int order) {
			mOrder = order;
		}
		
		// Typically set in constructor, but can be changed if needed
		public void setGroupStart(boolean separator) {
			mSeparator = separator;
		}
	}

	/**
	 * Keyed by the action's display name after '&' stripping; renameAction keeps the key and the
	 * name in step.
	 */
	private HashMap<String, Action> mMap = new HashMap<String, Action>();
	private static final String ContextKey = "ActionSetContexts";
	private static final String MnemonicKey = "ActionSetMnemonic";
	/**
	 * Lists the components built for each action by the create methods, used by the bulk setters.
	 */
	private HashMap<Action, Vector<JComponent>> mComponentMap = new HashMap<Action, Vector<JComponent>>();
	
	/**
	 * Demo: all four components share one action, so clicking any of them toggles the colour,
	 * relabels the button and menu item, and syncs both check boxes.
	 */
	public static void testComponentUpdate() {
		final JTextField x = new JTextField("               ");
		x.setBackground(Color.RED);
		final ActionSet as = new ActionSet();
		Action a = new ActionSet.Action("On") {
			boolean isOn = false;
			public void actionPerformed(ActionEvent e) {
				isOn = !isOn;
				x.setBackground(isOn?Color.GREEN:Color.RED);
				as.setText(this, isOn?"Off":"On");
				as.setSelected(this, isOn);
			}
		};
		as.add(a);
		JMenuBar b = new JMenuBar();
		JMenu m = new JMenu("Test");
		m.add(as.createMenuItem(a));
		m.add(as.createCheckBoxMenuItem(a));
		b.add(m);
		JPanel p = new JPanel();
		p.add(as.createButton(a));
		p.add(as.createCheckBox(a));
		p.add(x);
		JFrame f = new JFrame();
		f.setJMenuBar(b);
		f.setContentPane(p);
		f.pack();
		f.setVisible(true);
	}

	/**
	 * Demo: the first set yields Menu1 (goodbye, Hello) and Menu2 (Hello); a second set then adds
	 * Menu3 to the same bar.
	 */
	public static void main(String[] args) {
		ActionSet as = new ActionSet();
		final ActionSet pas = as;
		ActionSet.Action a = new ActionSet.Action("Hello") {
			public void actionPerformed(java.awt.event.ActionEvent ev) {
			}
		};
		a.addContext("Menu1");
		a.addContext("Menu2");
		a.addPopupContext("popup1");
		as.add(a);
		a = new ActionSet.Action("&goodbye") {
			public void actionPerformed(java.awt.event.ActionEvent ev) {
			}
		};
		a.addContext("Menu1");
		a.addPopupContext("popup2");
		as.add(a);
		// The returned array is discarded.
		as.getActions(as.createMenuContext("Menu2"));
		JMenuBar bar = as.buildMenuBar("&Menu1 &Menu2");
		as = new ActionSet();
		a = new ActionSet.Action("Staying?") {
			public void actionPerformed(java.awt.event.ActionEvent ev) {
			}
		};
		a.addContext("Menu3");
		as.add(a);
		bar = as.buildMenuBar(bar);
		JFrame f = new JFrame();
		final JTextField t = new JTextField("Right-Click Here");
		t.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() != MouseEvent.BUTTON1) {
					// A new popup is built on every click, and each click records new menu items
					// in the first set's component map.
					pas.buildPopup("popup2").show(t, 10, 10);
				}
			}
		});
		f.getContentPane().add(t);
		f.setJMenuBar(bar);
		f.setVisible(true);
	}
}
