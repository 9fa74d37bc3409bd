package ru.pelraro.ui.attachmentsgallery;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.pelraro.mailbox.content.AttachInformation;

/**
 * Gallery page of an attachment that is not an image: it shows the file's name and size, and the
 * first time it is created downloads the file and opens it in an app that views its type.
 */
public class FileFragment extends AttachFragment {

    public static FileFragment newInstance(AttachPagerAdapter.AttachHolder holder, String messageId, String account) {
        FileFragment fragment = new FileFragment();
        fragment.setArguments(createArguments(holder, messageId, account));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            performAttachAction(new OpenAttachEvent(this));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AttachInformation attach = getAttach();
        TextView page = new TextView(getContext());
        page.setGravity(Gravity.CENTER);
        page.setText(attach.getFullName() + "\n" + Formatter.formatShortFileSize(getContext(), attach.getFileSizeInBytes()));
        return page;
    }
}
