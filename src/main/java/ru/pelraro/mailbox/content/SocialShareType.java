/*
 * Maps share targets to Android package names, with UNIFIED carrying none. create compares the
 * input with each constant's name, ignoring case, and returns UNIFIED for null or unmatched input,
 * so getPkg may return null.
 */
package ru.pelraro.mailbox.content;

public enum SocialShareType {
    VK("com.vkontakte.android"),
    FB("com.facebook.katana"),
    OK("ru.ok.android"),
    GP("com.google.android.apps.plus"),
    UNIFIED(null);

    private final String mPkg;

    private SocialShareType(String pkg)
    {
        mPkg = pkg;
    }

    public String getPkg()
    {
        return mPkg;
    }

    public static SocialShareType create(String type)
    {
        for (SocialShareType t : values())
        {
            if (t.toString().equalsIgnoreCase(type))
            {
                return t;
            }
        }
        return UNIFIED;
    }
}
