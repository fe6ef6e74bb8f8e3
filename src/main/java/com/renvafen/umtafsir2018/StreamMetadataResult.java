package com.renvafen.umtafsir2018;

/**
 * The status a stream's status page gave: the same thing as ShoutcastMetadata, under the name its load listener uses.
 */
final class StreamMetadataResult extends ShoutcastMetadata {
}
