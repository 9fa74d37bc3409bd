/*
 * Holds one flag, whether the mail panel is up, and carries it through the view's saved instance
 * state. Saving wraps the parent's state in SavedState together with the flag; restoring unwraps
 * it, passes the inner state on to the parent and reads the flag back.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Content container of a two-panel screen. It keeps which panel is up (the mails list or a mail)
 * in its saved state, so a recreated screen comes back to the same panel.
 */
public class RelativeLayoutPosition extends RelativeLayout {

    /**
     * Only the setter and restore change this flag; setting it does not move any panel or request
     * a layout.
     */
    private boolean mMailViewShown;

    public RelativeLayoutPosition(Context context) {
        super(context);
    }

    public RelativeLayoutPosition(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutPosition(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isMailViewShown() {
        return mMailViewShown;
    }

    public void setMailViewShown(boolean mailViewShown) {
        mMailViewShown = mailViewShown;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.mMailViewShown = mMailViewShown;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state that is not a SavedState goes to the parent unchanged and leaves the flag as it
        // was.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        // The parent gets back exactly the state it produced in onSaveInstanceState, taken out of
        // the wrapper.
        super.onRestoreInstanceState(savedState.getSuperState());
        mMailViewShown = savedState.mMailViewShown;
    }

    static class SavedState extends BaseSavedState {
        boolean mMailViewShown;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in);
            // The flag travels as an int, 1 or 0, written after the parent's fields; this read
            // must stay in the same order as writeToParcel.
            mMailViewShown = in.readInt() != 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(mMailViewShown ? 1 : 0);
        }

        /**
         * The system rebuilds the saved state from a parcel through this creator, which calls the
         * Parcel constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
