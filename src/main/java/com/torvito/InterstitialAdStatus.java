package com.torvito;

import android.util.SparseArray;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

class InterstitialAdStatus {
  private static final String TAG = "[AdSdk]InterstitialAdStatus";

  private static int mEventIdCounter = 1;
  private int mEventId = 0;
  private static SparseArray<PropertyChangeSupport> mPropertyChangeSupportMap =
      new SparseArray<PropertyChangeSupport>();

  public InterstitialAdStatus() { mEventId = mEventIdCounter++; }

  public InterstitialAdStatus(int id) { mEventId = id; }

  public void reset() {}

  private void fireEvent(String id, boolean value) {
    PropertyChangeSupport pcs = mPropertyChangeSupportMap.get(mEventId);
    if (pcs != null) {
      pcs.firePropertyChange(id, false, true);
    }
  }

  public int getEventId() { return mEventId; }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    propertyChangeSupport.addPropertyChangeListener(listener);
    mPropertyChangeSupportMap.put(mEventId, propertyChangeSupport);
  }

  public void setClicked(boolean v) {
    if (v == true) {
      fireEvent("clicked", v);
    }
  }

  public void setClosed(boolean v) {
    if (v == true) {
      fireEvent("closed", v);
    }
  }

  public void setShowed(boolean v) {
    if (v == true) {
      fireEvent("showed", v);
    }
  }
}
