/*
 * Starts MainActivity under Robolectric against the stub server and prints the texts on the
 * composed screen. It also saves a PNG of the window and checks that each main card's title is
 * shown.
 */
package com.evdatra.cfmlk24h

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start: the stub server on this machine, then MainActivity under Robolectric. Prints the
 * screen's texts and saves target/screenshots/main.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
class AppStartTest {
    /**
     * Order 0 brings the stub server up before the order 1 rule launches the activity.
     */
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        val shown = texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("Screen:\n  " + shown.joinToString("\n  "))
        val v = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        // The drawing runs on the UI thread. The class's NATIVE graphics mode is what gives the
        // bitmap real pixels.
        rule.runOnUiThread { v.draw(Canvas(bmp)) }
        File("target/screenshots/main.png").apply { parentFile!!.mkdirs() }.outputStream().use {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // Each title is asserted on its own, so a failure names the missing one.
        for (t in listOf("CFMLK24h – Xác nhận nhận tiền", "Đăng nhập Google", "Đăng nhập Zalo", "Quyền & cài đặt",
            "Lọc thông báo ngân hàng", "Cửa hàng", "Sự kiện gần đây")) assertTrue(t, t in shown)
    }
}
