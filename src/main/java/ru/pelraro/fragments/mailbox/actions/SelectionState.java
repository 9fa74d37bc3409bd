/*
 * Lets a caller check for a selection, count the selected items and clear them.
 */
package ru.pelraro.fragments.mailbox.actions;

public interface SelectionState {
	boolean isSelected();

	void clearSelection();

	int getSelectedCount();
}
