/*
 * IOException subclass that carries an HTTP status code with the message.
 */
package com.branonix.mobile.data

import java.io.IOException

class HttpError(val code: Int, message: String) : IOException(message)
