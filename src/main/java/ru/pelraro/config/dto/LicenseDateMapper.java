/*
 * Parses a license date written as two-digit day, two-digit month and four-digit year, separated
 * by dots, into a Date; empty input or unparseable text gives null.
 */
package ru.pelraro.config.dto;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "DTOLicenseDateMapper")
public class LicenseDateMapper {

    private static final Log log = Log.getLog(LicenseDateMapper.class);

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    public Date parseLicenseDate(String dateStr) {
        try {
            // DateFormat.parse reads from the start of the string and can accept text that has
            // trailing characters after a full date.
            return !TextUtils.isEmpty(dateStr) ? dateFormat.parse(dateStr) : null;
        } catch (ParseException e) {
            log.w("Cannot parse license date", e);
        }
        return null;
    }
}
