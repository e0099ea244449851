/*
 * Adds nothing to AppCompatActivity; it is open so other activities can extend it.
 */
package com.galdalio.clash.base

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity()
