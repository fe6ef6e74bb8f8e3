package com.renvafen.umtafsir2018;

/**
 * A stream's status page read: ShoutcastMetadata under the name its load listener uses.
 */
final class StreamMetadataResult extends ShoutcastMetadata {
}
