/*
 * Shows the throwable's message as a toast, or a fixed fallback text when the message is null.
 */
package com.belvetec.ang.ui.consumer

import com.belvetec.ang.extension.toast

private fun ConsumerMainActivity.showSubmitNameError(throwable: Throwable) {
    toast(throwable.message ?: "Не удалось сохранить имя")
}
