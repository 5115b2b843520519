/*
 * An empty AppCompatActivity subclass that CropActivity extends.
 */
package com.alroria.ub4android.mygallerylib.activities

import android.support.v7.app.AppCompatActivity

open class BaseActivity : AppCompatActivity()
