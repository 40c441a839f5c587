/*
 * A callback through which a dialog hands back the index chosen from its list.
 */
package com.ixnetra.gynecologie.interfaces;

public interface DialogFragmentListener {
    public void selectItem(int position);
}
