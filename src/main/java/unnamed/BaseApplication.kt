package unnamed

import android.app.Application

open class BaseApplication : Application()
