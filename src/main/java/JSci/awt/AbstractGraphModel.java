package JSci.awt;

import java.util.Vector;

/**
*An abstract graphic model.
*/

public abstract class AbstractGraphModel {
	private final Vector listenerList=new Vector();
	private final GraphDataEvent event;

	protected AbstractGraphModel() {
		// One event object, with this model as its source, is built once and handed to every
		// listener on each change.
		event=new GraphDataEvent(this);
	}

	/**
	*Adds a listener.
	*@param l the listener to be added.
	*/
	public final void addGraphDataListener(final GraphDataListener l) {
		listenerList.addElement(l);
	}

	/**
	*Fires the dataChanged event.
	*/
	protected final void fireDataChanged() {
		// Listeners are called in the order they were added.
		for(int i=0;i<listenerList.size();i++)
			((GraphDataListener)listenerList.elementAt(i)).dataChanged(event);
	}

	/**
	*Removes a listener.
	*@param l the listener to be removed.
	*/
	public final void removeGraphDataListener(final GraphDataListener l) {
		listenerList.removeElement(l);
	}
}
