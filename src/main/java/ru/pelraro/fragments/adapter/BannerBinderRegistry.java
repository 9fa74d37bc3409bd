/*
 * Maps holder classes to binders; dispatch binds a holder with every binder registered for its
 * class or a supertype.
 */
package ru.pelraro.fragments.adapter;

public class BannerBinderRegistry extends ClassDispatcher<BannerBinder> {

    public <T extends BannersAdapter.BannerHolder > BannerBinderRegistry register(Class<T> clazz, BannerBinder<T> binder) {
        putBinder(clazz, binder);
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void handle(BannersAdapter.BannerHolder banner, BannerBinder handler) {
        handler.bind(banner);
    }

}
