package com.renvafen.umtafsir2018;

/**
 * The activity's cache status helper, released when the cache service disconnects.
 */
final class CacheStatusHelper {
}
