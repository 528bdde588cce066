/*
 * Process-wide startup hook that the platform runs once, before any activity is created.
 */
package cn.cytatec.app

import android.app.Application

import cn.cytatec.app.core.update.UpdateCenter

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

/**
 * 应用入口：初始化更新中心与 PdfBox 资源加载器。
 */
class CytatecApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // UpdateCenter.init sits outside the try, so an exception from it is not caught and stops
        // onCreate.
        UpdateCenter.init(this)
        try {
            PDFBoxResourceLoader.init(this)
        } catch (e: Throwable) {
            // PdfBox 初始化失败时忽略，继续启动
        }
    }
}
