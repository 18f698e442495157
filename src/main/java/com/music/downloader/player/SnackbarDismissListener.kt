/*
 * Closes the snackbar the listener was built with, whatever view was clicked.
 */
package com.music.downloader.player

import android.support.design.widget.Snackbar
import android.view.View

//The snackbar's DISMISS action
class SnackbarDismissListener(val snackbar: Snackbar) : View.OnClickListener {
    override fun onClick(view: View) {
        snackbar.dismiss()
    }
}
