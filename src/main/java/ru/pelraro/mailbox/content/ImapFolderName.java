/*
 * Immutable pair of a folder name and its numeric id, compared by both values.
 */
package ru.pelraro.mailbox.content;

public class ImapFolderName {

	private final String mFolderName;
	private final long mFolderId;

	public ImapFolderName(String folderName, long folderId) {
		mFolderName = folderName;
		mFolderId = folderId;
	}

	public String getFolderName() {
		return mFolderName;
	}

	public long getFolderId() {
		return mFolderId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		ImapFolderName that = (ImapFolderName) o;

		// Ids are compared first as the cheaper check. Names may be null, and a null name matches
		// only another null.
		if (mFolderId != that.mFolderId) {
			return false;
		}
		// noinspection SimplifiableIfStatement
		if (mFolderName != null ? !mFolderName.equals(that.mFolderName) : that.mFolderName != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result = mFolderName != null ? mFolderName.hashCode() : 0;
		// Folds the 64-bit id into 32 bits by xoring its high and low halves, as Long.hashCode
		// does.
		result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
		return result;
	}
}
