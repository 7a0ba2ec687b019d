/*
 * Links ad events across a hand-off by numeric id: addPropertyChangeListener registers a new
 * PropertyChangeSupport under this object's id in a static map, and the int constructor looks that
 * support up, so the setters on a rebuilt status notify the original's listeners.
 */
package com.torvito;

import android.util.SparseArray;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.ref.WeakReference;

class InterstitialAdStatus {
  private static final String TAG = "[AdSdk]InterstitialAdStatus";

  /**
   * Ids start at 1, and each no-argument construction takes the next one.
   */
  private static int mEventIdCounter = 1;
  private int mEventId = 0;
  // Weak, so an ad is held only by its caller and, while it is shown, by its activity's status.
  private static SparseArray<WeakReference<PropertyChangeSupport>> mPropertyChangeSupportMap =
      new SparseArray<WeakReference<PropertyChangeSupport>>();
  private PropertyChangeSupport mPropertyChangeSupport;

  public InterstitialAdStatus() { mEventId = mEventIdCounter++; }

  public InterstitialAdStatus(int id) {
    mEventId = id;
    WeakReference<PropertyChangeSupport> ref = mPropertyChangeSupportMap.get(id);
    // If nothing was registered under the id, or it has been collected, events from this status go
    // nowhere.
    mPropertyChangeSupport = ref != null ? ref.get() : null;
  }

  public void reset() {}

  private void fireEvent(String propertyName, boolean value) {
    PropertyChangeSupport pcs = mPropertyChangeSupport;
    if (pcs != null) {
      // Old and new values always differ, so PropertyChangeSupport never suppresses the event.
      pcs.firePropertyChange(propertyName, false, true);
    }
  }

  public int getEventId() { return mEventId; }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    // Each call makes a new support, so an earlier listener is detached and the map entry for this
    // id is overwritten.
    mPropertyChangeSupport = new PropertyChangeSupport(this);
    mPropertyChangeSupport.addPropertyChangeListener(listener);
    mPropertyChangeSupportMap.put(mEventId, new WeakReference<PropertyChangeSupport>(mPropertyChangeSupport));
  }

  public void setClicked(boolean v) {
    if (v) {
      fireEvent("clicked", v);
    }
  }

  public void setClosed(boolean v) {
    if (v) {
      fireEvent("closed", v);
    }
  }

  public void setShowed(boolean v) {
    if (v) {
      fireEvent("showed", v);
    }
  }
}
