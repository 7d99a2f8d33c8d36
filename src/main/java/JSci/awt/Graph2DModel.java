package JSci.awt;

/**
*Defines the model for a graphic.
*/

public interface Graph2DModel {
	/**
	*Adds a listener.
	*@param l the listener to be added.
	*/
	void addGraphDataListener(final GraphDataListener l);
	/**
	*Removes a listener.
	*@param l the listener to be removed.
	*/
	void removeGraphDataListener(final GraphDataListener l);
	/**
	*Moves to the first series.
	*/
	void firstSeries();
	/**
	*@return true if there is another series, false otherwise.
	*/
	boolean nextSeries();
	/**
	*@return the length of the current series.
	*/
	int seriesLength();
	/**
	*@return the x coordinate of a given point.
	*/
	float getXCoord(final int index);
	/**
	*@return the y coordinate of a given point.
	*/
	float getYCoord(final int index);
}
