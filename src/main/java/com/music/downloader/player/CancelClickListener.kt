/*
 * Dismisses whichever dialog it is attached to, whatever button was pressed.
 */
package com.music.downloader.player

import android.content.DialogInterface

//Closes the dialog
class CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
