/*
 * Saves helper states, keyed by string and then by integer in a SparseArray, through the on-disk
 * update base with the given directory path. The states are serialized to JSON by
 * HelpersSerializer.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.util.Map;

import org.json.JSONException;

import ru.pelraro.helpers.HelperState;
import ru.pelraro.helpers.HelpersSerializer;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "UpdateHelpersOnDiskCommand")
public class UpdateHelpersOnDiskCommand extends UpdateOnDiskCommand<Map<String, SparseArray<HelperState>>> {

    private static final Log log = Log.getLog(UpdateHelpersOnDiskCommand.class);

    public UpdateHelpersOnDiskCommand(Map<String, SparseArray<HelperState>> item, String pathToDir) {
        super(pathToDir, item);
    }

    @Nullable
    @Override
    protected String serialize(Map<String, SparseArray<HelperState>> item) {
        try {
            return HelpersSerializer.serialize(item);
        } catch (JSONException e) {
            log.e("Unable to save helpers configuration", e);
        }
        return null;
    }

}
