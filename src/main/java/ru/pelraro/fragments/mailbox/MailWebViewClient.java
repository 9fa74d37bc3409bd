/*
 * WebViewClient for a mail body shown by a fragment that it holds only weakly. Navigation never
 * happens inside the WebView: each url goes to the fragment as a NavigatorOpenUrlEvent. On
 * Lollipop and later every resource request is intercepted. Urls starting with cid: are matched to
 * the message's attachments through AttachProvider and loaded by a transport command, blocking
 * until it finishes; other urls are answered from the image cache when a non-empty cached file
 * exists. A null response lets the WebView load the url itself, and after release nothing is
 * intercepted.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.ImageLoaderRepositoryImpl;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.newmail.MailContentSource;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.FileTransferContract;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.NavigatorOpenUrlEvent;
import ru.pelraro.mailbox.content.Transport;
import ru.pelraro.util.bitmapfun.upgrade.ImageCache;
import ru.pelraro.util.bitmapfun.upgrade.PreviewSource;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@SuppressWarnings("UnnecessaryInterfaceModifier")
@LogConfig(logTag = "MailWebViewClient")
public class MailWebViewClient<T extends AbstractAccessFragment> extends WebViewClient {

    /**
     * Matches either an http(s) compose link on two fixed host suffixes with a mailto= query,
     * where group 5 is its value, or a url starting with mailto:, where group 6 is the whole url.
     */
    private static final Pattern MAILTO_PATTERN = Pattern.compile("((http|https)://(.*mail\\.ru|.*my\\.com)/(cgi-bin/sentmsg|compose/)\\?mailto=(.*?)$)|(mailto:.*$)");
    private final static Log LOG = Log.getLog(WebViewClient.class);

    private static final Pattern CID_PATTERN = Pattern.compile("cid:(.*)");

    private final ImageCache imageCache;

    private final MailContentSource messageSource;
    private MailboxContext mailboxContext;
    private WeakReference<T> fragmentRef;
    private Transport transport;
    private final AttachProvider attachProvider;

    public MailWebViewClient(T fragment, MailContentSource messageSource, AttachProvider attachProvider) {
        this.messageSource = messageSource;
        this.fragmentRef = new WeakReference<T>(fragment);
        // The fragment must be attached when the client is built; the activity only leads to the
        // application and its mailbox context.
        MailApplication application = (MailApplication) fragment.getActivity().getApplicationContext();
        mailboxContext = application.getMailboxContext();
        imageCache = ImageLoaderRepositoryImpl.from(application).getImageFileStore();
        transport = mailboxContext.getTransport();
        this.attachProvider = attachProvider;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        T fragment = getFragment();
        if (fragment != null) {
            fragment.runAccessEvent(new NavigatorOpenUrlEvent(fragment, url));
        }
        // Always returning true keeps the WebView from navigating; with no fragment left, the url
        // is dropped.
        return true;
    }

    protected Activity getActivity() {
        AbstractAccessFragment fragment = fragmentRef.get();
        return fragment == null ? null : fragment.getActivity();
    }

    protected T getFragment() {
        return fragmentRef.get();
    }

    public static String extractMailtoUrl(String url) {
        try {
            Matcher matcher = MAILTO_PATTERN.matcher(url);
            if (matcher.matches()) {
                String mailtoUrl = matcher.group(5) != null ? matcher.group(5) : matcher.group(6);

                if (mailtoUrl != null) {
                    return URLDecoder.decode(mailtoUrl, "UTF-8");
                }
            }
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return createResponseForUrl(request.getUrl().toString());
    }

    // "cid:" urls are served from message attachments, everything else from the image cache
    private WebResourceResponse createResponseForUrl(String url) {
        Activity activity = getActivity();
        // With no activity, whether the fragment is gone or the client was released, nothing is
        // intercepted.
        if (activity != null) {
            Matcher matcher = CID_PATTERN.matcher(url);
            if (matcher.matches()) {
                LOG.i(url + " loading intercepted");
                return loadAttachResponse(activity, matcher.group(1));
            }
            return loadCachedImage(activity, url);
        }
        return null;
    }

    private WebResourceResponse loadCachedImage(Activity activity, String url) {
        // Looked up with the url as a PreviewSource; a missing or empty file gives null, so the
        // WebView fetches the url itself.
        File cachedImage = imageCache.getFile(activity.getApplicationContext(), new PreviewSource(url));
        WebResourceResponse response = null;
        if (cachedImage.exists() && cachedImage.length() > 0L) {
            try {
                // Reported as image/png whatever the file holds; the open stream is left for the
                // WebView to read.
                response = new WebResourceResponse("image/png", "binary", new FileInputStream(cachedImage));
            } catch (FileNotFoundException e) {
                //do nothing
            }
        }
        return response;
    }

    private WebResourceResponse loadAttachResponse(Activity activity, String cid) {
        WebResourceResponse response = null;
        Attach attach = findAttachByCid(cid);
        if (attach != null) {
            CommandStatus<FileTransferContract.LoadedFile> status = loadAttach(activity, attach);
            // A null status from loadAttach also ends in the warning branch.
            if (status instanceof CommandStatus.OK) {
                response = buildAttachResponse(attach, status.getData());
            } else {
                LOG.w(String.format("Error getting attach (cid %s): %s", cid, status));
            }
        } else {
            LOG.w(String.format("Attach (cid %s) not found in message content", cid));
        }
        return response;
    }

    private WebResourceResponse buildAttachResponse(Attach attach, FileTransferContract.LoadedFile loadAttachResult) {
        WebResourceResponse response = null;
        try {
            // The MIME type comes from the attachment, and the status is set to 200 OK.
            response = new WebResourceResponse(attach.getContentType(), "binary", new FileInputStream(loadAttachResult.getFile()));
            setOkStatus(response);
        } catch (FileNotFoundException ignored) {
            LOG.w(String.format("Could not find file '%s' file after loading", loadAttachResult.getFile().getAbsoluteFile()));
        }
        return response;
    }

    private void setOkStatus(WebResourceResponse response) {
        response.setStatusCodeAndReasonPhrase(200, "OK");
    }

    private CommandStatus<FileTransferContract.LoadedFile> loadAttach(Activity activity, Attach attach) {
        ArbiterProvider arbiterProvider = ArbiterProvider.getArbiter(activity.getApplicationContext());
        // The command is built from the message's sender and id as given by messageSource.
        Command<?, ?> command = transport.createLoadAttachCmd(activity, mailboxContext, messageSource.getFrom(), messageSource.getId(), attach, null);
        try {
            // Blocks the calling thread until the command completes; the status is cast unchecked,
            // and an interrupt or execution failure returns null.
            return (CommandStatus<FileTransferContract.LoadedFile>) command.execute(arbiterProvider).get();
        } catch (InterruptedException | ExecutionException e) {
            LOG.i("Unable to execute load attach command", e);
            return null;
        }
    }

    private Attach findAttachByCid(String cid) {
        Collection<Attach> attaches = attachProvider.getAttaches();
        for (Attach attach : attaches) {
            // The first attachment with an equal cid wins; one whose cid is null never matches.
            if (cid.equals(attach.getCid())) {
                return attach;
            }
        }
        return null;
    }

    public void release() {
        // After this, getActivity returns null, so createResponseForUrl stops before it could
        // reach the cleared transport.
        fragmentRef.clear();
        transport = null;
        mailboxContext = null;
    }

    /**
     * Supplies the attachments searched when a cid: url is requested.
     */
    public static interface AttachProvider {

        Collection<Attach> getAttaches();
    }

}
