/*
 * Receives a list's selection: ListBase.notifySelect passes the list and its selected index, which
 * may be -1.
 */
package app.ui;

public interface SelectionListener {
    void onItemSelected(Object source, int index);
}
