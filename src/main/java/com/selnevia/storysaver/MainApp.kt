package com.selnevia.storysaver

import android.app.Application

import com.orhanobut.hawk.Hawk

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump

import unnamed.AdHelper
import unnamed.AppInitCallback
import unnamed.DownloadConfig
import unnamed.DownloadTaskFactory
import unnamed.InitContext
import unnamed.Initializer
import unnamed.ProStatus
import unnamed.ProStatusCheck

/**
 * Startup setup runs here, after the base class's onCreate, so everything below is set up before
 * any later use of these helpers.
 */
class MainApp : Application() {
        override fun onCreate() {
            super.onCreate()
            // Khởi tạo Pro Status
            Initializer.init( InitContext.of(this), AppInitCallback(this) )
            ProStatus.register( ProStatusCheck::class.java )
            // Khởi tạo Ad Helper
            AdHelper.init( this, false )
            // Khởi tạo Hawk
            Hawk.init(this).build()
            // Khởi tạo calligraphy
            val viewPump = ViewPump.builder()
                .addInterceptor(CalligraphyInterceptor(
                    CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/Roboto-Regular.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
                ))
                .build()
            // Installs the ViewPump built above, with the font interceptor added.
            ViewPump.init(viewPump)

            // Khởi tạo downloader
            DownloadTaskFactory.init( applicationContext );
            val enabledConfig = DownloadConfig.builder()
                .setEnabled(true)
                .build()
            DownloadTaskFactory.init(applicationContext, enabledConfig);

            // Each init replaces the config before it, so the last one keeps the enabled setting too.
            val timeoutConfig = DownloadConfig.builder()
                .setEnabled(true)
                .setConnectTimeout(30000)
                .setReadTimeout(30000)
                .build()
            DownloadTaskFactory.init(applicationContext, timeoutConfig);
        }
    }
