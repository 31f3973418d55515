/*
 * Extends the GetContent contract so the system picker opens in the Download folder.
 */
package vip.minichat.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Open the system file picker with the initial folder set to Download.
 */
class PickVideoInDownload : ActivityResultContracts.GetContent() {
    /**
     * Builds on the parent intent, which carries the MIME type passed as input, and only adds the
     * starting-location extra.
     */
    override fun createIntent(context: Context, input: String): Intent =
        super.createIntent(context, input).apply {
            putExtra(
                DocumentsContract.EXTRA_INITIAL_URI,
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload")
            )
        }
}
