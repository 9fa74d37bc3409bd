package ru.pelraro.util.print;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Lays a mail out as one printable page in an off-screen web view: the logo, the subject, sender
 * and recipients, then the body. The web view's client hears when the page is ready.
 */
public class MailPrintRenderer {

    /**
     * Relative urls of the page, e.g. the logo, resolve against the app assets.
     */
    static final String BASE_URL = "file:///android_asset/";
    static final String LOGO = "print_logo.png";

    private final Context mContext;
    private final MailMessageContent mContent;

    public MailPrintRenderer(Context context, MailMessageContent content) {
        mContext = context;
        mContent = content;
    }

    /**
     * Loads the page; the client's onPageFinished tells when it can be printed.
     */
    public WebView render(WebViewClient client) {
        WebView webView = new WebView(mContext);
        webView.setWebViewClient(client);
        webView.loadDataWithBaseURL(BASE_URL, buildHtml(), "text/html", "UTF-8", null);
        return webView;
    }

    /**
     * Header values are escaped; an HTML body goes in as it is, a plain one is escaped and keeps
     * its line breaks.
     */
    String buildHtml() {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
        html.append("<img src=\"").append(LOGO).append("\"/>");
        html.append("<h2>").append(escape(mContent.getSubject())).append("</h2>");
        appendHeader(html, mContent.getFromFull() != null ? mContent.getFromFull() : mContent.getFrom());
        appendHeader(html, mContent.getTo());
        html.append("<hr/>");
        if (!TextUtils.isEmpty(mContent.getBodyHTML())) {
            html.append(mContent.getBodyHTML());
        } else {
            html.append(escape(mContent.getBodyPlain()).replace("\n", "<br/>"));
        }
        return html.append("</body></html>").toString();
    }

    private static void appendHeader(StringBuilder html, String value) {
        if (!TextUtils.isEmpty(value)) {
            html.append("<div>").append(escape(value)).append("</div>");
        }
    }

    private static String escape(String value) {
        return value == null ? "" : TextUtils.htmlEncode(value);
    }
}
