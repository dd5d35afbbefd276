package zero.core.interpreter;

import zero.core.events.HandlerInfo;

/**
 * Runs handlers written in another language: /config/interpreters maps a handler file's extension
 * (".php") to the class that runs it, called in the handler's /event zone.
 */
public interface Interpreter {

    void invoke(HandlerInfo info);
}
