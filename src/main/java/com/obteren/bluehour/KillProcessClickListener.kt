package com.obteren.bluehour

import android.content.DialogInterface
import android.os.Process

/**
 * A click listener that kills the current process.
 */
object KillProcessClickListener : DialogInterface.OnClickListener {

    /**
     * Any button ends the process; dialog and which are ignored.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        Process.killProcess(Process.myPid())
    }
}
