package app.ui.async

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainHandlers {

    @JvmField
    val mainHandler: HandlerDispatcher? = runCatching {
        HandlerContext(createHandler(Looper.getMainLooper(), true))
    }.getOrNull()

    @Volatile
    private var choreographer: Choreographer? = null

    fun createHandler(looper: Looper, async: Boolean): Handler {
        return if (async) {
            // Handler.createAsync is looked up reflectively and invoked as a static method
            val m = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
            m.invoke(null, looper) as Handler
        } else {
            Handler(looper)
        }
    }

}
