/*
 * Opens a store entry by id through a resolver that kind picks and builds from key, reading the
 * store of the ClipJsonWriter passed in. It returns that writer's JSON for the result.
 */
package app.bridge

import app.library.VideoClip
import app.library.VideoGame
import app.lorbetix.LambdaAdapter
import app.splash.SplashCallback

@Suppress("UNCHECKED_CAST")
class KeyedQuery(val id: Long?, val key: String?, val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(ownerValue: Any?): Any? = when (kind) {
        0 -> {
            val store = (ownerValue as ClipJsonWriter).store
            ClipJsonWriter.toJson(store.openEntry(id, SplashCallback(7, key) as (Long, List<VideoGame>) -> VideoClip?))
        }
        else -> {
            val store = (ownerValue as ClipJsonWriter).store
            ClipJsonWriter.toJson(store.openEntry(id, LambdaAdapter(key, 4, store) as (Long, List<VideoGame>) -> VideoClip?))
        }
    }
}
