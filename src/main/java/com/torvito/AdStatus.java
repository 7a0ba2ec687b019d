package com.torvito;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Holds the clicked, closed and showed flags of one ad. Each fires its event ("clicked", "closed",
 * "showed") once, when it turns true; reset() clears them for the next ad.
 */
class AdStatus {
	private final PropertyChangeSupport mPropertyChangeSupport = new PropertyChangeSupport(this);
	private boolean mClicked = false;
	private boolean mClosed = false;
	private boolean mShowed = false;

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		mPropertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void reset() {
		mClicked = false;
		mClosed = false;
		mShowed = false;
	}

	public void setClicked(boolean v) {
		boolean old = mClicked;
		mClicked = v;
		if (v && !old) {
			mPropertyChangeSupport.firePropertyChange("clicked", false, true);
		}
	}

	public void setClosed(boolean v) {
		boolean old = mClosed;
		mClosed = v;
		if (v && !old) {
			mPropertyChangeSupport.firePropertyChange("closed", false, true);
		}
	}

	public void setShowed(boolean v) {
		boolean old = mShowed;
		mShowed = v;
		if (v && !old) {
			mPropertyChangeSupport.firePropertyChange("showed", false, true);
		}
	}
}
