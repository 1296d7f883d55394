package com.pelvitix.mclan.elyna.app;

// Only the type of a field that Audio494375 sets to null: nothing uses it, so it stays empty.
final class AudioCacheHelper {
}
