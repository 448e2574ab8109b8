package com.tortevik.wheellog

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.app.ActivityCompat
import com.tortevik.wheellog.settings.EucLogQrLogin
import com.tortevik.wheellog.settings.eucLogScreen
import com.tortevik.wheellog.settings.friendsScreen

/** Открывается на настройках EucLog; экран друзей — оттуда, назад — обратно. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface {
                    var friends by rememberSaveable { mutableStateOf(false) }
                    BackHandler(friends) { friends = false }
                    if (friends) friendsScreen() else eucLogScreen(onOpenFriends = { friends = true })
                }
            }
        }
    }

    /** Ответ сканера QR-кода входа попадает в поле входа. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        EucLogQrLogin.onResult(requestCode, resultCode, data)
    }

    /** Включить недостающее можно только в системе: просим доступ к местоположению. */
    fun openLogSettings() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
    }
}
