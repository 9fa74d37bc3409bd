/*
 * Checks SettingsParser on the bundled asset and on crafted JSON, and checks how
 * EmptySettingsConfig.merge combines configurations. Every field problem goes to a LoginCallback
 * that records only the field path, so the tests assert on the list of paths in report order. A
 * malformed section is reported and falls back to defaults while other sections keep their values.
 * A document without "config" throws RequiredFieldException. Merge order decides which copy wins.
 */
package ru.pelraro.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.pelraro.mailapp.AppSettings;
import ru.pelraro.mailapp.EmptySettingsConfig;
import ru.pelraro.mailapp.LoginCallback;
import ru.pelraro.mailapp.RequiredFieldException;
import ru.pelraro.mailapp.SettingsParser;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsParserTest {

    /**
     * JUnit creates a new instance for each test, so the list starts empty every time.
     */
    private final List<String> mReported = new ArrayList<>();
    /**
     * Reason and action are ignored; only the field path is kept.
     */
    private final LoginCallback mReporter = (field, reason, action) -> mReported.add(field);

    private EmptySettingsConfig parse(String json) throws Exception {
        // A new parser for each call, all sharing one reporter.
        return new SettingsParser(mReporter).parse(new JSONObject(json));
    }

    @Test
    public void bundledConfigurationGivesItsSections() throws Exception {
        // Reads the app's bundled asset through a path relative to the working directory.
        String asset = new String(Files.readAllBytes(Paths.get("src/main/assets/configuration.json")), StandardCharsets.UTF_8);
        AppSettings.AppSettingsSections settings = parse(asset).getSettings();

        AppSettings.AppSettingsSections.MassOperationsSettings massOperations = settings.getMassOperations();
        assertTrue(massOperations.isEnabled());
        assertEquals(Arrays.asList(0L, 500000L, 500001L), massOperations.getFolders());
        assertEquals("mark_all_read", massOperations.getMassOperations().getPrimary().getDefaultOperation());
        assertEquals(Arrays.asList("select_all", "delete_all"), massOperations.getMassOperations().getSecondary().getOperations());
        assertEquals("#f0f0f0", massOperations.getToolbarColors().getBackgroundColor());
        assertEquals("#168de2", massOperations.getToolbarColors().getButtonColor());
        assertEquals("25.05.2018", settings.getLicense().getAgreementDate());
        assertFalse(settings.isBetaStateEnabled());
        // One day in milliseconds: 86,400,000.
        assertEquals(24 * 60 * 60 * 1000, settings.getOutDatePeriod());
        // The bundled asset is well-formed, so nothing is reported.
        assertTrue(mReported.isEmpty());
    }

    @Test
    public void malformedSectionIsReportedAndTheRestKept() throws Exception {
        AppSettings.AppSettingsSections settings = parse("{\"config\": {\"mass_operations\": \"broken\","
                + " \"license_agreement\": {\"agreement_date\": \"01.02.2019\"},"
                + " \"mass_operations_search\": {\"enabled\": \"yes\", \"colors\": {\"plate_bg\": \"#000000\"}}}}").getSettings();

        // Two reports, in order: the whole mass_operations section, which is a string instead of
        // an object, and only the "enabled" field of the search section, where "yes" is not a
        // boolean.
        assertEquals(Arrays.asList("config.mass_operations", "config.mass_operations_search.enabled"), mReported);
        assertFalse(settings.getMassOperations().isEnabled());
        // The broken section falls back to defaults: disabled, with "just_text" as the primary
        // operation.
        assertEquals("just_text", settings.getMassOperations().getMassOperations().getPrimary().getDefaultOperation());
        // The bad field becomes false, while the colours in the same section are still parsed.
        assertFalse(settings.getSearchMassOperations().isEnabled());
        assertEquals("#000000", settings.getSearchMassOperations().getToolbarColors().getBackgroundColor());
        assertEquals("01.02.2019", settings.getLicense().getAgreementDate());
    }

    @Test(expected = RequiredFieldException.class)
    public void documentWithoutConfigIsRejected() throws Exception {
        // A document with no "config" key is rejected outright.
        parse("{\"segment\": \"a\"}");
    }

    @Test
    public void copyOnDiskWinsOverTheAssetAndTheAssetFillsTheGaps() throws Exception {
        EmptySettingsConfig disk = parse("{\"config\": {\"beta_channel_enabled\": true,"
                + " \"mass_operations\": {\"colors\": {\"plate_bg\": \"#111111\"}}}}");
        EmptySettingsConfig asset = parse("{\"config\": {\"beta_channel_enabled\": false,"
                + " \"mass_operations\": {\"enabled\": true, \"colors\": {\"plate_bg\": \"#222222\", \"plate_text_active\": \"#333333\"}}}}");

        // Starts empty. The disk copy is merged first and the asset second, so values already set
        // are kept and later merges only fill the gaps.
        EmptySettingsConfig merged = new EmptySettingsConfig();
        merged.merge(disk);
        merged.merge(asset);

        AppSettings.AppSettingsSections settings = merged.getSettings();
        // The disk copy's true wins over the asset's false.
        assertTrue(settings.isBetaStateEnabled());
        // "enabled" is set only in the asset, so the asset supplies it.
        assertTrue(settings.getMassOperations().isEnabled());
        assertEquals("#111111", settings.getMassOperations().getToolbarColors().getBackgroundColor());
        // The button colour exists only in the asset, under plate_text_active.
        assertEquals("#333333", settings.getMassOperations().getToolbarColors().getButtonColor());
        // Merging leaves the merged-in asset config unchanged.
        assertFalse(asset.getSettings().isBetaStateEnabled());
    }
}
