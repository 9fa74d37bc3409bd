/*
 * Shows tutorial pages in a ViewPager with an indicator view and a next button. The host context
 * must implement MessageListener, because onAttach casts it. The next button advances one page. On
 * the last page it pops the back stack and sends START_LOGIN_SCREEN with the MYCOM resources to
 * the host.
 */
package ru.pelraro.mailapp;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.my.mail.R;

import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.auth.Message;
import ru.pelraro.auth.MessageListener;
import ru.pelraro.fragments.adapter.TutorialAdapter;
import ru.pelraro.fragments.view.TutorialIndicatorView;
import ru.pelraro.ui.ImageBackgroundTinter;

public class TutorialFragment extends Fragment {
    private ViewPager viewPager;
    private TutorialAdapter tutorialAdapter;
    private MessageListener activityListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement MessageListener.
        activityListener = (MessageListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.tutorial_activity, container, false);
        // Tints the background picture with main_background_color.
        ImageBackgroundTinter.create(getActivity(), (ImageView) rootView.findViewById(R.id.picture_background), R.color.main_background_color).apply();
        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        tutorialAdapter = new TutorialAdapter(getFragmentManager());
        viewPager.setAdapter(tutorialAdapter);
        // The indicator gets a horizontal layout manager so its items run in a row.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        TutorialIndicatorView indicatorView = (TutorialIndicatorView) rootView.findViewById(R.id.view_pager_indicator);
        indicatorView.setLayoutManager(layoutManager);
        indicatorView.setViewPager(viewPager);
        // The indicator listens to page changes, so it follows swipes as well as next clicks.
        viewPager.setOnPageChangeListener(indicatorView);
        final View nextButton = rootView.findViewById(R.id.next);
        nextButton.setOnClickListener(nextClickListener);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The field is created with the fragment, but it reads viewPager and tutorialAdapter only at
     * click time, after onCreateView has set them.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // With 3 pages, indices 0 and 1 advance and index 2 leaves. The back stack is popped
            // before the host is told to start login.
            if (viewPager.getCurrentItem() == tutorialAdapter.getCount() - 1) {
                getFragmentManager().popBackStack();
                activityListener.onMessageHandle(new Message(Message.Id.START_LOGIN_SCREEN, null, EmailServiceResources.MailServiceResources.MYCOM));
            } else {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        }
    };
}
