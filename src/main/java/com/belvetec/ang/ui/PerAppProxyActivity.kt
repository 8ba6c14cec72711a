package com.belvetec.ang.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Выбор приложений для per-app proxy. Экран — issue 5. */
class PerAppProxyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
