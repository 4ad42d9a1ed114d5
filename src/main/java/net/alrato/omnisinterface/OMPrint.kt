/*
 * Runs one print job at a time through the Android print framework and hands the writing of the
 * document to a task supplied by the caller. print() sets a shared in-progress flag and registers
 * a PrintDocumentAdapter. Its onLayout describes the document by file name, and its onWrite asks
 * the factory for a new PrintTask, initialises it with the framework's destination, pages, signal
 * and callback, and runs it in the background. The task reports back through completed() or
 * cancel(), and each of these clears the flag, as onFinish does. Calling print() again while the
 * flag is set throws.
 */
package net.alrato.omnisinterface

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager

class OMPrint private constructor() {
    companion object{
        /**
         * Created on the first read of instance.
         */
        private var mInstance: OMPrint? = null
        /**
         * Set by print() and cleared by a task's completed() or cancel(), or when the framework
         * finishes with the job (onFinish), also when it was cancelled before any write.
         */
        private var mPrintInProgress = false
        /**
         * Holds the task most recently created by onWrite; each write replaces it.
         */
        var mPrintTask: PrintTask? = null

        val instance:OMPrint
            get(){
                if (mInstance == null){
                    mInstance = OMPrint()
                }

                return mInstance!!
            }
    }

    abstract class PrintTaskFactory{
        abstract fun createPrintTask() : PrintTask
    }

    /**
     * Subclasses write the document to destination in the AsyncTask body and finish with
     * completed() or cancel(); otherwise the flag stays set until the framework calls onFinish.
     */
    abstract class PrintTask : AsyncTask<Any,Any,Any>(){
        protected var destination: ParcelFileDescriptor? = null
        protected var pages: Array<PageRange>? = null
        private lateinit var cancellationSignal: CancellationSignal
        private lateinit var callback: PrintDocumentAdapter.WriteResultCallback

        /**
         * Must run before completed() or cancel(), because both read lateinit fields that throw if
         * unset.
         */
        fun initialise(destination: ParcelFileDescriptor, pages: Array<PageRange>, cancellationSignal: CancellationSignal, callback: PrintDocumentAdapter.WriteResultCallback){
            this.destination = destination
            this.pages = pages

            this.cancellationSignal = cancellationSignal
            this.callback = callback
        }
        protected fun completed(){
            callback.onWriteFinished(pages)
            mPrintInProgress = false
        }
        protected fun cancel(){
            callback.onWriteCancelled()
            // Reports the cancellation to the framework first, then also triggers the framework's
            // own cancellation signal.
            cancellationSignal.cancel()
            mPrintInProgress = false
        }
    }

    fun print(context: Context, fileName: String, printTaskFactory: PrintTaskFactory) {
        if (mPrintInProgress) {
            throw Exception(ResourceRelay.getString(context, "print_error_in_progress"))
        }
        mPrintInProgress = true

        val pda = object : PrintDocumentAdapter() {
            override fun onLayout(oldAttributes: PrintAttributes, newAttributes: PrintAttributes, cancellationSignal: CancellationSignal, callback: LayoutResultCallback, extras: Bundle) {
                if (cancellationSignal.isCanceled) {
                    callback.onLayoutCancelled()
                    return
                }
                val pdi: PrintDocumentInfo = PrintDocumentInfo.Builder(fileName)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build()
                // Passing true reports a changed layout, so the framework goes on to request a
                // write.
                callback.onLayoutFinished(pdi, true)
            }

            override fun onWrite(pages: Array<PageRange>, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal, callback: WriteResultCallback) {
                // A fresh task is made for each write because an AsyncTask can execute only once.
                mPrintTask = printTaskFactory.createPrintTask()
                mPrintTask!!.initialise(destination, pages, cancellationSignal, callback)
                mPrintTask!!.execute()
            }

            override fun onFinish() {
                mPrintInProgress = false
            }
        }

        val printManager: PrintManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        // Null attributes leave page settings to the framework's defaults.
        printManager.print(fileName, pda, null)
    }
}
