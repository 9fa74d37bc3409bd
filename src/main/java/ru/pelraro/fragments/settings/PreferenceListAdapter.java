package ru.pelraro.fragments.settings;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * An empty adapter put on a preference list before the preference screen binds its own. When
 * the list lets go of it for the screen's adapter, the listener is told once, after the new
 * adapter is in place.
 */
public class PreferenceListAdapter extends BaseAdapter {

    private final PreferenceListAdapterListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mReleased;

    public PreferenceListAdapter(PreferenceListAdapterListener listener) {
        mListener = listener;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        if (!mReleased) {
            mReleased = true;
            // The list unregisters from the old adapter before it takes the new one.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onAdapterReady();
                }
            });
        }
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }

    public interface PreferenceListAdapterListener {
        void onAdapterReady();
    }
}
