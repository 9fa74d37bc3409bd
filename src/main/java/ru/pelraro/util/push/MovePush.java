package ru.pelraro.util.push;

/**
 * A message of a shown new-mail notification moved to another folder: the push rows of the
 * message in the profile get the new folder id.
 */
public class MovePush {

    private final String mMsgId;
    private final String mProfileId;
    private final long mFolderTo;

    public MovePush(String msgId, String profileId, long folderTo) {
        mMsgId = msgId;
        mProfileId = profileId;
        mFolderTo = folderTo;
    }

    public String getMsgId() {
        return mMsgId;
    }

    public String getProfileId() {
        return mProfileId;
    }

    public long getFolderTo() {
        return mFolderTo;
    }

    @Override
    public String toString() {
        return "MovePush{msgId='" + mMsgId + "', profileId='" + mProfileId + "', folderTo=" + mFolderTo + '}';
    }
}
