// Stand-in for the maker's action library: the kinds of prompt, written from this project's callers.
package com.simsilica.action;

/**
 *  The kind of a prompt shown to a player (GameSessionListener.showPrompt).
 *  The project names no kind, so this stand-in declares none.
 */
public enum PromptType {
}
