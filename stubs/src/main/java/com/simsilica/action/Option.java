// Stand-in for the maker's action library: a choice offered to a player, written from this project's callers.
package com.simsilica.action;

/**
 *  One choice of a list offered to a player about a subject of type T.
 *  The project only passes lists of options along (GameSessionListener.showOptions),
 *  so this stand-in carries nothing of its own.
 */
public class Option<T> {
}
