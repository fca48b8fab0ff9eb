package com.welvilia.torrezo.review

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.google.android.play.core.review.ReviewManagerFactory

// Обёртка Google Play In-App Review (Play Core).
object PlayReview {

    // Просит Play прислать форму оценки поверх приложения. Play сам решит, показывать ли её.
    // Итог назад только «запрос прошёл/нет».
    fun request(activity: Activity, done: (Boolean) -> Unit) {
        val manager = ReviewManagerFactory.create(activity)
        manager.requestReviewFlow().addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                // A failed request reports false and skips launching, so done is called once
                // either way.
                done(false)
                return@addOnCompleteListener
            }
            // launchReviewFlow needs the ReviewInfo from the successful request; its completion
            // does not say whether the form was shown, so true only means the flow ended.
            manager.launchReviewFlow(activity, task.result).addOnCompleteListener {
                // Факт показа мы не читаем — просто ждём конец запроса.
                done(true)
            }
        }
    }

    // Открывает страницу приложения в магазине: market-ссылка, иначе веб-страница.
    // Вернёт true, если хоть что-то открылось.
    fun openStorePage(activity: Activity): Boolean {
        val urls = listOf(
            "market://details?id=${activity.packageName}",
            "https://play.google.com/store/apps/details?id=${activity.packageName}",
        )
        // Order matters: the web link is tried only when nothing handles the market link.
        for (url in urls) {
            try {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                return true
            } catch (_: ActivityNotFoundException) {
                // Пробуем следующую ссылку.
            }
        }
        // Neither link had a handler.
        return false
    }
}
