// The host's part under Robolectric: the application that starts ML Kit's context, as ML Kit's own
// manifest provider does in an app.
package stubs

import com.fenrivio.core.HaveFun
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext

class TestHaveFun : HaveFun() {
    override fun onCreate() {
        super.onCreate()
        MlKitContext.initializeIfNeeded(this, listOf(CommonComponentRegistrar()))
    }
}
