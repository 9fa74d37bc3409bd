// Stand-in for the emojicon library's sticker entry (github.ankushsachdeva.emojicon, not served by
// a registry): only the members the configuration mapper calls.
package github.ankushsachdeva.emojicon;

public class t {

    private final String mId;

    public t(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
