/*
 * Supplies the pages of a swipeable intro. For each position, getItem builds a fresh
 * TutorialPageFragment whose arguments carry a string resource id and a drawable resource id taken
 * from two parallel arrays. The page count is the length of the text array.
 */
package ru.pelraro.fragments.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.my.mail.R;

import ru.pelraro.fragments.tutorial.TutorialPageFragment;

/**
 * Pages of the intro: each page is a TutorialPageFragment with its text and picture.
 */
public class TutorialAdapter extends FragmentStatePagerAdapter {

    /**
     * TEXTS and PICTURES are parallel, with index i of each belonging to page i. getCount reads
     * only TEXTS, so a page added to one array must be added to the other at the same index, or
     * getItem fails for the extra position.
     */
    private static final int[] TEXTS = {
            R.string.tutorial_page_mail, R.string.tutorial_page_folders, R.string.tutorial_page_accounts
    };
    private static final int[] PICTURES = {
            R.drawable.tutorial_page_mail, R.drawable.tutorial_page_folders, R.drawable.tutorial_page_accounts
    };

    public TutorialAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // The resource ids travel as fragment arguments, which the pager keeps with the page when
        // it saves and restores page state.
        Bundle args = new Bundle();
        args.putInt("param_string", TEXTS[position]);
        args.putInt("param_drawable", PICTURES[position]);
        TutorialPageFragment page = new TutorialPageFragment();
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return TEXTS.length;
    }
}
