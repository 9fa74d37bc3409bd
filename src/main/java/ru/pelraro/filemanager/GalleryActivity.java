package ru.pelraro.filemanager;

import android.os.Bundle;
import android.view.View;

import com.my.mail.R;

import java.util.ArrayList;

import ru.pelraro.fragments.mailbox.newmail.filepicker.ThumbnailViewModel;

/**
 * Gallery screen: first the browser fragment (the folders), then the media of the folder the user
 * opens. The done button returns the files picked in any folder and is enabled while there are some.
 */
public abstract class GalleryActivity extends BaseBrowser implements FileSelection.OnSelectionChangedListener {

    private View mDoneButton;

    protected abstract BaseFragment createBrowserFragment();

    protected abstract GalleryMediaFragment createMediaFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity);
        mDoneButton = findViewById(R.id.done);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelection();
            }
        });
        getSelection().addListener(this);
        onSelectionChanged(getSelection());
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, createBrowserFragment())
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        getSelection().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSelectionChanged(FileSelection selection) {
        mDoneButton.setEnabled(selection.size() > 0);
    }

    /**
     * Shows the given media over the folders; back returns to the folders.
     */
    public void openMedia(ArrayList<ThumbnailViewModel> thumbnails) {
        GalleryMediaFragment fragment = createMediaFragment();
        fragment.setArguments(GalleryMediaFragment.createArguments(thumbnails));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
