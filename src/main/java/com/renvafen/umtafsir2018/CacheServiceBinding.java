package com.renvafen.umtafsir2018;

/**
 * Implemented by AudioCacheService, whose clients reach it through a ServiceBinder.
 */
public interface CacheServiceBinding {
}
