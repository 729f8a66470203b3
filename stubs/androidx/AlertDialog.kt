// Stand-in for androidx.appcompat.app.AlertDialog, whose registry is not reachable here: its
// Builder hands each call MainActivity makes to the framework's android.app.AlertDialog.Builder.
package androidx.appcompat.app

import android.content.Context
import android.content.DialogInterface

class AlertDialog {
    class Builder(context: Context) {
        private val builder = android.app.AlertDialog.Builder(context)

        fun setMessage(message: CharSequence?): Builder = apply { builder.setMessage(message) }

        fun setPositiveButton(text: CharSequence?, listener: DialogInterface.OnClickListener?): Builder =
            apply { builder.setPositiveButton(text, listener) }

        fun setNegativeButton(text: CharSequence?, listener: DialogInterface.OnClickListener?): Builder =
            apply { builder.setNegativeButton(text, listener) }

        fun setOnCancelListener(listener: DialogInterface.OnCancelListener?): Builder =
            apply { builder.setOnCancelListener(listener) }

        /**
         * Returns the framework dialog, where androidx's Builder returns its own AlertDialog.
         */
        fun show(): android.app.AlertDialog = builder.show()
    }
}
