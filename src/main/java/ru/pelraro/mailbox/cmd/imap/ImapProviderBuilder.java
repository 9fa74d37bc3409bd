/*
 * Parses the providers JSON of the configuration and returns the first provider whose domain
 * patterns match a domain. Entries are parsed one at a time, each fully before matching, and
 * parsing stops at the first match. A JSONException in any entry read before the match is logged
 * and gives null for the whole call, so the providers after that entry are not reached.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

import ru.pelraro.mailbox.content.ImapDomainMatchInfo;
import ru.pelraro.mailbox.content.ImapFolderName;
import ru.pelraro.mailbox.content.ImapPersistProviderInfo;
import ru.pelraro.mailbox.content.ImapServerInfo;
import ru.pelraro.util.log.Log;

/**
 * Finds, in the providers list of the configuration (a JSON array), the provider whose domain
 * patterns match a domain. Each entry: {"name", "force_logout", "testing", "domains": [regex],
 * "servers": [{"protocol", "host", "port", "ssl", "starttls", "auth"}], "folders": [{"name", "id"}]}.
 */
public class ImapProviderBuilder {

    private static final Log LOG = Log.getLog(ImapProviderBuilder.class);

    /**
     * @return the first matching provider, or null when none matches or the list is unreadable
     */
    public ImapProvider build(String providersInfo, String domain) {
        // An empty or null list, or no domain, gives null without any parsing.
        if (TextUtils.isEmpty(providersInfo) || domain == null) {
            return null;
        }
        try {
            JSONArray providers = new JSONArray(providersInfo);
            for (int i = 0; i < providers.length(); i++) {
                ImapPersistProviderInfo info = parseProvider(providers.getJSONObject(i));
                if (matches(info, domain)) {
                    return new ImapProvider(info);
                }
            }
        } catch (JSONException e) {
            LOG.e("bad providers info", e);
        }
        return null;
    }

    private static boolean matches(ImapPersistProviderInfo info, String domain) {
        for (ImapDomainMatchInfo matchInfo : info.getImapDomainMatchInfos()) {
            // matches() needs the whole domain to fit the pattern, not just part of it, so a
            // pattern without wildcards accepts exactly that domain in any letter case; patterns
            // are compiled anew on each call.
            if (Pattern.compile(matchInfo.getPattern(), Pattern.CASE_INSENSITIVE).matcher(domain).matches()) {
                return true;
            }
        }
        return false;
    }

    private static ImapPersistProviderInfo parseProvider(JSONObject json) throws JSONException {
        // Missing booleans read as false and a missing name as an empty string, the optBoolean and
        // optString defaults.
        ImapPersistProviderInfo info = new ImapPersistProviderInfo(json.optBoolean("force_logout"), json.optBoolean("testing"));
        info.setProviderName(json.optString("name"));
        JSONArray domains = json.optJSONArray("domains");
        // The null check in the loop condition treats an absent "domains" array as empty; the same
        // holds for servers and folders below.
        for (int i = 0; domains != null && i < domains.length(); i++) {
            info.addImapDomainMatchInfo(new ImapDomainMatchInfo(domains.getString(i)));
        }
        JSONArray servers = json.optJSONArray("servers");
        for (int i = 0; servers != null && i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            // protocol, host and port are required, since getString and getInt throw and so end
            // the whole build with null; ssl and starttls default to false, auth to null.
            info.addServerInfo(new ImapServerInfo.Builder()
                    .setProtocol(server.getString("protocol"))
                    .setHost(server.getString("host"))
                    .setPort(server.getInt("port"))
                    .setUsingSsl(server.optBoolean("ssl"))
                    .setUsingStarttls(server.optBoolean("starttls"))
                    .setAuthMechanism(server.optString("auth", null))
                    .build());
        }
        JSONArray folders = json.optJSONArray("folders");
        for (int i = 0; folders != null && i < folders.length(); i++) {
            JSONObject folder = folders.getJSONObject(i);
            // Both name and id are required here; a folder entry missing either makes the build
            // return null.
            info.addImapFolderName(new ImapFolderName(folder.getString("name"), folder.getLong("id")));
        }
        return info;
    }
}
