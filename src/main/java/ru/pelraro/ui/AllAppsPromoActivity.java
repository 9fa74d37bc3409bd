/*
 * Shows the banners of one app wall slot as a plain text list. onCreate builds the list, then asks
 * the controller to load the slot's sections. The loaded banners are flattened into mBanners and
 * the adapter in the same order, so a row's position indexes its banner when a click is reported.
 */
package ru.pelraro.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.appwall.AppWallController;
import ru.pelraro.appwall.MyTargetAdsManager;
import ru.pelraro.fragments.adapter.AppwallSection;
import ru.pelraro.mailbox.content.DataManager;

/**
 * Lists every app of one app wall slot ("extra_slot") under the title "extra_title"; a tap is
 * handed to the ads manager as a banner click.
 */
public class AllAppsPromoActivity extends AppCompatActivity implements AppWallController.SectionsCallback {

    /**
     * Runs parallel to the adapter's titles: entry i is the banner of row i.
     */
    private final List<NativeAppwallBanner> mBanners = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private int mSlot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra, slot 0 is used.
        mSlot = getIntent().getIntExtra("extra_slot", 0);
        setTitle(getIntent().getStringExtra("extra_title"));
        ListView list = new ListView(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getController().handleSlotBannerClick(mSlot, mBanners.get(position));
            }
        });
        setContentView(list);
        getController().loadSection(mSlot, new DataManager.Callback<AppWallController.SectionsCallback>() {
            @Override
            public void handle(DataManager.Call<AppWallController.SectionsCallback> call) {
                // A result that arrives once the screen is finishing is dropped.
                if (!isFinishing()) {
                    call.call(AllAppsPromoActivity.this);
                }
            }
        });
    }

    private AppWallController getController() {
        return MyTargetAdsManager.getInstance(this);
    }

    @Override
    public void onSectionsLoaded(@Nullable List<AppwallSection> sections) {
        // Both lists are cleared together, so a second load replaces the rows instead of appending
        // and positions stay aligned.
        mBanners.clear();
        mAdapter.clear();
        // With no sections the list stays empty.
        if (sections == null) {
            return;
        }
        for (AppwallSection section : sections) {
            // Sections are flattened in order: sections of 2 and 3 banners give rows 0 to 4, the
            // second section starting at row 2.
            for (NativeAppwallBanner banner : section.getBanners()) {
                mBanners.add(banner);
                mAdapter.add(banner.getTitle());
                // Each banner is reported to the controller as shown when its row is added.
                getController().handleSlotBannerShow(mSlot, banner);
            }
        }
    }
}
