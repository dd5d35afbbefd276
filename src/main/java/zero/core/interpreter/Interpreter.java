package zero.core.interpreter;

import zero.core.events.HandlerInfo;

/**
 * Runs a handler written in a script language: /config/interpreters maps a handler file's extension
 * to the interpreter class, which the event engine makes for each call.
 */
public interface Interpreter {

    void invoke(HandlerInfo info);
}
