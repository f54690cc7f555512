package cn.galritra.ui.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Casting the composable lambda instances to plain function types is unchecked, so the warning is
 * suppressed here.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$RobotSelectKt` {
    /**
     * Kept in a singleton so each lambda instance is created once and shared, not rebuilt on each
     * composition.
     */
    internal var lambda_1: Function3<Function2<Composer, Int, Unit>, Composer, Int, Unit> =
        composableLambdaInstance(-164367801, false, `ComposableSingletons$RobotSelectKt$1`.INSTANCE)
            as Function3<Function2<Composer, Int, Unit>, Composer, Int, Unit>

    internal var lambda_2: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(2043424331, false, `ComposableSingletons$RobotSelectKt$2`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>
}
