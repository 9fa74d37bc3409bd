/*
 * Places banner views into a footer container. The default binder wraps the banner in a vertical
 * LinearLayout with a divider below it, and also a divider above it at index 0. It then inserts
 * the wrapper into the layout returned by footer.onRefresh() at that index and asks the footer to
 * relayout. The footer-divider variant never adds the banner itself, so its wrapper holds only
 * blank dividers. DelegateProvider hands out a binder to use.
 */
package ru.pelraro.fragments.mailbox;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.my.mail.R;

public interface BannerBinder<T extends FooterContainer> {

    void bind(T footer, View bannerView, int index);

    class DefaultBannerBinder<T extends FooterContainer> implements BannerBinder<T> {

        @Override
        public void bind(T footer, View bannerView, int index) {
            // A null banner view leaves the footer untouched.
            if (bannerView != null) {
                LinearLayout wrapper = createWrapper(bannerView);
                if (index == 0) {
                    // Example: index 0 yields divider, banner, divider. Index 2 yields banner,
                    // divider.
                    addDivider(bannerView, wrapper);
                }
                wrapView(bannerView, wrapper);
                addDivider(bannerView, wrapper);
                attachWrapper(footer, wrapper, index);
            }
        }

        protected void wrapView(View bannerView, LinearLayout wrapper) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            wrapper.setLayoutParams(lp);
            wrapper.addView(bannerView);
        }

        @NonNull
        protected LinearLayout createWrapper(View bannerView) {
            LinearLayout wrapper = new LinearLayout(bannerView.getContext());
            wrapper.setOrientation(LinearLayout.VERTICAL);
            return wrapper;
        }

        protected void addDivider(View bannerView, LinearLayout wrapper) {
            // Gives the banner LinearLayout params on every divider call. At index 0 this happens
            // before wrapView adds the banner; otherwise it happens after.
            bannerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Inflating with a null parent drops the layout root's params, so the width and height
            // are set explicitly below.
            View divider = LayoutInflater.from(bannerView.getContext()).inflate(getDividerLayoutId(), null);
            int dividerHeight = bannerView.getContext().getResources().getDimensionPixelSize(R.dimen.divider_primary);
            // The divider's height is the divider_primary dimension in pixels.
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight));
            wrapper.addView(divider);
        }

        protected void attachWrapper(T footer, LinearLayout wrapper, int index) {
            footer.onRefresh().addView(wrapper, index);
            footer.relayout();
        }

        @LayoutRes
        protected int getDividerLayoutId() {
            return R.layout.footer_divider;
        }
    }

    class FooterDividerBinder<T extends FooterContainer> extends DefaultBannerBinder<T> {

        @Override
        protected void wrapView(View bannerView, LinearLayout wrapper) {
        }

        @Override
        protected int getDividerLayoutId() {
            return R.layout.footer_divider_blank;
        }
    }

    interface DelegateProvider<T extends FooterContainer> {

        BannerBinder<T> getDelegate();
    }
}
