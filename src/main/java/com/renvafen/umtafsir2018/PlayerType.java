/*
 * Player type values, kept as a name in preferences.
 */
package com.renvafen.umtafsir2018;

/** How the player gets its audio. */
public enum PlayerType {
	STREAM
}
