/*
 * Stand-in for Chaquopy's AndroidPlatform: the app's Python code is src/main/python, where Chaquopy
 * takes it from, read in place from the working directory (the project root).
 */
package com.chaquo.python.android

import android.content.Context
import com.chaquo.python.Python

class AndroidPlatform(context: Context) : Python.Platform() {
    override fun getPath() = "src/main/python"
}
