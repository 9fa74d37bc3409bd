/*
 * An ORMLite-mapped row holding a user's profile for sharing. The column names are public
 * constants so queries can refer to them. The field constructor stamps the creation time. The
 * no-argument constructor is there for ORMLite, which fills the fields from a row by reflection.
 */
package ru.pelraro.mailapp.service.profilesharing;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The profile of a signed-in user as shared with other apps; one row per login, keyed by the
 * login in the "email" column.
 */
@DatabaseTable(tableName = UserProfileData.TABLE_NAME)
public class UserProfileData {

    public static final String TABLE_NAME = "user_profile_data";
    public static final String COL_NAME_EMAIL = "email";
    public static final String COL_NAME_USER_ID = "user_id";
    public static final String COL_NAME_FIRST_NAME = "first_name";
    public static final String COL_NAME_LAST_NAME = "last_name";
    public static final String COL_NAME_CUSTOM_AVATAR_URL = "custom_avatar_url";
    public static final String COL_NAME_CONTACT_EMAIL = "contact_email";
    public static final String COL_NAME_CREATED_TIME = "created_time";

    /**
     * id = true makes the login the table's primary key, so two rows cannot share a login.
     */
    @DatabaseField(columnName = COL_NAME_EMAIL, id = true)
    private String mLogin;
    @DatabaseField(columnName = COL_NAME_USER_ID)
    private String mUserId;
    @DatabaseField(columnName = COL_NAME_FIRST_NAME)
    private String mFirstName;
    @DatabaseField(columnName = COL_NAME_LAST_NAME)
    private String mLastName;
    @DatabaseField(columnName = COL_NAME_CUSTOM_AVATAR_URL)
    private String mCustomAvatarUrl;
    @DatabaseField(columnName = COL_NAME_CONTACT_EMAIL)
    private String mEmail;
    /**
     * When the row was stored, in milliseconds.
     */
    @DatabaseField(columnName = COL_NAME_CREATED_TIME)
    private long mCreatedTime;

    /**
     * ORMLite needs a no-argument constructor to build objects when reading. A row loaded this way
     * takes its creation time from the stored column.
     */
    public UserProfileData() {
    }

    public UserProfileData(String userId, String login, String firstName, String lastName,
                           String customAvatarUrl, String email) {
        mUserId = userId;
        mLogin = login;
        mFirstName = firstName;
        mLastName = lastName;
        mCustomAvatarUrl = customAvatarUrl;
        mEmail = email;
        // The time is taken when the object is built, not when it is written to the database.
        mCreatedTime = System.currentTimeMillis();
    }

    public String getLogin() {
        return mLogin;
    }

    public String getCustomAvatarUrl() {
        return mCustomAvatarUrl;
    }

    public long getCreatedTime() {
        return mCreatedTime;
    }
}
