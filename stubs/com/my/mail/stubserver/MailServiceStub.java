/*
 * Stands in for the mail service HTTP API (the hosts behind PreferenceHostProvider:
 * cgi-bin/* and api/v1/*). A JDK com.sun.net.httpserver server on a free loopback port that holds
 * accounts, folders, messages and threads in memory (MailStore) and answers from that state.
 *
 * Envelopes. api/v1/*: HTTP 200 and {"status":<int>,"email":"<login>","body":<body>}.
 * cgi-bin/*: HTTP 200 and [<status>,"<login>",<body>] (checknew: folders at index 8).
 * Always HTTP 200 because NetworkCommand reads the body of a 200 answer only; an unknown path
 * gets HTTP 404. Status values: 200 ok; 400 bad request, body {"error":..}; 403 no/unknown/
 * expired session, body {"error":"invalid_session"|"expired_session"}; 404 {"error":
 * "folder_not_exist"|"message_not_exist"|"thread_not_exist"}; 423 folder has a password and
 * this session has not logged in to it, body {"error":"folder_access_denied","folder":id}.
 * cgi-bin bodies name the error "Error" (as SendMessageCommand reads it).
 *
 * Session: cookie Mpop=<sid>, or header "Authorization: Bearer|OAuth <sid>", or param
 * token|access_token|session|sid. An access token from /token is a session id too. An "email"
 * param other than the session's login is 403 invalid_session.
 * Params: query and form (or JSON object) body merged, names case-insensitive; GET and POST
 * alike. "ids": JSON array ["1","2"], comma list or repeated. Dates: seconds since 1970.
 *
 * Endpoints (see the table in the constructor):
 *  token                      grant_type=password (username,password) | refresh_token -> OAuth JSON
 *  cgi-bin/auth               Login,Password | access_token -> Set-Cookie Mpop; [200,login,{"session":sid}]
 *  api/v1/user/logout         ends the session
 *  api/v1/user, user/edit     user data; first_name,last_name
 *  api/v1/user/data           {"phones":[{"phone","operator","verified":true}]} (Account.phone)
 *  cgi-bin/checknew           legacy folder list
 *  cgi-bin/folderlogin        folder,password | logout_all_folders=1
 *  api/v1/folders, folders/open|close|add|edit|remove|clear
 *  api/v1/messages            folder,offset,limit
 *  api/v1/messages/message    id -> content ("reply_to": the sender; "mailru_bill": the bill a message carries)
 *  api/v1/messages/search     q,folder,from,subject,unread,flagged,attachments,offset|page,limit
 *  api/v1/messages/send, cgi-bin/sentmsg, cgi-bin/bouncemsg
 *                             each "attach" {"name","type","data" Base64} is a file of the letter,
 *                             {"name","id"} one of the account's files on the service (a draft's);
 *                             "forward" id: the forwarded message's files go too; "draft_id": the
 *                             draft the letter replaces, whose reply or forward it stays
 *  api/v1/m/messages/mark|move|remove|spam|nospam|mark_all|move_all|remove_all
 *  api/v1/threads, threads/thread, api/v1/m/threads/mark|move|remove|spam|nospam
 *                             (a thread page describes its folder in "folder_info", as api/v1/folders)
 *  api/v1/suggests            q -> known addresses
 *  cgi-bin/suggests           the same, legacy envelope
 *  api/v1/user/delete         -> {"login","token","code_length","wait_seconds"} (the account needs a phone; the code is
 *                             sent to it at once); user/delete/confirm
 *                             code,token -> {"deleted":true}, the account is gone. The code is the
 *                             one tokens/send "sent" for that target: getConfirmationCode(login)
 *  api/v1/user/phones/check   -> as user/delete, and the code goes to the phone; phones/check/confirm
 *                             code,token -> {"token"} (proves the phone); phones/change password (or
 *                             that token),phone -> as user/delete, and the code goes to the new phone;
 *                             phones/change/confirm code,token -> {"phone"} (the account's phone now)
 *  api/v1/user/clicker_token  -> {"token","ttl"} (seconds), one token per account
 *  api/v1/beta/build         -> {"build","beta_time"} (seconds), no session; see setBetaState
 *  api/v1/user/avatar         multipart "file" (PNG or JPEG, at most 5 MB, at least 100x100)
 *                             -> {"url"}; else 400 unknown_format|size_limit_exceeded|photo_too_small
 *  api/v1/messages/attach_links id -> {"links":[]} (this store keeps no shared links)
 *  api/v1/messages/attach     id,attach -> the attachment's bytes; messages/message lists each
 *                             attachment {id,name,size,content_type,download_link,show_thumbnail}
 *                             (show_thumbnail: true for a picture)
 *  api/v1/messages/attach/thumbnail id,width,height -> a picture's preview: its stored bytes
 *  api/v1/m/messages/unsubscribe ids -> {"unsubscribed":[ids]}; the senders are remembered
 *  api/v1/push/unsubscribe    token, login (repeated) -> {"unsubscribed":n}; no session
 *  api/v1/m/messages/category id,category,drop,add_filter -> {"id","category"} (getCategory)
 *  api/v1/messages/smart      folder,offset,limit -> {"folders":[{folder,total,unread,folder_info,
 *                             threads_enabled,last_modified,messages,threads}]}; with limit 0 every
 *                             other folder follows with no messages (the folder list after a change)
 *  api/v1/filters/add refuses a filter past FILTERS_LIMIT with 400 over_limit
 *  api/v1/filters             {"filters":[{"id","folder","mark_read","enabled","order",
 *                             "conditions":[{"name":"from","value"}]}]}
 *  api/v1/filters/add         folder,mark_read,from (list) -> {"id"}; filters/remove ids -> {"removed"}
 *  api/v1/omicron/get         no session; the configuration this stub holds (setConfiguration),
 *                             the bare JSON object SettingsParser reads ({"config":{...},...}),
 *                             no envelope; HTTP 200
 *  api/v1/user/edit also      privacy_policy_accepted, personal_data_processing_denied,
 *                             newsletters_agreed, meta_threads (api/v1/user reports meta_threads)
 *  api/v1/user/sessions/terminate  ends the account's other sessions -> {"terminated"}
 *  api/v1/user/share/sms|email  phones|emails (repeated), msg_type: invitations -> {"sent":n}
 *  api/v1/user/synced_accounts     accounts (list of logins on the device) -> {"accounts":n}
 *  api/v1/tokens/send         target=delete_account|check_phone|change_phone, phone, captcha
 *                             -> {"sent":true}; 400 invalid_captcha|invalid_phone|same_phone
 *  api/v1/messages/smart_replies   id -> {"replies":[..]} (Message.smartReplies)
 *  api/v1/m/messages/move_all also senders (list): only the messages of those senders
 *  api/v1/messages/search also to, date_from, date_to (seconds)
 *  api/v1/filters/edit        id,folder,mark_read,from (list) -> {"id"}
 *  api/v1/cloud/save_attaches folder,names,sizes -> {"folder","saved":[names]}; 400 cloud_is_full
 *  api/v1/money/transaction/cancel  transaction_id -> {"cancelled":id}; 400 already_cancelled
 *                             for an id cancelled before (see getCancelledTransactions)
 *  api/v1/push/settings       the device's push settings (any params; no session needed)
 *                             -> {"no_auth":[]}; kept in getPushSettings()
 *  api/v1/user/signup/check   email, first_name, last_name, domain; no session ->
 *                             {"email","exists","alternatives":[free logins made of the name]};
 *                             400 invalid_email for a malformed address
 *  api/v1/user/signup/alternatives first_name, last_name, domain; no session -> {"alternatives"}
 *  mobile/banners             RB ads (RbAdsRequest): slot; no session, no envelope,
 *                             {"ttl":s,"banners":[...]} as set by setBanners for that slot (none by
 *                             default, none for a request without a slot): a list's banners, or
 *                             the splash's interstitial {"location":"splash","providers":[...]}
 *  mobile/image               name -> the bytes of the image putImage stored (a banner's icon or picture)
 *  mobile/218463              the RB host's strings (RBTranslationsCommand): the same configuration
 *                             object, whose translations part the app reads; no session, no envelope
 *  mobile                     the RB part of the configuration for a slot (RbConfigRequest): the
 *                             same configuration object; no session, no envelope
 *  payments/documents         the "My documents" web page (no session): plain HTML
 *  oauth/authorize            a sign-in provider's page (no session): GET a login/password form
 *                             (redirect_uri, login_hint); POST login,password -> 302 to
 *                             redirect_uri?code=..; a wrong password shows the form again
 *  o/oauth2/token             the provider's token endpoint: grant_type=authorization_code, code
 *                             -> {"access_token","refresh_token"} (no envelope)
 *  oauth/code                 code,email -> {"code"}: an access token for cgi-bin/auth (no envelope)
 *  api/v1/auth/phone/code     phone[,call] -> {"phone","code_length","wait_seconds"}: a code "sent"
 *                             to the account with that phone, read by getConfirmationCode(login);
 *                             {"error":"unknown_phone"} (no envelope, no session)
 *  api/v1/auth/phone/confirm  phone,code -> {"login","phone_token"}; {"error":"invalid_code"}
 *  cgi-bin/auth also          Login,PhoneToken (a phone token from phone/confirm, used once)
 */
package com.my.mail.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.my.mail.stubserver.MailStore.Account;
import com.my.mail.stubserver.MailStore.Folder;
import com.my.mail.stubserver.MailStore.Message;
import com.my.mail.stubserver.MailStore.Session;

public class MailServiceStub {

    public static final String SESSION_COOKIE = "Mpop";

    private static final Pattern ADDRESS = Pattern.compile("^[^@\\s<>\",;]+@[^@\\s<>\",;]+$");
    private static final Pattern NAMED_ADDRESS = Pattern.compile("^\\s*\"?([^\"<]*?)\"?\\s*<([^>]*)>\\s*$");

    /** One endpoint: computes a body from the call, or throws ApiError. */
    interface Handler {
        Object handle(Call call) throws ApiError;
    }

    private static final class Route {
        final Handler handler;
        final boolean legacy;
        final boolean needsSession;

        Route(Handler handler, boolean legacy, boolean needsSession) {
            this.handler = handler;
            this.legacy = legacy;
            this.needsSession = needsSession;
        }
    }

    private final MailStore mStore = new MailStore();
    private final Map<String, Route> mRoutes = new LinkedHashMap<>();
    private final List<String> mRequestLog = new CopyOnWriteArrayList<>();
    private HttpServer mServer;
    /** The configuration answered by api/v1/omicron/get: a JSON object text. */
    private volatile String mConfiguration = "{\"config_v\":\"1\",\"config\":{}}";
    private ExecutorService mExecutor;
    /** The ads answered by mobile/banners, and how long they stay fresh (seconds). */
    private final List<Object> mBanners = new CopyOnWriteArrayList<>();
    private volatile long mBannersTtl = 3600;
    private volatile String mBannersSlot;
    private volatile int mBetaBuild = -1;
    private volatile long mBetaTime = -1;
    /** The last push settings the device sent (api/v1/push/settings). */
    private final Map<String, String> mPushSettings = new java.util.concurrent.ConcurrentHashMap<>();

    public MailServiceStub() {
        // path (no leading slash)          legacy  session  handler
        route("token",                      false,  false,   this::token);
        route("cgi-bin/auth",               true,   false,   this::legacyAuth);
        route("api/v1/user/logout",         false,  true,    this::logout);
        route("api/v1/user",                false,  true,    this::user);
        route("api/v1/user/edit",           false,  true,    this::userEdit);
        route("api/v1/user/data",           false,  true,    this::userData);
        route("api/v1/user/sessions/terminate", false, true,  this::terminateSessions);
        route("api/v1/user/share/sms", false, true,  call -> share(call, "phones"));
        route("api/v1/user/share/email", false, true,  call -> share(call, "emails"));
        route("api/v1/user/synced_accounts", false, true,    this::syncedAccounts);
        route("api/v1/tokens/send",         false,  true,    this::tokensSend);
        route("api/v1/messages/smart_replies", false, true,  this::smartReplies);
        route("api/v1/filters/edit",        false,  true,    this::filterEdit);
        route("api/v1/cloud/save_attaches", false,  true,    this::saveToCloud);
        route("api/v1/push/settings",       false,  false,   this::pushSettings);
        route("api/v1/push/unsubscribe",    false,  false,   this::pushUnsubscribe);
        route("api/v1/user/signup/check",   false,  false,   this::signupCheck);
        route("api/v1/user/signup/alternatives", false, false, this::signupAlternatives);
        route("mobile/banners",             false,  false,   this::banners);
        route("mobile/image",               false,  false,   this::image);

        route("cgi-bin/checknew",           true,   true,    this::checkNew);
        route("cgi-bin/folderlogin",        true,   true,    this::legacyFolderLogin);
        route("api/v1/folders",             false,  true,    this::folders);
        route("api/v1/folders/open",        false,  true,    this::folderOpen);
        route("api/v1/folders/close",       false,  true,    this::folderClose);
        route("api/v1/folders/add",         false,  true,    this::folderAdd);
        route("api/v1/folders/edit",        false,  true,    this::folderEdit);
        route("api/v1/folders/remove",      false,  true,    this::folderRemove);
        route("api/v1/folders/clear",       false,  true,    this::folderClear);

        route("api/v1/messages",            false,  true,    this::messages);
        route("api/v1/messages/message",    false,  true,    this::messageContent);
        route("api/v1/messages/search",     false,  true,    this::search);
        route("api/v1/messages/send",       false,  true,    this::send);
        route("cgi-bin/sentmsg",            true,   true,    this::send);
        route("cgi-bin/bouncemsg",          true,   true,    this::bounce);
        route("api/v1/m/messages/mark",     false,  true,    this::markMessages);
        route("api/v1/m/messages/move",     false,  true,    this::moveMessages);
        route("api/v1/m/messages/remove",   false,  true,    this::removeMessages);
        route("api/v1/m/messages/spam",     false,  true,    call -> moveMessagesTo(call, MailStore.SPAM));
        route("api/v1/m/messages/nospam",   false,  true,    call -> moveMessagesTo(call, MailStore.INBOX));
        route("api/v1/m/messages/mark_all", false,  true,    this::markAll);
        route("api/v1/m/messages/move_all", false,  true,    this::moveAll);
        route("api/v1/m/messages/remove_all", false, true,   this::removeAll);

        route("api/v1/threads",             false,  true,    this::threads);
        route("api/v1/threads/thread",      false,  true,    call -> held(thread(call), mThreadAnswerDelay));
        route("api/v1/m/threads/mark",      false,  true,    this::markThreads);
        route("api/v1/m/threads/move",      false,  true,    this::moveThreads);
        route("api/v1/m/threads/remove",    false,  true,    this::removeThreads);
        route("api/v1/m/threads/spam",      false,  true,    call -> moveThreadsTo(call, MailStore.SPAM));
        route("api/v1/m/threads/nospam",    false,  true,    call -> moveThreadsTo(call, MailStore.INBOX));
        route("api/v1/filters",             false,  true,    this::filters);
        route("api/v1/filters/add",         false,  true,    this::filterAdd);
        route("api/v1/filters/remove",      false,  true,    this::filterRemove);
        route("api/v1/suggests",            false,  true,    this::suggests);
        route("cgi-bin/suggests",           true,   true,    this::suggests);
        route("api/v1/user/delete",         false,  true,    this::userDelete);
        route("api/v1/user/delete/confirm", false,  true,    this::userDeleteConfirm);
        route("api/v1/user/phones/check",   false,  true,    this::phonesCheck);
        route("api/v1/user/phones/check/confirm", false, true, this::phonesCheckConfirm);
        route("api/v1/user/phones/change",  false,  true,    this::phonesChange);
        route("api/v1/user/phones/change/confirm", false, true, this::phonesChangeConfirm);
        route("api/v1/user/clicker_token",  false,  true,    this::clickerToken);
        route("api/v1/user/avatar",         false,  true,    this::avatar);
        route("api/v1/messages/attach_links", false, true,   this::attachLinks);
        route("api/v1/messages/attach",     false,  true,    this::attachmentData);
        route("api/v1/messages/attach/thumbnail", false, true, call -> held(attachmentThumbnail(call), mPreviewAnswerDelay));
        route("api/v1/m/messages/unsubscribe", false, true,  this::unsubscribe);
        route("api/v1/m/messages/category", false, true,    this::messageCategory);
        route("api/v1/messages/smart",      false,  true,    this::smart);
        route("api/v1/money/transaction/cancel", false, true, this::cancelTransaction);

        route("api/v1/omicron/get",         false,  false,   call -> new Raw(Json.parse(mConfiguration)));
        route("api/v1/beta/build",          false,  false,   call -> new Raw(Json.obj("build", mBetaBuild, "beta_time", mBetaTime)));
        route("mobile/218463",              false,  false,   call -> new Raw(Json.parse(mConfiguration)));
        route("mobile",                     false,  false,   call -> new Raw(Json.parse(mConfiguration)));
        route("oauth/authorize",            false,  false,   this::oauthAuthorize);
        route("payments/documents",         false,  false,   call -> new Page("<html><head><title>My documents</title></head>"
                + "<body><h1>My documents</h1><p>No documents yet.</p></body></html>", null));
        route("o/oauth2/token",             false,  false,   this::oauthExchangeCode);
        route("oauth/code",                 false,  false,   this::oauthMailCode);
        route("api/v1/auth/phone/code",     false,  false,   this::phoneSignInCode);
        route("api/v1/auth/phone/confirm",  false,  false,   this::phoneSignInConfirm);
    }

    private void route(String path, boolean legacy, boolean needsSession, Handler handler) {
        mRoutes.put(path, new Route(handler, legacy, needsSession));
    }

    // ---- lifecycle and test access ----

    /** Starts on a free port; started again after stop(), on the port it had (the app keeps its address). */
    public synchronized MailServiceStub start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mPort), 0);
        mPort = mServer.getAddress().getPort();
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mail-service-stub");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::serve);
        mServer.start();
        return this;
    }

    private int mPort;

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    public int getPort() {
        return mPort;
    }

    /** The value for the preference ru.pelraro.preference_host_<key>. */
    public String getHost() {
        return "127.0.0.1:" + getPort();
    }

    /** The value for the preference ru.pelraro.preference_scheme_<key>. */
    public String getScheme() {
        return "http";
    }

    /** The ads mobile/banners answers for a slot (JSON maps as RbAdsRequest reads them) and their ttl. */
    public void setBanners(String slot, List<?> banners, long ttlSeconds) {
        mBanners.clear();
        mBanners.addAll(banners);
        mBannersSlot = slot;
        mBannersTtl = ttlSeconds;
    }

    private Object banners(Call call) {
        boolean forSlot = mBannersSlot != null && mBannersSlot.equals(call.param("slot"));
        return new Raw(Json.obj("ttl", mBannersTtl, "banners", forSlot ? mBanners : Collections.emptyList()));
    }

    /** The images mobile/image serves by name. */
    private final Map<String, MailStore.Attachment> mImages = new java.util.concurrent.ConcurrentHashMap<>();

    /** Keeps an image for mobile/image; answers its url there, for a banner to name. */
    public String putImage(String name, String contentType, byte[] data) {
        mImages.put(name, new MailStore.Attachment(name, name, contentType, data));
        return getScheme() + "://" + getHost() + "/mobile/image?name=" + name;
    }

    private Object image(Call call) throws ApiError {
        MailStore.Attachment image = mImages.get(call.require("name"));
        if (image == null) {
            throw new ApiError(404, "image_not_exist", "name", call.param("name"));
        }
        return image;
    }

    private volatile long mThreadAnswerDelay;

    /** Holds each api/v1/threads/thread answer this long (ms) once made, as a slow network would. */
    public void setThreadAnswerDelay(long millis) {
        mThreadAnswerDelay = millis;
    }

    private volatile long mPreviewAnswerDelay;

    /** Holds each picture's preview (api/v1/messages/attach/thumbnail) this long (ms) once made. */
    public void setPreviewAnswerDelay(long millis) {
        mPreviewAnswerDelay = millis;
    }

    private static Object held(Object answer, long delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return answer;
    }

    /** The push settings the device last sent: param name to value. */
    public Map<String, String> getPushSettings() {
        return new LinkedHashMap<>(mPushSettings);
    }

    public MailStore getStore() {
        return mStore;
    }

    public Account addAccount(String login, String password) {
        return mStore.addAccount(login, password);
    }

    /** Puts a message from {@code from} into the account's folder, unread. */
    public Message deliver(String login, long folderId, String from, String subject, String text) {
        return mStore.deliver(mStore.getAccount(login), folderId, from, "",
                Collections.singletonList(login), subject, text, "");
    }

    /** "METHOD /path" of each request served, in order. */
    /** Sets what api/v1/beta/build answers: the beta build and the end of its beta (seconds). */
    public void setBetaState(int build, long betaTimeSeconds) {
        mBetaBuild = build;
        mBetaTime = betaTimeSeconds;
    }

    /**
     * Adds to the configuration's IMAP providers ("imap_redirect") one for the domain: its IMAP and
     * SMTP servers, plain (no SSL), e.g. a GreenMail server on loopback, and its folder names table
     * (Sent, Drafts, Trash and Spam by the app's ids, for a server that marks no special use).
     */
    @SuppressWarnings("unchecked")
    public synchronized void addImapProvider(String domain, String host, int imapPort, int smtpPort) {
        Map<String, Object> configuration = (Map<String, Object>) Json.parse(mConfiguration);
        Map<String, Object> config = (Map<String, Object>) configuration.computeIfAbsent("config", k -> Json.obj());
        // The providers list is a JSON text inside the configuration, as SettingsParser reads it.
        Object known = config.get("imap_redirect");
        List<Object> providers = known == null ? Json.arr() : (List<Object>) Json.parse((String) known);
        providers.add(Json.obj("name", domain, "domains", Json.arr(Pattern.quote(domain)),
                "servers", Json.arr(Json.obj("protocol", "imap", "host", host, "port", imapPort, "ssl", false),
                        Json.obj("protocol", "smtp", "host", host, "port", smtpPort, "ssl", false)),
                "folders", Json.arr(Json.obj("name", "Sent", "id", 500000), Json.obj("name", "Drafts", "id", 500001),
                        Json.obj("name", "Trash", "id", 500002), Json.obj("name", "Spam", "id", 950))));
        config.put("imap_redirect", Json.write(providers));
        mConfiguration = Json.write(configuration);
    }

    /** Sets the configuration the omicron endpoint answers with (a JSON object text). */
    public void setConfiguration(String json) {
        Json.parse(json);
        mConfiguration = json;
    }

    public List<String> getRequestLog() {
        return Collections.unmodifiableList(mRequestLog);
    }

    /** Runs the server alone: args are login:password pairs. */
    public static void main(String[] args) throws Exception {
        MailServiceStub stub = new MailServiceStub().start();
        for (String arg : args) {
            int colon = arg.indexOf(':');
            stub.addAccount(arg.substring(0, colon), arg.substring(colon + 1));
        }
        System.out.println("mail service stub on " + stub.getScheme() + "://" + stub.getHost());
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing ----

    static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final Map<String, Object> body;

        ApiError(int status, String error, Object... extra) {
            super(error);
            this.status = status;
            this.body = Json.obj("error", error);
            this.body.putAll(Json.obj(extra));
        }
    }

    /** An attachment's bytes, written as they are. */
    private Object attachmentData(Call call) throws ApiError {
        synchronized (mStore) {
            MailStore.Attachment a = message(call, call.require("id")).attachments.get(call.require("attach"));
            if (a == null) {
                throw new ApiError(404, "attach_not_exist", "attach", call.param("attach"));
            }
            return a;
        }
    }

    /** A picture's preview: the stored picture as it is (the app decodes it at the size it asks). */
    private Object attachmentThumbnail(Call call) throws ApiError {
        synchronized (mStore) {
            for (Message m : call.account.messages.values()) {
                MailStore.Attachment a = m.attachments.get(call.require("id"));
                if (a != null && a.contentType.startsWith("image/")) {
                    return a;
                }
            }
            throw new ApiError(404, "attach_not_exist", "id", call.param("id"));
        }
    }

    /** A body written as it is, without the envelope. */
    private static final class Raw {
        final Object value;

        Raw(Object value) {
            this.value = value;
        }
    }

    final class Call {
        final HttpExchange exchange;
        final Map<String, List<String>> params;
        final boolean legacy;
        Session session;
        Account account;

        Call(HttpExchange exchange, Map<String, List<String>> params, boolean legacy) {
            this.exchange = exchange;
            this.params = params;
            this.legacy = legacy;
        }

        String param(String... names) {
            for (String name : names) {
                List<String> values = params.get(name.toLowerCase(Locale.ROOT));
                if (values != null && !values.isEmpty()) {
                    return values.get(0);
                }
            }
            return null;
        }

        String require(String... names) throws ApiError {
            String value = param(names);
            if (value == null || value.isEmpty()) {
                throw new ApiError(400, "missing_param", "param", names[0]);
            }
            return value;
        }

        long longParam(long def, String... names) throws ApiError {
            String value = param(names);
            if (value == null || value.isEmpty()) {
                return def;
            }
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, "invalid_param", "param", names[0]);
            }
        }

        boolean flag(String... names) {
            String value = param(names);
            return value != null && (value.equals("1") || value.equalsIgnoreCase("true"));
        }

        /** All values of the names, each a JSON array, a comma list or one value. */
        List<String> list(String... names) throws ApiError {
            Set<String> result = new LinkedHashSet<>();
            for (String name : names) {
                List<String> values = params.get(name.toLowerCase(Locale.ROOT));
                if (values == null) {
                    continue;
                }
                for (String value : values) {
                    String v = value.trim();
                    if (v.startsWith("[")) {
                        try {
                            for (Object item : (List<?>) Json.parse(v)) {
                                result.add(String.valueOf(item));
                            }
                        } catch (RuntimeException e) {
                            throw new ApiError(400, "invalid_param", "param", name);
                        }
                    } else {
                        for (String part : v.split(",")) {
                            if (!part.trim().isEmpty()) {
                                result.add(part.trim());
                            }
                        }
                    }
                }
            }
            return new ArrayList<>(result);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            mRequestLog.add(exchange.getRequestMethod() + " /" + path);
            Route route = mRoutes.get(path);
            if (route == null) {
                send(exchange, 404, "text/plain", "No such endpoint: /" + path);
                return;
            }
            Call call = new Call(exchange, readParams(exchange), route.legacy);
            Object result;
            int status = 200;
            try {
                if (route.needsSession) {
                    authenticate(call);
                }
                result = route.handler.handle(call);
            } catch (ApiError e) {
                status = e.status;
                result = e.body;
                if (route.legacy) {
                    Map<String, Object> legacyBody = Json.obj("Error", e.getMessage());
                    legacyBody.putAll(e.body);
                    legacyBody.remove("error");
                    result = legacyBody;
                }
            }
            String email = call.account == null ? "" : call.account.login;
            Object out;
            if (result instanceof MailStore.Attachment) {
                MailStore.Attachment a = (MailStore.Attachment) result;
                exchange.getResponseHeaders().set("Content-Type", a.contentType);
                exchange.sendResponseHeaders(200, a.data.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(a.data);
                }
                return;
            }
            if (result instanceof Page) {
                Page page = (Page) result;
                if (page.location != null) {
                    exchange.getResponseHeaders().set("Location", page.location);
                    exchange.sendResponseHeaders(302, -1);
                } else {
                    send(exchange, 200, "text/html; charset=utf-8", page.html);
                }
                return;
            }
            if (result instanceof Raw) {
                out = ((Raw) result).value;
            } else if (route.legacy) {
                out = Json.arr(status, email, result);
            } else {
                out = Json.obj("status", status, "email", email, "body", result);
            }
            send(exchange, 200, "application/json; charset=utf-8", Json.write(out));
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, List<String>> readParams(HttpExchange exchange) throws IOException {
        Map<String, List<String>> params = new LinkedHashMap<>();
        addUrlEncoded(params, exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        if (body.length > 0) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String text = new String(body, StandardCharsets.UTF_8);
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                addMultipart(params, type, body);
            } else if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                Object json = Json.parse(text);
                if (json instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) json).entrySet()) {
                        Object v = e.getValue();
                        put(params, String.valueOf(e.getKey()), v instanceof String ? (String) v : Json.write(v));
                    }
                }
            } else {
                addUrlEncoded(params, text);
            }
        }
        return params;
    }

    private static void addUrlEncoded(Map<String, List<String>> params, String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            put(params, URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void put(Map<String, List<String>> params, String name, String value) {
        params.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(value);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) != -1) {
            out.write(chunk, 0, read);
        }
        return out.toByteArray();
    }

    // ---- session ----

    private void authenticate(Call call) throws ApiError {
        String sid = sessionId(call);
        Session session = mStore.findSession(sid);
        if (session == null) {
            throw new ApiError(403, mStore.isExpiredSession(sid) ? "expired_session" : "invalid_session");
        }
        String email = call.param("email");
        if (email != null && !email.isEmpty() && !email.equalsIgnoreCase(session.login)) {
            throw new ApiError(403, "invalid_session");
        }
        call.session = session;
        call.account = mStore.getAccount(session.login);
    }

    private static String sessionId(Call call) {
        String cookies = call.exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase(SESSION_COOKIE)) {
                    return pair[1].trim();
                }
            }
        }
        String authorization = call.exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null) {
            String[] parts = authorization.trim().split("\\s+", 2);
            return parts.length == 2 ? parts[1] : parts[0];
        }
        return call.param("token", "access_token", "session", "sid");
    }

    // ---- auth ----

    /** OAuth2 token endpoint; errors come as {"error":..} in a 200 answer. */
    private Object token(Call call) {
        String grant = call.param("grant_type");
        Account account;
        if ("refresh_token".equals(grant)) {
            account = mStore.getAccount(mStore.refreshTokenOwner(call.param("refresh_token")));
            if (account == null) {
                return new Raw(Json.obj("error", "invalid_grant", "error_description", "unknown refresh token"));
            }
        } else if (grant == null || "password".equals(grant)) {
            account = mStore.checkPassword(call.param("username", "login"), call.param("password"));
            if (account == null) {
                return new Raw(Json.obj("error", "invalid_credentials", "error_description", "wrong login or password"));
            }
        } else {
            return new Raw(Json.obj("error", "unsupported_grant_type"));
        }
        Session session = mStore.openSession(account);
        Map<String, Object> answer = Json.obj("access_token", session.id, "token_type", "bearer",
                "expires_in", MailStore.ACCESS_TOKEN_LIFETIME_SECONDS);
        answer.put("refresh_token", "refresh_token".equals(grant) ? call.param("refresh_token") : mStore.newRefreshToken(account));
        return new Raw(answer);
    }

    /**
     * Login of the legacy API with Login+Password, or with access_token (a live session, e.g. from
     * /token): the new session comes in the Mpop cookie.
     */
    private Object legacyAuth(Call call) throws ApiError {
        Account account;
        String token = call.param("access_token", "token");
        String phoneToken = call.param("PhoneToken");
        if (call.param("Password") == null && phoneToken != null) {
            String[] owner = mPhoneTokens.remove(phoneToken);
            account = owner == null || !owner[0].equals(call.param("Login")) ? null : mStore.getAccount(owner[0]);
        } else if (call.param("Password") == null && token != null) {
            Session session = mStore.findSession(token);
            account = session == null ? null : mStore.getAccount(session.login);
        } else {
            account = mStore.checkPassword(call.param("Login", "username"), call.param("Password"));
        }
        if (account == null) {
            throw new ApiError(403, "invalid_credentials");
        }
        Session session = mStore.openSession(account);
        call.account = account;
        call.exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session.id + "; Path=/; HttpOnly");
        return Json.obj("session", session.id, "expires_in", MailStore.ACCESS_TOKEN_LIFETIME_SECONDS);
    }

    private Object logout(Call call) {
        mStore.closeSession(call.session.id);
        return Json.obj();
    }

    private Object user(Call call) {
        Account a = call.account;
        return Json.obj("id", a.userId, "email", a.login, "login", a.login,
                "first_name", a.firstName, "last_name", a.lastName, "avatar", "",
                "meta_threads", "true".equals(a.options.get("meta_threads")));
    }

    /** The account's phones: the verified one (Account.phone) with its operator, if set. */
    private Object userData(Call call) {
        List<Object> phones = new ArrayList<>();
        Account a = call.account;
        if (a.phone != null) {
            phones.add(Json.obj("phone", a.phone, "operator", a.phoneOperator == null ? "" : a.phoneOperator,
                    "verified", true));
        }
        return Json.obj("phones", phones);
    }

    private Object userEdit(Call call) {
        String first = call.param("first_name", "firstname");
        String last = call.param("last_name", "lastname");
        synchronized (mStore) {
            for (String option : new String[]{"privacy_policy_accepted", "personal_data_processing_denied",
                    "newsletters_agreed", "meta_threads"}) {
                if (call.param(option) != null) {
                    call.account.options.put(option, String.valueOf(call.flag(option)));
                }
            }
            if (first != null) {
                call.account.firstName = first;
            }
            if (last != null) {
                call.account.lastName = last;
            }
        }
        return user(call);
    }

    // ---- folders ----

    private Folder folder(Call call, long id) throws ApiError {
        Folder folder = call.account.folders.get(id);
        if (folder == null) {
            throw new ApiError(404, "folder_not_exist", "folder", id);
        }
        return folder;
    }

    private Folder readableFolder(Call call, long id) throws ApiError {
        Folder folder = folder(call, id);
        if (!mStore.canRead(call.session, folder)) {
            throw new ApiError(423, "folder_access_denied", "folder", id);
        }
        return folder;
    }

    private static boolean isSystem(long id) {
        return id == MailStore.INBOX || id == MailStore.SPAM || id == MailStore.SENT
                || id == MailStore.DRAFTS || id == MailStore.TRASH;
    }

    private Map<String, Object> folderJson(Call call, Folder f) {
        return Json.obj("id", f.id, "name", f.name, "parent", f.parentId,
                "messages_total", mStore.messagesIn(call.account, f.id).size(),
                "messages_unread", mStore.unreadIn(call.account, f.id),
                "has_password", f.password != null, "access", mStore.canRead(call.session, f),
                "system", isSystem(f.id));
    }

    private Object folders(Call call) {
        synchronized (mStore) {
            List<Object> list = new ArrayList<>();
            for (Folder f : call.account.folders.values()) {
                list.add(folderJson(call, f));
            }
            return list;
        }
    }

    /** [status, email, {"unread","total"}, unread, total, folder count, now, last change, folders]. */
    private Object checkNew(Call call) {
        synchronized (mStore) {
            List<Object> folders = new ArrayList<>();
            int unread = 0;
            for (Folder f : call.account.folders.values()) {
                int total = mStore.messagesIn(call.account, f.id).size();
                int fUnread = mStore.unreadIn(call.account, f.id);
                unread += fUnread;
                folders.add(Json.arr(f.id, f.name, f.parentId, total, fUnread,
                        f.password != null ? 1 : 0, mStore.canRead(call.session, f) ? 1 : 0));
            }
            long lastChange = 0;
            for (Message m : call.account.messages.values()) {
                lastChange = Math.max(lastChange, m.date);
            }
            int total = call.account.messages.size();
            return new Raw(Json.arr(200, call.account.login, Json.obj("unread", unread, "total", total),
                    unread, total, folders.size(), System.currentTimeMillis() / 1000, lastChange, folders));
        }
    }

    private Folder folderByIdOrName(Call call, String value) throws ApiError {
        synchronized (mStore) {
            for (Folder f : call.account.folders.values()) {
                if (String.valueOf(f.id).equals(value) || f.name.equalsIgnoreCase(value)) {
                    return f;
                }
            }
        }
        throw new ApiError(404, "folder_not_exist", "folder", value);
    }

    private Object login(Call call, Folder folder) throws ApiError {
        String password = call.param("password");
        synchronized (mStore) {
            if (folder.password != null && !folder.password.equals(password)) {
                throw new ApiError(400, "invalid_password", "folder", folder.id);
            }
            call.session.openFolders.add(folder.id);
        }
        return folderJson(call, folder);
    }

    private Object legacyFolderLogin(Call call) throws ApiError {
        if (call.flag("logout_all_folders")) {
            synchronized (mStore) {
                call.session.openFolders.clear();
            }
            return Json.obj();
        }
        return login(call, folderByIdOrName(call, call.require("folder")));
    }

    private Object folderOpen(Call call) throws ApiError {
        return login(call, folderByIdOrName(call, call.require("id", "folder")));
    }

    private Object folderClose(Call call) throws ApiError {
        List<Object> closed = new ArrayList<>();
        synchronized (mStore) {
            for (String id : call.list("ids", "id")) {
                if (call.session.openFolders.remove(parseId(id))) {
                    closed.add(parseId(id));
                }
            }
        }
        return Json.obj("closed", closed);
    }

    private Object folderAdd(Call call) throws ApiError {
        String name = call.require("name");
        long parent = call.longParam(-1, "parent", "parent_id");
        synchronized (mStore) {
            if (parent != -1) {
                folder(call, parent);
            }
            for (Folder f : call.account.folders.values()) {
                if (f.parentId == parent && f.name.equalsIgnoreCase(name)) {
                    throw new ApiError(400, "folder_exists", "folder", f.id);
                }
            }
            return folderJson(call, mStore.createFolder(call.account, name, parent, call.param("password")));
        }
    }

    private Object folderEdit(Call call) throws ApiError {
        synchronized (mStore) {
            Folder folder = folder(call, call.longParam(-2, "id", "folder"));
            String name = call.param("name");
            if (name != null && !name.equals(folder.name)) {
                if (isSystem(folder.id)) {
                    throw new ApiError(400, "system_folder", "folder", folder.id);
                }
                folder.name = name;
            }
            if (call.param("parent", "parent_id") != null && !isSystem(folder.id)) {
                long parent = call.longParam(-1, "parent", "parent_id");
                if (parent != -1) {
                    folder(call, parent);
                }
                folder.parentId = parent;
            }
            String password = call.param("password");
            if (password != null) {
                folder.password = password.isEmpty() ? null : password;
            }
            return folderJson(call, folder);
        }
    }

    /** Deletes a user folder; its messages go to Trash, its subfolders up one level. */
    private Object folderRemove(Call call) throws ApiError {
        synchronized (mStore) {
            List<Object> removed = new ArrayList<>();
            for (String id : call.list("ids", "id", "folder")) {
                Folder folder = folder(call, parseId(id));
                if (isSystem(folder.id)) {
                    throw new ApiError(400, "system_folder", "folder", folder.id);
                }
                mStore.move(call.account, mStore.messagesIn(call.account, folder.id), MailStore.TRASH);
                for (Folder f : call.account.folders.values()) {
                    if (f.parentId == folder.id) {
                        f.parentId = folder.parentId;
                    }
                }
                call.account.folders.remove(folder.id);
                removed.add(folder.id);
            }
            return Json.obj("removed", removed);
        }
    }

    /** Deletes every message of the folder for good. */
    private Object folderClear(Call call) throws ApiError {
        synchronized (mStore) {
            Folder folder = readableFolder(call, call.longParam(-2, "id", "folder"));
            int removed = mStore.move(call.account, mStore.messagesIn(call.account, folder.id), MailStore.DELETE);
            return Json.obj("folder", folder.id, "removed", removed);
        }
    }

    // ---- messages ----

    private static long parseId(String id) throws ApiError {
        try {
            return Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "invalid_param", "param", "id");
        }
    }

    private static Map<String, Object> address(String email, String name) {
        return Json.obj("email", email, "name", name == null ? "" : name);
    }

    private static List<Object> addresses(List<String> emails) {
        List<Object> list = new ArrayList<>();
        for (String email : emails) {
            list.add(address(email, ""));
        }
        return list;
    }

    private static String snippet(Message m) {
        String text = m.text.isEmpty() ? m.html.replaceAll("<[^>]*>", "") : m.text;
        text = text.replaceAll("\\s+", " ").trim();
        return text.length() > 100 ? text.substring(0, 100) : text;
    }

    private static Map<String, Object> messageJson(Message m) {
        Map<String, Object> json = Json.obj("id", m.id, "thread_id", m.threadId, "folder", m.folderId,
                "date", m.date, "subject", m.subject, "snippet", snippet(m),
                "from", address(m.from, m.fromName), "to", addresses(m.to), "cc", addresses(m.cc),
                "unread", m.unread, "flagged", m.flagged, "has_attach", !m.attachments.isEmpty(), "reply_to_id", m.inReplyTo,
                "replied", m.replied, "forwarded", m.forwarded);
        if (m.folderId == MailStore.SENT || m.folderId == MailStore.DRAFTS) {
            json.put("bcc", addresses(m.bcc));
        }
        return json;
    }

    private static <T> List<T> page(Call call, List<T> all) throws ApiError {
        long limit = Math.max(0, call.longParam(50, "limit", "page_size"));
        long offset = call.longParam(-1, "offset");
        if (offset < 0) {
            offset = Math.max(0, (call.longParam(1, "page") - 1) * limit);
        }
        int from = (int) Math.min(offset, all.size());
        int to = (int) Math.min(all.size(), from + limit);
        return all.subList(from, to);
    }

    private Object messages(Call call) throws ApiError {
        synchronized (mStore) {
            Folder folder = readableFolder(call, call.longParam(MailStore.INBOX, "folder", "folder_id"));
            List<Message> all = mStore.messagesIn(call.account, folder.id);
            List<Object> list = new ArrayList<>();
            for (Message m : page(call, all)) {
                list.add(messageJson(m));
            }
            return Json.obj("folder", folder.id, "total", all.size(),
                    "unread", mStore.unreadIn(call.account, folder.id), "messages", list);
        }
    }

    private Message message(Call call, String id) throws ApiError {
        Message m = call.account.messages.get(id);
        if (m == null) {
            throw new ApiError(404, "message_not_exist", "id", id);
        }
        readableFolder(call, m.folderId);
        return m;
    }

    private Object messageContent(Call call) throws ApiError {
        synchronized (mStore) {
            Message m = message(call, call.require("id", "message_id"));
            Map<String, Object> json = messageJson(m);
            json.put("text", m.text);
            json.put("html", m.html.isEmpty() ? "<p>" + escapeHtml(m.text).replace("\n", "<br>") + "</p>" : m.html);
            List<Object> attachments = new ArrayList<>();
            for (MailStore.Attachment a : m.attachments.values()) {
                attachments.add(Json.obj("id", a.id, "name", a.name, "size", a.data.length, "content_type", a.contentType,
                        "show_thumbnail", a.contentType.startsWith("image/"),
                        "download_link", getScheme() + "://" + getHost() + "/api/v1/messages/attach?id=" + m.id + "&attach=" + a.id));
            }
            json.put("attachments", attachments);
            json.put("reply_to", Json.arr(address(m.from, m.fromName)));
            if (m.bill != null) {
                json.put("mailru_bill", m.bill);
            }
            return json;
        }
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private List<Message> messagesByIds(Call call) throws ApiError {
        List<Message> result = new ArrayList<>();
        for (String id : call.list("ids", "id")) {
            result.add(message(call, id));
        }
        if (result.isEmpty()) {
            throw new ApiError(400, "missing_param", "param", "ids");
        }
        return result;
    }

    /**
     * Applies mark params to the messages: unread_set / unread_unset / flag_set / flag_unset
     * (id lists, for the messages they name), or unread=0|1 / flagged=0|1 (for all of them).
     */
    private int applyMarks(Call call, List<Message> all, boolean byIds) throws ApiError {
        int changed = 0;
        String[] ops = {"unread_set", "unread_unset", "flag_set", "flag_unset"};
        for (String op : ops) {
            List<String> ids = call.list(op);
            for (Message m : all) {
                if (!ids.contains(byIds ? m.id : m.threadId)) {
                    continue;
                }
                changed += mark(m, op.startsWith("unread"), op.endsWith("_set"));
            }
        }
        if (call.param("unread") != null) {
            for (Message m : all) {
                changed += mark(m, true, call.flag("unread"));
            }
        }
        if (call.param("flagged", "flag") != null) {
            for (Message m : all) {
                changed += mark(m, false, call.flag("flagged", "flag"));
            }
        }
        return changed;
    }

    private static int mark(Message m, boolean unreadFlag, boolean value) {
        if (unreadFlag ? m.unread == value : m.flagged == value) {
            return 0;
        }
        if (unreadFlag) {
            m.unread = value;
        } else {
            m.flagged = value;
        }
        return 1;
    }

    private Object markMessages(Call call) throws ApiError {
        synchronized (mStore) {
            List<Message> targets = new ArrayList<>();
            for (String op : new String[]{"ids", "id", "unread_set", "unread_unset", "flag_set", "flag_unset"}) {
                for (String id : call.list(op)) {
                    Message m = message(call, id);
                    if (!targets.contains(m)) {
                        targets.add(m);
                    }
                }
            }
            return Json.obj("changed", applyMarks(call, targets, true));
        }
    }

    private Object moveMessages(Call call) throws ApiError {
        synchronized (mStore) {
            long to = call.longParam(Long.MIN_VALUE, "folder", "folder_to", "to");
            if (to == Long.MIN_VALUE) {
                throw new ApiError(400, "missing_param", "param", "folder");
            }
            return moveMessagesTo(call, to);
        }
    }

    private Object moveMessagesTo(Call call, long to) throws ApiError {
        synchronized (mStore) {
            if (to != MailStore.DELETE) {
                folder(call, to);
            }
            return Json.obj("changed", mStore.move(call.account, messagesByIds(call), to), "folder", to);
        }
    }

    private Object removeMessages(Call call) throws ApiError {
        synchronized (mStore) {
            return Json.obj("changed", mStore.remove(call.account, messagesByIds(call)));
        }
    }

    private Object markAll(Call call) throws ApiError {
        synchronized (mStore) {
            Folder folder = readableFolder(call, call.longParam(MailStore.INBOX, "folder", "id"));
            List<Message> all = mStore.messagesIn(call.account, folder.id);
            if (call.param("unread") == null && call.param("flagged", "flag") == null) {
                throw new ApiError(400, "missing_param", "param", "unread");
            }
            return Json.obj("changed", applyMarks(call, all, true));
        }
    }

    private Object moveAll(Call call) throws ApiError {
        synchronized (mStore) {
            Folder from = readableFolder(call, call.longParam(-2, "from", "folder_from"));
            long to = call.longParam(-2, "to", "folder_to", "folder");
            if (to != MailStore.DELETE) {
                folder(call, to);
            }
            List<Message> moved = new ArrayList<>(mStore.messagesIn(call.account, from.id));
            List<String> senders = call.list("senders");
            if (!senders.isEmpty()) {
                moved.removeIf(m -> !senders.contains(m.from));
            }
            return Json.obj("changed", mStore.move(call.account, moved, to));
        }
    }

    private Object removeAll(Call call) throws ApiError {
        synchronized (mStore) {
            Folder folder = readableFolder(call, call.longParam(-2, "folder", "id"));
            return Json.obj("changed", mStore.remove(call.account, mStore.messagesIn(call.account, folder.id)));
        }
    }

    private Object search(Call call) throws ApiError {
        synchronized (mStore) {
            String q = lower(call.param("q", "query"));
            String from = lower(call.param("from"));
            String subject = lower(call.param("subject"));
            String to = lower(call.param("to"));
            long dateFrom = call.longParam(Long.MIN_VALUE, "date_from");
            long dateTo = call.longParam(Long.MAX_VALUE, "date_to");
            Long folderId = call.param("folder") == null ? null : call.longParam(0, "folder");
            if (folderId != null) {
                readableFolder(call, folderId);
            }
            List<Message> found = new ArrayList<>();
            for (Message m : call.account.messages.values()) {
                Folder f = call.account.folders.get(m.folderId);
                boolean inScope = folderId != null ? m.folderId == folderId
                        : m.folderId != MailStore.TRASH && m.folderId != MailStore.SPAM && f != null && mStore.canRead(call.session, f);
                if (!inScope
                        || (q != null && !(contains(m.subject, q) || contains(m.text, q) || contains(m.from, q)
                                || contains(m.fromName, q) || contains(String.join(" ", m.to), q)))
                        || (from != null && !(contains(m.from, from) || contains(m.fromName, from)))
                        || (subject != null && !contains(m.subject, subject))
                        || (to != null && !contains(String.join(" ", m.to), to))
                        || m.date < dateFrom || m.date > dateTo
                        || (call.flag("unread") && !m.unread)
                        || (call.flag("flagged") && !m.flagged)
                        || (call.flag("attachments") && m.attachments.isEmpty())) {
                    continue;
                }
                found.add(m);
            }
            found.sort((a, b) -> Long.compare(b.date, a.date));
            List<Object> list = new ArrayList<>();
            for (Message m : page(call, found)) {
                list.add(messageJson(m));
            }
            return Json.obj("total", found.size(), "messages", list);
        }
    }

    private static String lower(String s) {
        return s == null || s.isEmpty() ? null : s.toLowerCase(Locale.ROOT);
    }

    private static boolean contains(String text, String lowerNeedle) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(lowerNeedle);
    }

    /** "a@x, Name <b@y>; c@z" -> [a@x, b@y, c@z]; null entry when one is malformed. */
    private static List<String> parseAddresses(String value, List<String> invalid) {
        List<String> result = new ArrayList<>();
        if (value == null) {
            return result;
        }
        for (String part : value.split("[,;]")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            Matcher named = NAMED_ADDRESS.matcher(p);
            String email = named.matches() ? named.group(2).trim() : p;
            if (ADDRESS.matcher(email).matches()) {
                result.add(email);
            } else {
                invalid.add(p);
            }
        }
        return result;
    }

    /**
     * Sends (or with draft=1 saves to Drafts): the copy lands in the sender's Sent, and one in the
     * Inbox of each local account among to/cc/bcc. A draft named by draft_id is replaced: the
     * letter answers or forwards what the draft did, unless it names another. A letter sent marks
     * the message it answers replied, the one it forwards forwarded.
     */
    private Object send(Call call) throws ApiError {
        List<String> invalid = new ArrayList<>();
        List<String> to = parseAddresses(call.param("to"), invalid);
        List<String> cc = parseAddresses(call.param("cc"), invalid);
        List<String> bcc = parseAddresses(call.param("bcc"), invalid);
        boolean draft = call.flag("draft", "save_as_draft", "savedraft");
        if (!invalid.isEmpty()) {
            if (call.legacy) {
                return Json.obj("Error", "Invalid address: " + invalid.get(0), "ShowSecurityImage", 0);
            }
            throw new ApiError(400, "invalid_address", "address", invalid.get(0));
        }
        if (!draft && to.isEmpty() && cc.isEmpty() && bcc.isEmpty()) {
            if (call.legacy) {
                return Json.obj("Error", "No recipients", "ShowSecurityImage", 0);
            }
            throw new ApiError(400, "no_recipients");
        }
        String subject = call.param("subject");
        String text = call.param("body", "text", "body_plain");
        String html = call.param("htmlmessage", "html", "body_html");
        String inReplyTo = call.param("reply_to", "in_reply_to", "reply", "forward");
        boolean forward = call.param("reply_to", "in_reply_to", "reply") == null && call.param("forward") != null;
        synchronized (mStore) {
            Account sender = call.account;
            // before the draft goes: the files named may be its own
            List<MailStore.Attachment> files = attachments(call, sender);
            String draftId = call.param("draft_id", "sending_mode_message_id");
            if (draftId != null) {
                Message old = sender.messages.get(draftId);
                if (old != null && old.folderId == MailStore.DRAFTS) {
                    sender.messages.remove(draftId);
                    forward = inReplyTo != null ? forward : old.forward;
                    inReplyTo = inReplyTo != null ? inReplyTo : old.inReplyTo;
                }
            }
            String name = (sender.firstName + " " + sender.lastName).trim();
            Message own = mStore.deliver(sender, draft ? MailStore.DRAFTS : MailStore.SENT, sender.login, name,
                    to, subject, text, html);
            own.cc = cc;
            own.bcc = bcc;
            own.unread = false;
            own.inReplyTo = inReplyTo != null && sender.messages.containsKey(inReplyTo) ? inReplyTo : null;
            own.forward = forward;
            own.threadId = mStore.findThread(sender, own.subject, own.inReplyTo);
            attachAll(own, files);
            List<Object> delivered = new ArrayList<>();
            if (!draft && own.inReplyTo != null) {
                sender.messages.get(own.inReplyTo).replied |= !forward;
                sender.messages.get(own.inReplyTo).forwarded |= forward;
            }
            if (!draft) {
                List<String> all = new ArrayList<>(to);
                all.addAll(cc);
                all.addAll(bcc);
                for (Account recipient : mStore.localRecipients(all)) {
                    Message copy = mStore.deliver(recipient, MailStore.INBOX, sender.login, name, to, subject, text, html);
                    copy.cc = cc;
                    attachAll(copy, files);
                    delivered.add(recipient.login);
                }
            }
            Map<String, Object> result = Json.obj("id", own.id, "thread_id", own.threadId,
                    "folder", own.folderId, "delivered", delivered);
            if (call.legacy) {
                result.put("Error", "");
                result.put("ShowSecurityImage", 0);
            }
            return result;
        }
    }

    /**
     * The files a letter carries: each "attach" value {"name","type","data" (Base64)} or {"name","id"}
     * (a file the account has on the service), then, for a forward, those of the forwarded message.
     */
    private static List<MailStore.Attachment> attachments(Call call, Account sender) throws ApiError {
        List<MailStore.Attachment> files = new ArrayList<>();
        List<String> values = call.params.get("attach");
        for (String value : values == null ? new ArrayList<String>() : values) {
            try {
                Map<?, ?> file = (Map<?, ?>) Json.parse(value);
                Object type = file.get("type");
                if (file.get("data") == null) {
                    MailStore.Attachment named = null;
                    for (Message m : sender.messages.values()) {
                        named = named != null ? named : m.attachments.get(String.valueOf(file.get("id")));
                    }
                    files.add(java.util.Objects.requireNonNull(named));
                    continue;
                }
                files.add(new MailStore.Attachment(null, String.valueOf(file.get("name")),
                        type == null ? "application/octet-stream" : String.valueOf(type),
                        java.util.Base64.getDecoder().decode(String.valueOf(file.get("data")))));
            } catch (RuntimeException e) {
                throw new ApiError(400, "invalid_param", "param", "attach");
            }
        }
        Message forwarded = call.param("forward") == null ? null : sender.messages.get(call.param("forward"));
        if (forwarded != null) {
            files.addAll(forwarded.attachments.values());
        }
        return files;
    }

    private void attachAll(Message message, List<MailStore.Attachment> files) {
        for (MailStore.Attachment file : files) {
            mStore.attach(message, file.name, file.contentType, file.data);
        }
    }

    /** Redirect: the message as it is to new recipients; [status, email, [{"status":"SEND"|error}]]. */
    private Object bounce(Call call) throws ApiError {
        List<String> invalid = new ArrayList<>();
        List<String> to = parseAddresses(call.param("to"), invalid);
        if (!invalid.isEmpty() || to.isEmpty()) {
            return Json.arr(Json.obj("status", "Invalid address: " + (invalid.isEmpty() ? "" : invalid.get(0))));
        }
        synchronized (mStore) {
            Message m = message(call, call.require("id", "message_id"));
            for (Account recipient : mStore.localRecipients(to)) {
                Message copy = mStore.deliver(recipient, MailStore.INBOX, m.from, m.fromName, m.to, m.subject, m.text, m.html);
                copy.cc = new ArrayList<>(m.cc);
            }
            return Json.arr(Json.obj("status", "SEND", "id", m.id));
        }
    }

    // ---- threads ----

    private Map<String, Object> threadJson(Account account, String threadId, long folderId, List<Message> inFolder) {
        Message last = inFolder.get(0);
        int unread = 0;
        boolean flagged = false;
        Map<String, Object> people = new LinkedHashMap<>();
        for (Message m : inFolder) {
            unread += m.unread ? 1 : 0;
            flagged |= m.flagged;
            people.putIfAbsent(m.from, address(m.from, m.fromName));
        }
        Set<Long> folders = new LinkedHashSet<>();
        for (Message m : mStore.threadMessages(account, threadId, null)) {
            folders.add(m.folderId);
        }
        return Json.obj("id", threadId, "folder", folderId, "subject", last.subject, "snippet", snippet(last),
                "date", last.date, "from", address(last.from, last.fromName), "to", addresses(last.to),
                "has_attach", !last.attachments.isEmpty(),
                "messages_total", inFolder.size(), "messages_unread", unread, "flagged", flagged,
                "replied", last.replied, "forwarded", last.forwarded,
                "last_message_id", last.id, "folders", new ArrayList<>(folders),
                "correspondents", new ArrayList<>(people.values()));
    }

    private Object threads(Call call) throws ApiError {
        synchronized (mStore) {
            Folder folder = readableFolder(call, call.longParam(MailStore.INBOX, "folder", "folder_id"));
            Map<String, List<Message>> byThread = new LinkedHashMap<>();
            for (Message m : mStore.messagesIn(call.account, folder.id)) {
                byThread.computeIfAbsent(m.threadId, k -> new ArrayList<>()).add(m);
            }
            List<Map<String, Object>> all = new ArrayList<>();
            int unreadThreads = 0;
            for (Map.Entry<String, List<Message>> e : byThread.entrySet()) {
                Map<String, Object> json = threadJson(call.account, e.getKey(), folder.id, e.getValue());
                unreadThreads += ((Integer) json.get("messages_unread")) > 0 ? 1 : 0;
                all.add(json);
            }
            return Json.obj("folder", folder.id, "total", all.size(), "unread", unreadThreads,
                    "folder_info", folderJson(call, folder), "threads", new ArrayList<Object>(page(call, all)));
        }
    }

    private Object thread(Call call) throws ApiError {
        synchronized (mStore) {
            String id = call.require("id", "thread_id");
            Long folderId = call.param("folder") == null ? null : call.longParam(0, "folder");
            List<Message> messages = new ArrayList<>();
            for (Message m : mStore.threadMessages(call.account, id, folderId)) {
                Folder f = call.account.folders.get(m.folderId);
                if (f != null && mStore.canRead(call.session, f)) {
                    messages.add(m);
                }
            }
            if (messages.isEmpty()) {
                if (folderId != null) {
                    readableFolder(call, folderId);
                }
                throw new ApiError(404, "thread_not_exist", "id", id);
            }
            List<Object> list = new ArrayList<>();
            for (Message m : page(call, messages)) {
                list.add(messageJson(m));
            }
            return Json.obj("thread", threadJson(call.account, id, folderId == null ? messages.get(0).folderId : folderId, messages),
                    "total", messages.size(), "messages", list);
        }
    }

    /** Messages of the threads in "ids", only those in folder "from" when given. */
    private List<Message> threadsByIds(Call call, String... idParams) throws ApiError {
        Long from = call.param("from", "folder_from") == null ? null : call.longParam(0, "from", "folder_from");
        List<Message> result = new ArrayList<>();
        for (String id : call.list(idParams)) {
            List<Message> messages = mStore.threadMessages(call.account, id, from);
            if (messages.isEmpty()) {
                throw new ApiError(404, "thread_not_exist", "id", id);
            }
            result.addAll(messages);
        }
        return result;
    }

    private Object markThreads(Call call) throws ApiError {
        synchronized (mStore) {
            List<Message> all = threadsByIds(call, "ids", "id", "unread_set", "unread_unset", "flag_set", "flag_unset");
            int changed = 0;
            // unread_set etc. name thread ids here; ids + unread/flagged apply to all
            changed += applyMarks(call, all, false);
            return Json.obj("changed", changed);
        }
    }

    private Object moveThreads(Call call) throws ApiError {
        long to = call.longParam(Long.MIN_VALUE, "folder", "folder_to", "to");
        if (to == Long.MIN_VALUE) {
            throw new ApiError(400, "missing_param", "param", "folder");
        }
        return moveThreadsTo(call, to);
    }

    private Object moveThreadsTo(Call call, long to) throws ApiError {
        synchronized (mStore) {
            if (to != MailStore.DELETE) {
                folder(call, to);
            }
            return Json.obj("changed", mStore.move(call.account, threadsByIds(call, "ids", "id"), to), "folder", to);
        }
    }

    private Object removeThreads(Call call) throws ApiError {
        synchronized (mStore) {
            return Json.obj("changed", mStore.remove(call.account, threadsByIds(call, "ids", "id")));
        }
    }

    // ---- filters ----

    private Object filters(Call call) {
        synchronized (mStore) {
            List<Object> list = new ArrayList<>();
            int order = 0;
            for (MailStore.Filter f : call.account.filters.values()) {
                List<Object> conditions = new ArrayList<>();
                for (String from : f.from) {
                    conditions.add(Json.obj("name", "from", "value", from));
                }
                list.add(Json.obj("id", f.id, "folder", f.folderId, "mark_read", f.markRead,
                        "enabled", f.enabled, "order", order++, "conditions", conditions));
            }
            return Json.obj("filters", list);
        }
    }

    private Object filterAdd(Call call) throws ApiError {
        synchronized (mStore) {
            long folderId = call.longParam(Long.MIN_VALUE, "folder");
            if (folderId == Long.MIN_VALUE) {
                throw new ApiError(400, "missing_param", "param", "folder");
            }
            folder(call, folderId);
            List<String> from = call.list("from");
            if (from.isEmpty()) {
                throw new ApiError(400, "missing_param", "param", "from");
            }
            if (call.account.filters.size() >= FILTERS_LIMIT) {
                throw new ApiError(400, "over_limit");
            }
            return Json.obj("id", mStore.addFilter(call.account, folderId, call.flag("mark_read"), from).id);
        }
    }

    private Object filterEdit(Call call) throws ApiError {
        synchronized (mStore) {
            MailStore.Filter filter = call.account.filters.get(call.require("id"));
            if (filter == null) {
                throw new ApiError(404, "filter_not_exist", "filter", call.param("id"));
            }
            if (call.param("folder") != null) {
                filter.folderId = folder(call, call.longParam(0, "folder")).id;
            }
            if (call.param("mark_read") != null) {
                filter.markRead = call.flag("mark_read");
            }
            List<String> from = call.list("from");
            if (!from.isEmpty()) {
                filter.from.clear();
                filter.from.addAll(from);
            }
            return Json.obj("id", filter.id);
        }
    }

    // ---- user extras: sessions, devices, codes, smart replies, cloud, push, ads ----

    private final Set<String> mCancelledTransactions = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** The transaction ids the app cancelled, as "login/id". */
    public Set<String> getCancelledTransactions() {
        return new java.util.HashSet<>(mCancelledTransactions);
    }

    private Object cancelTransaction(Call call) throws ApiError {
        String id = call.require("transaction_id");
        if (!mCancelledTransactions.add(call.account.login + "/" + id)) {
            throw new ApiError(400, "already_cancelled");
        }
        return Json.obj("cancelled", id);
    }

    private final List<String> mShared = new CopyOnWriteArrayList<>();

    /** Records each invited recipient as "login:msg_type:recipient"; answers how many were sent. */
    private Object share(Call call, String name) {
        List<String> recipients = call.params.get(name);
        int sent = 0;
        if (recipients != null) {
            for (String recipient : recipients) {
                if (recipient != null && !recipient.isEmpty()) {
                    mShared.add(call.account.login + ":" + call.param("msg_type") + ":" + recipient);
                    sent++;
                }
            }
        }
        return Json.obj("sent", sent);
    }

    private Object terminateSessions(Call call) {
        return Json.obj("terminated", mStore.closeOtherSessions(call.account.login, call.session.id));
    }

    private Object syncedAccounts(Call call) throws ApiError {
        synchronized (mStore) {
            call.account.syncedAccounts.clear();
            call.account.syncedAccounts.addAll(call.list("accounts"));
            return Json.obj("accounts", call.account.syncedAccounts.size());
        }
    }

    /** A code goes to the account's own phone, or for change_phone to a new, other phone. */
    private Object tokensSend(Call call) throws ApiError {
        String target = call.require("target");
        String phone = call.param("phone");
        if (call.param("captcha") == null || call.param("captcha").trim().isEmpty()) {
            throw new ApiError(400, "invalid_captcha");
        }
        synchronized (mStore) {
            Account a = call.account;
            if ("change_phone".equals(target)) {
                if (phone == null || phone.isEmpty()) {
                    throw new ApiError(400, "invalid_phone");
                }
                if (phone.equals(a.phone)) {
                    throw new ApiError(400, "same_phone");
                }
            } else if ("delete_account".equals(target) || "check_phone".equals(target)) {
                if (a.phone == null || !a.phone.equals(phone)) {
                    throw new ApiError(400, "invalid_phone");
                }
            } else {
                throw new ApiError(400, "invalid_param", "param", "target");
            }
            a.tokenTarget = target;
            a.tokenPhone = phone;
            return Json.obj("sent", true);
        }
    }

    private Object smartReplies(Call call) throws ApiError {
        synchronized (mStore) {
            return Json.obj("replies", new ArrayList<Object>(message(call, call.require("id")).smartReplies));
        }
    }

    private Object saveToCloud(Call call) throws ApiError {
        String folder = call.require("folder");
        List<String> names = call.list("names");
        if (names.isEmpty()) {
            throw new ApiError(400, "missing_param", "param", "names");
        }
        long size = 0;
        for (String s : call.list("sizes")) {
            try {
                size += Long.parseLong(s);
            } catch (NumberFormatException e) {
                throw new ApiError(400, "invalid_param", "param", "sizes");
            }
        }
        synchronized (mStore) {
            Account a = call.account;
            if (size > a.cloudFreeBytes) {
                throw new ApiError(400, "cloud_is_full");
            }
            a.cloudFreeBytes -= size;
            List<String> files = a.cloud.get(folder);
            if (files == null) {
                files = new ArrayList<>();
                a.cloud.put(folder, files);
            }
            files.addAll(names);
            return Json.obj("folder", folder, "saved", new ArrayList<Object>(names));
        }
    }

    private Object pushSettings(Call call) {
        mPushSettings.clear();
        for (Map.Entry<String, List<String>> e : call.params.entrySet()) {
            if (!e.getValue().isEmpty()) {
                mPushSettings.put(e.getKey(), e.getValue().get(0));
            }
        }
        return Json.obj("no_auth", new ArrayList<Object>());
    }

    private Object filterRemove(Call call) throws ApiError {
        synchronized (mStore) {
            List<String> ids = call.list("ids", "id");
            if (ids.isEmpty()) {
                throw new ApiError(400, "missing_param", "param", "ids");
            }
            for (String id : ids) {
                if (!call.account.filters.containsKey(id)) {
                    throw new ApiError(404, "filter_not_exist", "filter", id);
                }
            }
            for (String id : ids) {
                call.account.filters.remove(id);
            }
            return Json.obj("removed", new ArrayList<Object>(ids));
        }
    }

    /** Addresses seen in the account's messages that match q. */
    private Object suggests(Call call) {
        String q = lower(call.param("q", "query"));
        Map<String, Object> found = new LinkedHashMap<>();
        synchronized (mStore) {
            for (Message m : call.account.messages.values()) {
                List<String> emails = new ArrayList<>(m.to);
                emails.add(m.from);
                for (String email : emails) {
                    if (!email.equalsIgnoreCase(call.account.login) && (q == null || contains(email, q))) {
                        found.putIfAbsent(email.toLowerCase(Locale.ROOT),
                                address(email, email.equals(m.from) ? m.fromName : ""));
                    }
                }
            }
        }
        return Json.obj("items", new ArrayList<>(found.values()));
    }

    // ---- account deletion, phones, clicker token, avatar, attach links, unsubscribe ----

    /** How many filters an account may have. */
    static final int FILTERS_LIMIT = 30;
    private static final int AVATAR_MAX_BYTES = 5 * 1024 * 1024;
    private static final int AVATAR_MIN_SIDE = 100;

    /** Confirmation tokens handed out: token to {login, target, phone}. */
    private final Map<String, String[]> mConfirmTokens = new java.util.concurrent.ConcurrentHashMap<>();
    /** The code sent for "login target phone", made when first asked for. */
    private final Map<String, String> mCodes = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, String> mClickerTokens = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, byte[]> mAvatars = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, Set<String>> mUnsubscribed = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * The code the account's phone got from its last tokens/send (what a user would read off the
     * SMS), or null when none was sent.
     */
    public String getConfirmationCode(String login) {
        Account a = mStore.getAccount(login);
        if (a == null || a.tokenTarget == null) {
            return null;
        }
        return mCodes.computeIfAbsent(a.login + " " + a.tokenTarget + " " + a.tokenPhone,
                k -> String.format(Locale.ROOT, "%0" + CODE_LENGTH + "d", new java.util.Random().nextInt(1000000)));
    }

    /** The avatar bytes the account uploaded last, or null. */
    public byte[] getAvatar(String login) {
        return login == null ? null : mAvatars.get(login.toLowerCase(Locale.ROOT));
    }

    /** "token login" pairs push/unsubscribe ended. */
    private final Set<String> mPushUnsubscribed = java.util.Collections.synchronizedSet(new LinkedHashSet<String>());

    /** Whether push/unsubscribe ended the token's subscription for the login. */
    public boolean isPushUnsubscribed(String token, String login) {
        return mPushUnsubscribed.contains(token + " " + login);
    }

    /** push/unsubscribe: token, login (repeated) -> {"unsubscribed":n}; no session needed. */
    private Object pushUnsubscribe(Call call) throws ApiError {
        String token = call.require("token");
        List<String> logins = call.list("login");
        for (String login : logins) {
            mPushUnsubscribed.add(token + " " + login);
        }
        return Json.obj("unsubscribed", logins.size());
    }

    /** The most addresses signup/check and signup/alternatives offer. */
    private static final int SIGNUP_ALTERNATIVES = 5;

    /** signup/check: email, first_name, last_name -> whether the address is taken, and free ones. */
    private Object signupCheck(Call call) throws ApiError {
        String email = call.require("email").trim().toLowerCase(Locale.ROOT);
        if (!ADDRESS.matcher(email).matches()) {
            throw new ApiError(400, "invalid_email");
        }
        String domain = email.substring(email.indexOf('@') + 1);
        return Json.obj("email", email, "exists", mStore.getAccount(email) != null,
                "alternatives", signupAlternatives(call.param("first_name"), call.param("last_name"), domain));
    }

    /** signup/alternatives: first_name, last_name, domain -> {"alternatives":[..]}. */
    private Object signupAlternatives(Call call) throws ApiError {
        String domain = call.require("domain").trim().toLowerCase(Locale.ROOT);
        return Json.obj("alternatives", signupAlternatives(call.param("first_name"), call.param("last_name"), domain));
    }

    /** Free addresses in the domain made of the name: first.last, last.first, first_last, then numbered. */
    private List<Object> signupAlternatives(String firstName, String lastName, String domain) {
        String first = loginPart(firstName);
        String last = loginPart(lastName);
        List<Object> result = new ArrayList<>();
        if (first.isEmpty() && last.isEmpty()) {
            return result;
        }
        List<String> bases = new ArrayList<>();
        if (!first.isEmpty() && !last.isEmpty()) {
            bases.add(first + "." + last);
            bases.add(last + "." + first);
            bases.add(first + "_" + last);
        } else {
            bases.add(first.isEmpty() ? last : first);
        }
        for (int n = 0; result.size() < SIGNUP_ALTERNATIVES && n < 100; n++) {
            for (String base : bases) {
                String candidate = (n == 0 ? base : base + n) + "@" + domain;
                if (result.size() < SIGNUP_ALTERNATIVES && mStore.getAccount(candidate) == null && !result.contains(candidate)) {
                    result.add(candidate);
                }
            }
        }
        return result;
    }

    private static String loginPart(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
    }

    /** Message id to the category set by m/messages/category. */
    private final Map<String, String> mCategories = new java.util.concurrent.ConcurrentHashMap<>();

    /** The category m/messages/category gave the message, or null. */
    public String getCategory(String messageId) {
        return messageId == null ? null : mCategories.get(messageId);
    }

    /** m/messages/category: id, category, drop=1 (removes it), add_filter -> {"id","category"}. */
    private Object messageCategory(Call call) throws ApiError {
        synchronized (mStore) {
            Message m = message(call, call.require("id"));
            if ("1".equals(call.param("drop")) || call.param("category") == null) {
                mCategories.remove(m.id);
            } else {
                mCategories.put(m.id, call.param("category"));
            }
            return Json.obj("id", m.id, "category", mCategories.get(m.id));
        }
    }

    /**
     * messages/smart: folder, offset, limit -> the folder's page as messages and as threads at once:
     * {"folders":[{"folder","total","unread","threads_enabled" (off, and no threads, when the account's option "threads" is "false"),"last_modified",
     * "messages":[..],"threads":[..]}]}.
     */
    private Object smart(Call call) throws ApiError {
        Map<String, Object> messages = Json.obj();
        synchronized (mStore) {
            Map<String, Object> byMessages = asMap(messages(call));
            Map<String, Object> byThreads = asMap(threads(call));
            boolean threadsOn = !"false".equals(call.account.options.get("threads"));
            Map<String, Object> folder = Json.obj("folder", byMessages.get("folder"), "total", byMessages.get("total"),
                    "unread", byMessages.get("unread"), "folder_info", byThreads.get("folder_info"),
                    "threads_enabled", threadsOn, "last_modified", System.currentTimeMillis() / 1000,
                    "messages", byMessages.get("messages"), "threads", threadsOn ? byThreads.get("threads") : new ArrayList<>());
            List<Object> folders = new ArrayList<>();
            folders.add(folder);
            // A page of none asks for the folder list too (the app sends it after a folder change).
            for (Folder other : call.longParam(50, "limit", "page_size") == 0 ? call.account.folders.values() : new ArrayList<Folder>()) {
                if (other.id != ((Number) byMessages.get("folder")).longValue()) {
                    folders.add(Json.obj("folder", other.id, "total", mStore.messagesIn(call.account, other.id).size(),
                            "unread", mStore.unreadIn(call.account, other.id), "folder_info", folderJson(call, other),
                            "threads_enabled", threadsOn, "last_modified", System.currentTimeMillis() / 1000,
                            "messages", new ArrayList<>(), "threads", new ArrayList<>()));
                }
            }
            messages.put("folders", folders);
        }
        return messages;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object json) {
        return (Map<String, Object>) json;
    }

    /** The senders the account unsubscribed from. */
    public Set<String> getUnsubscribed(String login) {
        Set<String> senders = login == null ? null : mUnsubscribed.get(login.toLowerCase(Locale.ROOT));
        return senders == null ? Collections.<String>emptySet() : Collections.unmodifiableSet(senders);
    }

    /** Digits in a confirmation code, and the seconds before another may be sent. */
    static final int CODE_LENGTH = 6;
    static final int RESEND_WAIT_SECONDS = 60;

    private String newConfirmToken(Account a, String target, String phone) {
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        mConfirmTokens.put(token, new String[]{a.login, target, phone});
        return token;
    }

    /** Checks the code sent for the target; it is used up. */
    private void useCode(Call call, String target) throws ApiError {
        String code = call.require("code");
        Account a = call.account;
        if (!target.equals(a.tokenTarget) || !code.equals(getConfirmationCode(a.login))) {
            throw new ApiError(400, "invalid_code");
        }
        mCodes.remove(a.login + " " + a.tokenTarget + " " + a.tokenPhone);
        a.tokenTarget = null;
    }

    /** The {login, target, phone} the token was given for, if this account's and that target's. */
    private String[] confirmToken(Call call, String target) throws ApiError {
        String[] owner = mConfirmTokens.get(call.require("token"));
        if (owner == null || !owner[0].equals(call.account.login) || !owner[1].equals(target)) {
            throw new ApiError(400, "invalid_token");
        }
        return owner;
    }

    private Object userDelete(Call call) throws ApiError {
        synchronized (mStore) {
            Account a = call.account;
            if (a.phone == null) {
                throw new ApiError(400, "no_phone");
            }
            // the code goes to the phone on file at once (tokens/send sends it again)
            a.tokenTarget = "delete_account";
            a.tokenPhone = a.phone;
            return Json.obj("login", a.login, "token", newConfirmToken(a, "delete_account", a.phone),
                    "code_length", CODE_LENGTH, "wait_seconds", RESEND_WAIT_SECONDS);
        }
    }

    private Object userDeleteConfirm(Call call) throws ApiError {
        synchronized (mStore) {
            String[] owner = confirmToken(call, "delete_account");
            useCode(call, "delete_account");
            mConfirmTokens.remove(call.param("token"));
            mStore.removeAccount(owner[0]);
            return Json.obj("deleted", true);
        }
    }

    private Object phonesCheck(Call call) throws ApiError {
        synchronized (mStore) {
            Account a = call.account;
            if (a.phone == null) {
                throw new ApiError(400, "no_phone");
            }
            // the code goes to the phone on file at once (tokens/send sends it again)
            a.tokenTarget = "check_phone";
            a.tokenPhone = a.phone;
            return Json.obj("login", a.login, "token", newConfirmToken(a, "check_phone", a.phone),
                    "code_length", CODE_LENGTH, "wait_seconds", RESEND_WAIT_SECONDS);
        }
    }

    /** code, token (of phones/check) -> a token that proves the phone on file, for phones/change. */
    private Object phonesCheckConfirm(Call call) throws ApiError {
        synchronized (mStore) {
            Account a = call.account;
            String[] owner = confirmToken(call, "check_phone");
            if (a.phone == null || !a.phone.equals(owner[2])) {
                throw new ApiError(400, "invalid_phone");
            }
            useCode(call, "check_phone");
            mConfirmTokens.remove(call.param("token"));
            return Json.obj("token", newConfirmToken(a, "phone_checked", a.phone));
        }
    }

    private Object phonesChange(Call call) throws ApiError {
        synchronized (mStore) {
            Account a = call.account;
            // the account password, or the token of a confirmed phones/check
            String password = call.require("password");
            String[] checked = mConfirmTokens.get(password);
            boolean phoneChecked = checked != null && checked[0].equals(a.login) && checked[1].equals("phone_checked");
            if (!password.equals(a.password) && !phoneChecked) {
                throw new ApiError(400, "invalid_password");
            }
            String phone = call.require("phone");
            if (phone.equals(a.phone)) {
                throw new ApiError(400, "same_phone");
            }
            // the code goes to the new phone at once (tokens/send sends it again)
            a.tokenTarget = "change_phone";
            a.tokenPhone = phone;
            return Json.obj("login", a.login, "token", newConfirmToken(a, "change_phone", phone),
                    "code_length", CODE_LENGTH, "wait_seconds", RESEND_WAIT_SECONDS);
        }
    }

    private Object phonesChangeConfirm(Call call) throws ApiError {
        synchronized (mStore) {
            String[] owner = confirmToken(call, "change_phone");
            Account a = call.account;
            if (!owner[2].equals(a.tokenPhone)) {
                throw new ApiError(400, "invalid_phone");
            }
            useCode(call, "change_phone");
            mConfirmTokens.remove(call.param("token"));
            a.phone = owner[2];
            return Json.obj("phone", a.phone);
        }
    }

    private Object clickerToken(Call call) {
        String token = mClickerTokens.computeIfAbsent(call.account.login,
                k -> java.util.UUID.randomUUID().toString().replace("-", ""));
        return Json.obj("token", token, "ttl", 86400);
    }

    /** The file part arrives as ISO-8859-1 text, one char a byte. */
    private Object avatar(Call call) throws ApiError {
        byte[] image = call.require("file").getBytes(StandardCharsets.ISO_8859_1);
        if (image.length > AVATAR_MAX_BYTES) {
            throw new ApiError(400, "size_limit_exceeded");
        }
        boolean png = image.length >= 24 && (image[0] & 0xff) == 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
        boolean jpeg = image.length >= 3 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8;
        if (!png && !jpeg) {
            throw new ApiError(400, "unknown_format");
        }
        if (png && (readInt(image, 16) < AVATAR_MIN_SIDE || readInt(image, 20) < AVATAR_MIN_SIDE)) {
            throw new ApiError(400, "photo_too_small");
        }
        if (jpeg && jpegSmallerThan(image, AVATAR_MIN_SIDE)) {
            throw new ApiError(400, "photo_too_small");
        }
        mAvatars.put(call.account.login, image);
        return Json.obj("url", "http://" + getHost() + "/avatar/" + call.account.login + "?size=" + image.length);
    }

    /** Reads the frame size from the JPEG's start-of-frame segment (markers C0..CF but C4, C8, CC). */
    private static boolean jpegSmallerThan(byte[] b, int side) {
        int at = 2;
        while (at + 9 < b.length && (b[at] & 0xff) == 0xff) {
            int marker = b[at + 1] & 0xff;
            if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                int height = ((b[at + 5] & 0xff) << 8) | (b[at + 6] & 0xff);
                int width = ((b[at + 7] & 0xff) << 8) | (b[at + 8] & 0xff);
                return height < side || width < side;
            }
            at += 2 + (((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff));
        }
        return false;
    }

    private static int readInt(byte[] b, int at) {
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    private Object attachLinks(Call call) throws ApiError {
        synchronized (mStore) {
            message(call, call.require("id"));
            return Json.obj("links", new ArrayList<Object>());
        }
    }

    private Object unsubscribe(Call call) throws ApiError {
        synchronized (mStore) {
            List<Object> done = new ArrayList<>();
            Set<String> senders = mUnsubscribed.computeIfAbsent(call.account.login,
                    k -> java.util.Collections.synchronizedSet(new LinkedHashSet<String>()));
            for (Message m : messagesByIds(call)) {
                senders.add(m.from.toLowerCase(Locale.ROOT));
                done.add(m.id);
            }
            return Json.obj("unsubscribed", done);
        }
    }

    // ---- sign-in services: an OAuth provider's page, its codes, SMS codes ----

    /** A web page answer: HTML, or a redirect (302) to location. */
    private static final class Page {
        final String html;
        final String location;

        Page(String html, String location) {
            this.html = html;
            this.location = location;
        }
    }

    /** Codes the sign-in page gave out: code to login; each is used once. */
    private final Map<String, String> mOAuthCodes = new java.util.concurrent.ConcurrentHashMap<>();
    /** Phone tokens of confirmed SMS sign-ins: token to {login}; each is used once. */
    private final Map<String, String[]> mPhoneTokens = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * The provider's sign-in page (GET: a form with login and password; login_hint fills the login)
     * and its submission (POST): right credentials redirect to redirect_uri with a new code, wrong
     * ones show the form again with an error.
     */
    private Object oauthAuthorize(Call call) throws ApiError {
        String redirect = call.require("redirect_uri");
        String error = "";
        if ("POST".equals(call.exchange.getRequestMethod())) {
            Account account = mStore.checkPassword(call.param("login"), call.param("password"));
            if (account != null) {
                String code = java.util.UUID.randomUUID().toString().replace("-", "");
                mOAuthCodes.put(code, account.login);
                return new Page(null, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
            }
            error = "<p>Wrong login or password</p>";
        }
        String login = call.param("login", "login_hint");
        return new Page("<html><body><h1>Sign in</h1>" + error + "<form method=\"post\" action=\"/oauth/authorize\">"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + html(redirect) + "\">"
                + "<input type=\"hidden\" name=\"client_id\" value=\"" + html(call.param("client_id")) + "\">"
                + "<input name=\"login\" value=\"" + html(login) + "\">"
                + "<input type=\"password\" name=\"password\">"
                + "<button type=\"submit\">Sign in</button></form></body></html>", null);
    }

    private static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    /** The provider's token endpoint: a page's code (grant_type=authorization_code) -> OAuth JSON. */
    private Object oauthExchangeCode(Call call) {
        String login = call.param("code") == null ? null : mOAuthCodes.remove(call.param("code"));
        Account account = login == null ? null : mStore.getAccount(login);
        if (!"authorization_code".equals(call.param("grant_type")) || account == null) {
            return new Raw(Json.obj("error", "invalid_grant"));
        }
        Session session = mStore.openSession(account);
        return new Raw(Json.obj("access_token", session.id, "refresh_token", mStore.newRefreshToken(account),
                "token_type", "bearer", "expires_in", MailStore.ACCESS_TOKEN_LIFETIME_SECONDS));
    }

    /**
     * The mail service's exchange of a provider's code (code, email): the code must have been
     * given for that email -> {"code"}, an access token cgi-bin/auth takes.
     */
    private Object oauthMailCode(Call call) {
        String login = call.param("code") == null ? null : mOAuthCodes.remove(call.param("code"));
        if (login == null || (call.param("email") != null && !login.equalsIgnoreCase(call.param("email")))) {
            return new Raw(Json.obj("error", "invalid_grant"));
        }
        return new Raw(Json.obj("code", mStore.openSession(mStore.getAccount(login)).id));
    }

    /** The account whose verified phone is this one (digits compared), or null. */
    private Account accountOfPhone(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        for (Account a : mStore.getAccounts()) {
            if (a.phone != null && !digits.isEmpty() && a.phone.replaceAll("\\D", "").equals(digits)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Sends a sign-in code to the phone of an account (phone, call=1 for a call): the code is
     * getConfirmationCode(login) -> {"phone","code_length","wait_seconds"}; {"error"} for a phone
     * no account has.
     */
    private Object phoneSignInCode(Call call) {
        Account a = accountOfPhone(call.param("phone"));
        if (a == null) {
            return new Raw(Json.obj("error", "unknown_phone"));
        }
        synchronized (mStore) {
            mCodes.remove(a.login + " " + a.tokenTarget + " " + a.tokenPhone);
            a.tokenTarget = "sign_in";
            a.tokenPhone = a.phone;
        }
        return new Raw(Json.obj("phone", a.phone, "code_length", CODE_LENGTH, "wait_seconds", 60));
    }

    /** phone, code: the code sent last -> {"login","phone_token"} for cgi-bin/auth; else {"error"}. */
    private Object phoneSignInConfirm(Call call) {
        Account a = accountOfPhone(call.param("phone"));
        if (a == null || !"sign_in".equals(a.tokenTarget) || !String.valueOf(call.param("code")).equals(getConfirmationCode(a.login))) {
            return new Raw(Json.obj("error", "invalid_code"));
        }
        synchronized (mStore) {
            mCodes.remove(a.login + " " + a.tokenTarget + " " + a.tokenPhone);
            a.tokenTarget = null;
        }
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        mPhoneTokens.put(token, new String[]{a.login});
        return new Raw(Json.obj("login", a.login, "phone_token", token));
    }

    /** Each named part as ISO-8859-1 text (binary-safe: one char a byte). */
    private static void addMultipart(Map<String, List<String>> params, String type, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!boundary.find()) {
            return;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary.group(1)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, headersEnd));
            if (name.find()) {
                String value = part.substring(headersEnd + 4);
                if (value.endsWith("\r\n")) {
                    value = value.substring(0, value.length() - 2);
                }
                put(params, name.group(1), value);
            }
        }
    }
}
