/*
 * Shows one tutorial page made of a text and an image, both chosen by resource ids passed in the
 * fragment arguments.
 */
package ru.pelraro.fragments.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.BaseFragment;

public class TutorialPageFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstances) {
        // The layout is inflated without being attached to the container, because the fragment
        // framework adds the returned view itself.
        View view = inflater.inflate(R.layout.tutorial_page, null);
        TextView text = (TextView)view.findViewById(R.id.text);
        // Arguments must be set, and both keys are read as int resource ids rather than as literal
        // text or drawables.
        text.setText(getArguments().getInt("param_string"));
        ImageView image = (ImageView)view.findViewById(R.id.image);
        image.setImageResource(getArguments().getInt("param_drawable"));
        return view;
    }
}
