/*
 * Shows a non-cancelable dialog that tracks the upload of one file, then a separate result dialog
 * when the upload ends. The filename comes in through setArguments, onCreateDialog inflates the
 * views and puts them in the preparing state, and onStart hooks the negative button to
 * FileUploader's cancelUpload while keeping it hidden. setUploadStarted(true) then reveals the
 * bar, percentage and cancel button, setProgress updates them, and uploadFinished replaces the
 * flow with an OK dialog. The view fields are only assigned in onCreateDialog, so the update
 * methods rely on it having run first.
 */
package net.alrato.omnisinterface.FileUpload

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import java.util.IllegalFormatException

import net.alrato.omnisinterface.R
import net.alrato.omnisinterface.ResourceRelay

class UploadDialogFragment : DialogFragment() {
    private var mProgMessage: TextView? = null
    private var mProgMessageString: String? = null
    private var mMessage: TextView? = null
    private var mProg: ProgressBar? = null
    private var mFileNameString: String? = null
    private var mCancelButton: Button? = null
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Template for the progress text; setProgress fills it with the done and total kilobytes,
        // and the third argument is the text used if the resource lookup supplies none.
        mProgMessageString = ResourceRelay.getString(activity, "uploadmessage", "Uploading...")


        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(activity)
        // Get the layout inflater
        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(R.layout.upload_files_dialog_frag, null)
        mMessage = dialogView.findViewById<View>(R.id.uploadFilesMessage) as TextView?
        mProgMessage = dialogView.findViewById<View>(R.id.uploadFilesProgMessage) as TextView?
        val fileNameView = dialogView.findViewById<View>(R.id.uploadFilesFileName) as TextView
        fileNameView.text = mFileNameString
        // The bar must be found before the setUploadStarted(false) call below, which dereferences
        // it; the cancel button is still null at this point, so that call skips it.
        mProg = dialogView.findViewById<View>(R.id.uploadFilesProg) as ProgressBar?
        setUploadStarted(false)

        builder.setView(dialogView)
        builder.setTitle(ResourceRelay.getID(activity, "uploadtitle", "string")).setCancelable(false)
            .setNegativeButton(
                ResourceRelay.getID(activity, "cancel", "string")
            ) { dialog, id -> }


        // Create the AlertDialog object and return it
        return builder.create()
    }

    // pass in the filename as an argument
    override fun setArguments(args: Bundle) {
        super.setArguments(args)
        // The filename must arrive before onCreateDialog copies it into its view, and
        // uploadFinished formats it into the result message.
        mFileNameString = args.getString("filename")
    }

    override fun onStart() {
        super.onStart()
        val d = dialog as AlertDialog
        val cancelButton = d.getButton(DialogInterface.BUTTON_NEGATIVE)
        mCancelButton = cancelButton
        // Setting the button's own listener replaces the AlertDialog default, so a tap only
        // requests cancellation and the dialog stays open until uploadFinished.
        cancelButton.setOnClickListener { FileUploader.GetInstance().cancelUpload() }
        mCancelButton!!.visibility = View.GONE
    }

    fun setUploadStarted(started: Boolean) {
        val message = if (started) "uploadmessage" else "uploadpreparemessage"
        mMessage!!.setText(ResourceRelay.getID(activity, message, "string"))
        mProg!!.visibility = if (started) View.VISIBLE else View.GONE
        mProgMessage!!.visibility = if (started) View.VISIBLE else View.GONE
        if (!started) {
            mProgMessage!!.text = "0%"
            mProg!!.progress = 0
        }
        // The button exists only once onStart has run.
        if (mCancelButton != null) {
            mCancelButton!!.visibility = if (started) View.VISIBLE else View.GONE
        }
    }

    fun setProgress(done: Long, total: Long) {
        // Float division keeps the fraction; for example 512000 of 2048000 bytes gives 0.25, so
        // the bar and label show 25.
        val percentDone = ((done.toFloat() / total) * 100).toInt()
        mProg!!.progress = percentDone
        mProgMessage!!.text = "$percentDone%"
        try {
            // Integer division turns bytes into kilobytes, so 1536000 becomes 1500; if the
            // template's specifiers don't fit two integers, the unformatted template is shown.
            mMessage!!.text = String.format(mProgMessageString!!, done / 1024, total / 1024)
        } catch (e: IllegalFormatException) {
            mMessage!!.text = mProgMessageString
        }
    }

    enum class UPLOAD_STATUS {
        COMPLETE, CANCELLED, FAILED
    }

    fun uploadFinished(status: UPLOAD_STATUS, extraText: String?) {
        // set the dialog to COMPLETE, CANCELLED, or FAILED
        // on ok button dismiss dialog box
        var title = ""
        var message = ""
        val activity = activity
        when (status) {
            UPLOAD_STATUS.COMPLETE -> {
                title = ResourceRelay.getString(activity, "uploadresults_title_success")
                message = ResourceRelay.getString(activity, "uploadresults_message_success")
            }

            UPLOAD_STATUS.CANCELLED -> {
                title = ResourceRelay.getString(activity, "uploadresults_title_fail")
                message = ResourceRelay.getString(activity, "uploadresults_message_cancel")
            }

            UPLOAD_STATUS.FAILED -> {
                title = ResourceRelay.getString(activity, "uploadresults_title_fail")
                message = ResourceRelay.getString(activity, "uploadresults_message_fail")
            }
        }

        try {
            // The result text may hold a placeholder for the filename; if formatting throws, the
            // text is kept as loaded.
            message = String.format(message, mFileNameString)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Extra detail is appended after a blank line only when it is non-empty.
        if (extraText != null && extraText != "") message = message + "\n\n" + extraText

        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(activity)
        // OK dismisses this fragment, closing the progress dialog together with the result dialog.
        builder.setTitle(title).setMessage(message).setCancelable(false)
            .setPositiveButton("OK") { dialog, id -> dismiss() }

        // Create the AlertDialog object and show it
        val alertDialog = builder.create()
        alertDialog.show()
    }
}
