/*
 * Expands the search field found under the clicked view's root, so it opens ready for typing.
 */
package com.music.downloader.player

import android.view.View
import android.widget.SearchView

//The FAB opens the online search field
class FabClickListener : View.OnClickListener {
    override fun onClick(view: View) {
        view.rootView.findViewById<SearchView>(R.id.search_online_input).setIconified(false)
    }
}
