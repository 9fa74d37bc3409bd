/*
 * Decides whether a url is claimed by an app other than the ordinary web browsers. It resolves the
 * activities for a browsable VIEW intent on the url, then for the same intent on a plain https
 * page. The url counts as externally handled only when it has handlers and that set differs from
 * the browser set. Activities are compared by package name and target activity through an Equator,
 * so two lists can match even when their ResolveInfo objects are different instances.
 */
package ru.pelraro.mailapp.navigation;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Equator;

import ru.pelraro.utils.HostUtils;
import ru.pelraro.utils.safeutils.ActivityResolver;

public class ExternalBrowserChecker {

    private static final Uri mailRuUri;

    static {
        // Built once per process: the host comes from HostUtils for the default host, and the
        // default is used when that lookup returns empty.
        final Uri.Builder builder = new Uri.Builder().scheme("https");
        final String host = HostUtils.getHost(ExternalBrowserChecker.DEFAULT_HOST);
        mailRuUri = builder.authority(TextUtils.isEmpty(host) ? ExternalBrowserChecker.DEFAULT_HOST : host).build();
    }

    private static final String DEFAULT_HOST = "pelraro.ru";

    @NonNull
    private final Context context;

    public ExternalBrowserChecker(@NonNull Context context) {
        this.context = context;
    }

    public boolean hasExternalHandler(@NonNull String url){
        // One intent is reused for both queries, so the url's handlers must be fetched before
        // setData switches it to the web page uri.
        final Intent bestHandlerInfo = new Intent(Intent.ACTION_VIEW);
        bestHandlerInfo.addCategory(Intent.CATEGORY_BROWSABLE);
        bestHandlerInfo.setData(Uri.parse(url));
        final List<ResolveInfo> bestHandlers = queryHandlers(bestHandlerInfo);

        bestHandlerInfo.setData(mailRuUri);
        final List<ResolveInfo> browserHandlers = queryHandlers(bestHandlerInfo);
        // Null or empty url handlers give false. If the browser query returns null, any url
        // handlers count as different, so the result is true.
        return bestHandlers != null && bestHandlers.size() != 0 && !isSameResolvers(bestHandlers, browserHandlers);
    }

    // True when the url is handled by exactly the same activities as an ordinary web page
    private boolean isSameResolvers(@NonNull List<ResolveInfo> bestHandlers, List<ResolveInfo> browserHandlers) {
        // isEqualCollection compares element counts under the equator, so the same activities in a
        // different order still count as the same.
        return browserHandlers != null && CollectionUtils.isEqualCollection(bestHandlers, browserHandlers, new ResolveInfoEquator());
    }

    private List<ResolveInfo> queryHandlers(Intent intent) {
        // withDefault(null) supplies null as the fallback result, which is why both callers check
        // for null.
        return ActivityResolver.from(context).queryIntentActivities(intent, 64).withDefault(null).call();
    }

    /**
     * Treats two ResolveInfo entries as equal when their package name and target activity match,
     * whatever else differs.
     */
    private static class ResolveInfoEquator implements Equator {

        @Override
        public boolean equate(Object object1, Object object2) {
            return isSameActivity((ResolveInfo) object1, (ResolveInfo) object2);
        }

        @Override
        public int hash(Object object) {
            return activityHash((ResolveInfo) object);
        }

        public boolean isSameActivity(ResolveInfo lhs, ResolveInfo rhs) {
            return TextUtils.equals(lhs.activityInfo.packageName, rhs.activityInfo.packageName)
                    && TextUtils.equals(lhs.activityInfo.targetActivity, rhs.activityInfo.targetActivity);
        }

        public int activityHash(ResolveInfo each) {
            final int prime = 31;
            int result = 1;
            // Hashes the same two fields the equality test compares, with nulls as 0, so entries
            // that are equal always hash alike.
            result = prime * result + (each.activityInfo.packageName == null ? 0 : each.activityInfo.packageName.hashCode());
            result = prime * result + (each.activityInfo.targetActivity == null ? 0 : each.activityInfo.targetActivity.hashCode());
            return result;
        }
    }

}
