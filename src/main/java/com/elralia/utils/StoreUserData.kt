package com.elralia.utils

import android.content.Context

// The user's data store of the screen that creates it; the screens only create it so far.
class StoreUserData(val context: Context)
