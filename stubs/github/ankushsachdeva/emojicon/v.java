// Stand-in for the emojicon library's sticker set (github.ankushsachdeva.emojicon, not served by a
// registry): only the members the configuration mapper calls.
package github.ankushsachdeva.emojicon;

import java.util.ArrayList;
import java.util.List;

public class v {

    private final String mId;
    private final String mName;
    private final List<t> mStickers;

    public v(String id, String name, ArrayList<t> stickers) {
        mId = id;
        mName = name;
        mStickers = stickers;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public List<t> getStickers() {
        return mStickers;
    }
}
