package com.belvetec.ang.ui.consumer

import androidx.appcompat.app.AppCompatActivity

/** Загрузка и установка обновления из диалога «Доступно обновление». */
object KonorUpdater {

    fun downloadAndInstall(activity: AppCompatActivity, url: String, version: String, sha256: String?): Unit =
        TODO("issue 6")
}
