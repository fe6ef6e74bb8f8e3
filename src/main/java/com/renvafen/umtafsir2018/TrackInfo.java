/*
 * Plain mutable holder for three tags, filled by whoever reads them.
 */
package com.renvafen.umtafsir2018;

/**
 * The tags read from a track's file; a missing tag is null.
 */
final class TrackInfo {
	String artist;
	String album;
	String year;
}
