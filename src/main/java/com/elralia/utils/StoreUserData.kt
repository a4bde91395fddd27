package com.elralia.utils

import android.content.Context

// Keeps the user's data for the screen that creates it.
class StoreUserData(val context: Context)
