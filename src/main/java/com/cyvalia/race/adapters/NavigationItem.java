/*
 * Holds one drawer row's label and its two icon resource ids; after construction only the label
 * can change, and the icon ids stay as given.
 */
package com.cyvalia.race.adapters;

/**
 * One row of the navigation drawer: its text and the icons shown when it is unchecked and checked.
 */
public class NavigationItem {
  private String mText;
  private int mIconResourceId;
  private int mSelectedIconResourceId;

  public NavigationItem(String text, int iconResourceId, int selectedIconResourceId) {
    mText = text;
    mIconResourceId = iconResourceId;
    mSelectedIconResourceId = selectedIconResourceId;
  }

  public String getText() {
    return mText;
  }

  public void setText(String text) {
    mText = text;
  }

  public int getIconResourceId() {
    return mIconResourceId;
  }

  public int getSelectedIconResourceId() {
    return mSelectedIconResourceId;
  }
}
