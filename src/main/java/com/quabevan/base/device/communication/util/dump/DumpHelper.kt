/*
 * Gives dump helpers a DataOutput println that ends lines with CRLF.
 */
package com.quabevan.base.device.communication.util.dump

import java.io.DataOutput

abstract class DumpHelper {
    fun DataOutput.println(line: String = "") {
        writeBytes("$line\r\n")
    }
}
