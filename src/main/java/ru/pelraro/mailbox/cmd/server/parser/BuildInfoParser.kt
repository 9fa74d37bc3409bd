/*
 * Reads the integer "build" and long "beta_time" fields of a server JSON object into a BetaState
 * and returns it through the generic parse entry point.
 */
package ru.pelraro.mailbox.cmd.server.parser

import org.json.JSONObject
import ru.pelraro.beta.BetaState

public class BuildInfoParser() : JsonParser() {
    
    public override fun parse(jsonObject: JSONObject): Any? {
        return parseBuildInfo(jsonObject)
    }
    
    fun parseBuildInfo(jsonObject: JSONObject): BetaState {
        return BetaState(jsonObject.getInt("build"), jsonObject.getLong("beta_time"))
    }
    
    companion object {
    }
}
