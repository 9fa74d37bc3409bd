/*
 * Rebuilds the five advertising tables. Each table is renamed with an "_old" suffix, then
 * recreated from its CREATE statement, then refilled from the renamed copy, and finally the copy
 * is dropped. The order matters. Renaming first frees each name, so CREATE TABLE IF NOT EXISTS
 * really creates a new table instead of skipping. Copying must finish before the drop removes the
 * source rows.
 */
package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "From84To85")
public class From84To85 implements Migration {

    private static final String OLD_POSTFIX = "_old";
    /**
     * Each CREATE statement here must list its columns in the same order as the matching column
     * list below, because the copy inserts positionally.
     */
    public static final String CREATE_TABLE_BANNERS_STATEMENT = "CREATE TABLE IF NOT EXISTS `advertising_banners` ("
            + "`id` INTEGER PRIMARY KEY AUTOINCREMENT , `can_be_closed` SMALLINT , `type` VARCHAR , "
            + "`close_timestamp` BIGINT, `content` BIGINT ) ";
    public static final String CREATE_TABLE_BANNERS_MEDIATION_STATEMENT = "CREATE TABLE IF NOT EXISTS `ads_mediation` "
            + "(`id` INTEGER PRIMARY KEY AUTOINCREMENT , `content_bg_color` BIGINT , `stroke_color` BIGINT , "
            + "`provider` VARCHAR , `placement_id` VARCHAR , `timeout` BIGINT , `call_to_action` BIGINT , "
            + "`title` VARCHAR , `description` VARCHAR , `extern_id` VARCHAR , `url_scheme` VARCHAR , `rating` BIGINT , "
            + "`icon_url` VARCHAR , `tracking_link` VARCHAR , `banner_id` BIGINT ) ";

    public static final String CREATE_TABLE_BANNERS_STATS_STATEMENT = "CREATE TABLE IF NOT EXISTS `advertising_banner_stat` "
            + "(`id` INTEGER PRIMARY KEY AUTOINCREMENT , `url` VARCHAR , `type` VARCHAR , `provider_id` BIGINT, "
            + "`banner_id` BIGINT, `content_id` BIGINT  ) ";

    public static final String CREATE_TABLE_ADVERTISING_SETTINGS = "CREATE TABLE IF NOT EXISTS `advertising_settings` "
            + "(`id` INTEGER PRIMARY KEY AUTOINCREMENT , " +
                "`first` INTEGER , " +
                "`interval` INTEGER , " +
                "`bold_title` SMALLINT , " +
                "`min_letters_for_injection` INTEGER , " +
                "`allowed_folders` VARCHAR , " +
                "`banners_ttl` BIGINT , " +
                "`close_duration` BIGINT , " +
                "`prefetch_before` INTEGER , " +
                "`reload_enabled` SMALLINT , " +
                "`last_refresh` BIGINT , " +
                "`content` BIGINT  ) ";
    public static final String CREATE_TABLE_CONTENT_STATEMENT = "CREATE TABLE IF NOT EXISTS `advertising_content` "
            + "(`id` INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "`settings` INTEGER , " +
                "`content_type` VARCHAR ) ";

    /**
     * ALTER TABLE fails if a table is missing, so all five tables must exist before this migration
     * runs.
     */
    private void renameTable(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE `advertising_banners` RENAME TO `advertising_banners" + OLD_POSTFIX + "`");
        db.execSQL("ALTER TABLE `advertising_settings` RENAME TO `advertising_settings" + OLD_POSTFIX + "`");
        db.execSQL("ALTER TABLE `advertising_content` RENAME TO `advertising_content" + OLD_POSTFIX + "`");
        db.execSQL("ALTER TABLE `advertising_banner_stat` RENAME TO `advertising_banner_stat" + OLD_POSTFIX + "`");
        db.execSQL("ALTER TABLE `ads_mediation` RENAME TO `ads_mediation" + OLD_POSTFIX + "`");
    }

    private void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_BANNERS_STATEMENT);
        db.execSQL(CREATE_TABLE_ADVERTISING_SETTINGS);
        db.execSQL(CREATE_TABLE_CONTENT_STATEMENT);
        db.execSQL(CREATE_TABLE_BANNERS_STATS_STATEMENT);
        db.execSQL(CREATE_TABLE_BANNERS_MEDIATION_STATEMENT);
    }

    /**
     * Each table's rows, ids included, go into the new table of the same name. The "_old" copies
     * are left in place until removeOldTable.
     */
    private void copyData(SQLiteDatabase db) {
        db.execSQL(getCopyDataStatement("advertising_banners", getAdvertisingBannersColumnsList()));
        db.execSQL(getCopyDataStatement("advertising_settings", getAdvertisingSettingsColumsList()));
        db.execSQL(getCopyDataStatement("advertising_content", getContentColumnsList()));
        db.execSQL(getCopyDataStatement("advertising_banner_stat", getStatisticsColumnsList()));
        db.execSQL(getCopyDataStatement("ads_mediation", getMediationsColumnsList()));
    }

    private void removeOldTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE `advertising_banners" + OLD_POSTFIX + "`");
        db.execSQL("DROP TABLE `advertising_settings" + OLD_POSTFIX + "`");
        db.execSQL("DROP TABLE `advertising_content" + OLD_POSTFIX + "`");
        db.execSQL("DROP TABLE `advertising_banner_stat" + OLD_POSTFIX + "`");
        db.execSQL("DROP TABLE `ads_mediation" + OLD_POSTFIX + "`");
    }

    /**
     * The INSERT has no target column list, so the selected columns fill the new table's columns
     * by position. Example: ("advertising_content", [id, settings, content_type]) gives INSERT
     * INTO `advertising_content` SELECT `id`, `settings`, `content_type` FROM
     * `advertising_content_old`.
     */
    private String getCopyDataStatement(String tableName, List<String> columnsList) {
        StringBuilder result = new StringBuilder();
        result.append("INSERT INTO `")
                .append(tableName)
                .append("` ")
                .append("SELECT ");
        for (int i = 0; i < columnsList.size(); i++) {
            result.append("`").append(columnsList.get(i)).append("`");
            // A comma goes between entries only, never after the last one.
            if (i < columnsList.size() - 1) {
                result.append(", ");
            }
        }
        result.append(" FROM `").append(tableName + OLD_POSTFIX).append("`");
        return result.toString();
    }

    private List<String> getAdvertisingBannersColumnsList() {
        return Arrays.asList("id", "can_be_closed", "type", "close_timestamp", "content");
    }

    private List<String> getAdvertisingSettingsColumsList() {
        return Arrays.asList("id", "first", "interval", "bold_title", "min_letters_for_injection"
        ,"allowed_folders", "banners_ttl", "close_duration", "prefetch_before", "reload_enabled",
                "last_refresh", "content");
    }

    private List<String> getContentColumnsList() {
        return Arrays.asList("id", "settings", "content_type");
    }

    private List<String> getStatisticsColumnsList() {
        return Arrays.asList("id", "url", "type", "provider_id", "banner_id", "content_id");
    }

    private List<String> getMediationsColumnsList() {
        return Arrays.asList("id", "content_bg_color", "stroke_color", "provider", "placement_id"
        ,"timeout", "call_to_action", "title", "description", "extern_id",
                "url_scheme", "rating", "icon_url", "tracking_link", "banner_id");
    }

    /**
     * The four steps run in this order; see the overview for why.
     */
    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        renameTable(db);
        createTable(db);
        copyData(db);
        removeOldTable(db);
    }
}
