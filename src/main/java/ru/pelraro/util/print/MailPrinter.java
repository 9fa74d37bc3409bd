package ru.pelraro.util.print;

import android.app.Activity;
import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.my.mail.R;

import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Sends a mail to the system print dialog, laid out by {@link MailPrintRenderer}. The job is named
 * after the subject.
 */
public class MailPrinter {

    private final Context mContext;
    private final MailMessageContent mContent;
    /**
     * Held until the page is printed, so the off-screen view is not collected while it loads.
     */
    private WebView mWebView;

    public MailPrinter(Context context, MailMessageContent content) {
        mContext = context;
        mContent = content;
    }

    /**
     * Does nothing without an activity: the print dialog needs one.
     */
    public void print(final Activity activity) {
        if (activity == null) {
            return;
        }
        mWebView = new MailPrintRenderer(mContext, mContent).render(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                if (printManager != null && !activity.isFinishing()) {
                    String jobName = getJobName();
                    printManager.print(jobName, view.createPrintDocumentAdapter(jobName), new PrintAttributes.Builder().build());
                }
                mWebView = null;
            }
        });
    }

    String getJobName() {
        String subject = mContent.getSubject();
        return TextUtils.isEmpty(subject) ? mContext.getString(R.string.mailbox_mailmessage_empty_subject) : subject;
    }
}
