package ru.pelraro.config.dto;

public class SendDelayMapper {
    public int toDelaySeconds(Integer fromServer) {
        // minutes from the server become seconds, never less than 900
        return fromServer.intValue() > 0 ? Math.max(900, fromServer.intValue() * 60) : 0;
    }
}
