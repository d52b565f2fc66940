package de.melverel.xtransfer;

import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

/** What the engine stand-in was told, one call a line. */
final class Engine {
    static String calls() {
        return ShadowLog.getLogsForTag("EngineExport").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }
}
